package unique.packagename.payment;

import android.content.Context;
import android.content.Intent;

/**
 * In-app payments through the store's billing service (com.android.vending). Payments are
 * supported only where that service is installed.
 */
public class PaymentsProvider {

	public enum PaymentAction {
		RECHARGE
	}

	private static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String BILLING_PACKAGE = "com.android.vending";

	private final Context mContext;
	private PaymentsObserver mObserver;

	public PaymentsProvider(Context context) {
		mContext = context;
	}

	public void registerObserver(PaymentsObserver observer) {
		mObserver = observer;
	}

	public void unregisterObserver() {
		mObserver = null;
	}

	/**
	 * Tells the observer whether the action (only RECHARGE exists) can be paid for.
	 */
	public void setAction(PaymentAction action) {
		if (mObserver != null) {
			mObserver.onPaymentSupported(isPaymentsSupported());
		}
	}

	public boolean isPaymentsSupported() {
		Intent billing = new Intent(BILLING_BIND_ACTION).setPackage(BILLING_PACKAGE);
		return !mContext.getPackageManager().queryIntentServices(billing, 0).isEmpty();
	}

	public void close() {
		mObserver = null;
	}
}
