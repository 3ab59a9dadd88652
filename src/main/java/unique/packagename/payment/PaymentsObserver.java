package unique.packagename.payment;

/**
 * Told by PaymentsProvider whether payments can be made and how a purchase ended.
 */
public interface PaymentsObserver {

	void onPaymentSupported(boolean supported);

	void onPurchaseResponse(ConstantsUtils.PurchaseState purchaseState);
}
