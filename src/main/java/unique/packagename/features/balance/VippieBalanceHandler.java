/*
 * Runs the balance request on each check call and pushes the parsed reply to the registered
 * listeners. check starts an HttpRequestAsyncTask whose callback passes the first result string to
 * onBalanceResponse, or calls notifyError on a non-OK status. onBalanceResponse stores the Balance
 * in mBalance for getCurrentBalance, then gives each listener onBalance followed by onBonus.
 */
package unique.packagename.features.balance;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;

/**
 * Reads the balance from the web API (HttpAction.ResellerBalance, authorised as the signed-in
 * user). The reply is JSON: {"b":"12.50","c":"USD","bn":[{"d":"description","m":30}]}, where the
 * bonus list "bn" is optional.
 */
public class VippieBalanceHandler implements IBalanceHandler {

	private static final String JSON_BALANCE = "b";
	private static final String JSON_CURRENCY = "c";
	private static final String JSON_BONUS = "bn";
	private static final String JSON_BONUS_DESCRIPTION = "d";
	private static final String JSON_BONUS_MINUTES = "m";

	/**
	 * A listener is kept once however often it registers, and the loops walk a snapshot, so a
	 * listener may unregister during its own callback.
	 */
	private final CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceListener>();
	/**
	 * volatile so that a reader on another thread sees the Balance stored by the response
	 * callback.
	 */
	private volatile Balance mBalance;

	@Override
	public void registerListener(IBalanceListener listener) {
		// Null is refused so the notify loops never call a method on a null listener.
		if (listener != null) {
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(IBalanceListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public Balance getCurrentBalance() {
		return mBalance;
	}

	@Override
	public void check(Context context, OnAction action) {
		check(context, action, null);
	}

	@Override
	public void check(Context context, OnAction action, String param) {
		Log.d("VippieBalanceHandler: check " + action);
		new HttpRequestAsyncTask(context) {
			@Override
			public void onResponseResult(HttpActionResponse response) {
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					onBalanceResponse(response.getResults()[0]);
				} else {
					notifyError();
				}
			}
		}.execute(HttpAction.ResellerBalance);
	}

	private void onBalanceResponse(String body) {
		try {
			JSONObject json = new JSONObject(body);
			// A missing "b" throws and ends in notifyError, while a missing "c" becomes an empty
			// code, which Money leaves unformatted. {"b":"12.50","c":"USD"} alone gives
			// Balance("12.50","USD") and an empty bonus list.
			mBalance = new Balance(json.getString(JSON_BALANCE), json.optString(JSON_CURRENCY));
			CopyOnWriteArrayList<BonusItem> bonus = new CopyOnWriteArrayList<BonusItem>();
			JSONArray bonusArray = json.optJSONArray(JSON_BONUS);
			// mBalance is already replaced here, so a malformed bonus entry sends onError while
			// getCurrentBalance still returns the new balance.
			for (int i = 0; bonusArray != null && i < bonusArray.length(); i++) {
				JSONObject item = bonusArray.getJSONObject(i);
				bonus.add(new BonusItem(item.optString(JSON_BONUS_DESCRIPTION), item.optInt(JSON_BONUS_MINUTES)));
			}
			for (IBalanceListener listener : mListeners) {
				listener.onBalance(mBalance);
				listener.onBonus(bonus);
			}
		} catch (JSONException e) {
			Log.e("VippieBalanceHandler: cannot parse balance " + body, e);
			notifyError();
		}
	}

	private void notifyError() {
		for (IBalanceListener listener : mListeners) {
			listener.onError();
		}
	}
}
