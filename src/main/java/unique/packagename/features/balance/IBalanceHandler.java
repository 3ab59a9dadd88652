package unique.packagename.features.balance;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.features.balance.bonus.BonusItem;

/**
 * Fetches the account balance and bonus minutes and reports them to the registered listeners, on
 * any thread.
 */
public interface IBalanceHandler {

	enum OnAction {
		REFRESH, ON_REGISTRATION
	}

	interface IBalanceListener {
		void onError();

		void onBalance(Balance balance);

		void onBonus(CopyOnWriteArrayList<BonusItem> bonus);
	}

	void registerListener(IBalanceListener listener);

	void unregisterListener(IBalanceListener listener);

	/**
	 * @return the last balance fetched, or null before the first one
	 */
	Balance getCurrentBalance();

	void check(Context context, OnAction action);

	void check(Context context, OnAction action, String param);
}
