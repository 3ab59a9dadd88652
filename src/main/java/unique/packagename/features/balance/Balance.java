package unique.packagename.features.balance;

/**
 * An account balance as the server gives it: the amount as text and its ISO 4217 currency code.
 */
public class Balance {

	private final String mValue;
	private final String mCurrencyCode;

	public Balance(String value, String currencyCode) {
		mValue = value;
		mCurrencyCode = currencyCode;
	}

	public String getValue() {
		return mValue;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	/**
	 * For example "12.50" in USD gives "$12.50".
	 */
	public String getFormatedBalance() {
		return Money.getFormatedValue(mValue, mCurrencyCode);
	}
}
