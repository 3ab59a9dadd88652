package unique.packagename.features.transfer;

import org.json.JSONObject;

import unique.packagename.features.balance.Money;

/**
 * One top-up product of the looked-up number, from an element of the lookup's "amounts": what the
 * recipient gets (destAmount, destCurrency) and what it costs (srcAmount, srcCurrency).
 */
public class TransferProduct {

	private final String mProductId;
	private final String mDestAmount;
	private final String mDestCurrency;
	private final String mSrcAmount;
	private final String mSrcCurrency;

	public TransferProduct(JSONObject json) {
		mProductId = json.optString("productId");
		mDestAmount = json.optString("destAmount");
		mDestCurrency = json.optString("destCurrency");
		mSrcAmount = json.optString("srcAmount");
		mSrcCurrency = json.optString("srcCurrency");
	}

	public String getProductId() {
		return mProductId;
	}

	public String getDestAmountFormatted() {
		return Money.getFormatedValue(mDestAmount, mDestCurrency);
	}

	public String getSrcAmountFormatted() {
		return Money.getFormatedValue(mSrcAmount, mSrcCurrency);
	}
}
