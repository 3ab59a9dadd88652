package unique.packagename.features.balance;

import java.util.Currency;

import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

/**
 * Puts a currency symbol before amounts given as text.
 */
public class Money {

	/**
	 * Uses the currency of the last known balance. Without one, or for an empty value, the value
	 * is returned as it is.
	 */
	public static String getFormatedValueCurrency(String value) {
		IBalanceHandler handler = VippieApplication.getFeaturesManager().getBalanceHandler();
		Balance balance = handler != null ? handler.getCurrentBalance() : null;
		return balance != null ? getFormatedValue(value, balance.getCurrencyCode()) : value;
	}

	/**
	 * An unknown currency code is put after the value instead: "5 XYZ".
	 */
	public static String getFormatedValue(String value, String currencyCode) {
		if (StringUtils.isNullOrEmpty(value) || StringUtils.isNullOrEmpty(currencyCode)) {
			return value;
		}
		try {
			return Currency.getInstance(currencyCode.toUpperCase()).getSymbol() + value;
		} catch (IllegalArgumentException e) {
			return value + " " + currencyCode;
		}
	}
}
