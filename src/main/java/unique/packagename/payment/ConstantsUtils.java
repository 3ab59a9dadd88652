package unique.packagename.payment;

/**
 * Values shared by the payment classes.
 */
public class ConstantsUtils {

	/**
	 * How a purchase ended.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}
}
