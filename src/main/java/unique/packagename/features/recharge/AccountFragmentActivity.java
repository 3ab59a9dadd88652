/*
 * Shows the account screen, with the current balance, bonus minutes, a rates link and a recharge
 * list, and runs in-app purchases through the Google Play billing service. onCreate binds the
 * billing service, wires the views and registers a balance listener whose callbacks reach the
 * views on the main thread through mHandler. It also starts a SOAP request whose recharge amounts
 * fill the list adapter. Tapping an amount fetches a transaction id over HTTP in the background,
 * asks Play for a buy intent carrying that id, and launches it with request code 1001. Purchases
 * returned to onActivityResult, and unconsumed ones found when the service connects, are finalized
 * on the remote server on a worker thread and consumed in Play.
 */
package unique.packagename.features.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.FeaturesManager;
import unique.packagename.features.balance.Balance;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.http.GooglePaymentFinalize;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.SoapAction;
import unique.packagename.http.SoapActionResponse;
import unique.packagename.http.SoapRequestAsyncTask;
import unique.packagename.payment.ConstantsUtils;
import unique.packagename.payment.PaymentsObserver;
import unique.packagename.payment.PaymentsProvider;
import unique.packagename.widget.LinearListView;

public class AccountFragmentActivity extends VippieActionBarActivity {

	/**
	 * The MSG_ codes are the message what values mHandler dispatches on, and the DIALOG_ ids are
	 * the keys passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int MSG_SET_BALANCE 		= 5;
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_SIP_NOT_REGISTERED = 3;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int MSG_GET_BALANCE = 10;
	/**
	 * Pattern "0" rounds to a whole number, so an amount of 9.99 is shown as "10".
	 */
	private static final DecimalFormat VALUE_WITH_CURR = new DecimalFormat("0");
	/**
	 * Two-decimal pattern; nothing in this class reads it.
	 */
	private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("0.00");
	private String mAccountType;
	private TextView mBalanceText;
	private PaymentsProvider mPaymentProvider;
	private IBalanceHandler mBalanceHandler;
	private RechargePaymentsObserver mRechargePaymentsObserver = new RechargePaymentsObserver();
	private LinearListView mRechargeList;
	private View mTopbar;
	
	private LinearLayout mBonusSection;
	private LinearLayout mBonusItemsSection;
	private TextView mBonusEmpty;
	
	private LinearLayout mPlans;
	private LinearLayout mNumbers;
	private LinearLayout mRates;
	private LinearLayout mTransfer;
	private LinearLayout mMobileTopUp;
	private TextView mOffers;
	private View mButtonPayment;
	private TextView mWebPaymentRow;
	/**
	 * Holds the billing-service connection; it is created in initGooglePay, which onCreate calls
	 * before anything else touches it.
	 */
	private GooglePay mPay;
	private TextView mGetMoreRow;
	private Context mContext;
	
	/**
	 * Created during field initialization on the activity's thread, so its messages run there and
	 * may touch views even when balance callbacks arrive on another thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_SET_BALANCE:
				String balance = (String) msg.obj;
				SpannableString formatedBalance = prepareBalanceBtnText(balance);
				mBalanceText.setText(formatedBalance);
				break;
			// Asks the balance handler for a refresh; the new value comes back through
			// mBalanceListener.onBalance and then MSG_SET_BALANCE.
			case MSG_GET_BALANCE:
				IBalanceHandler bHandler = VippieApplication.getFeaturesManager()
						.getBalanceHandler();
				if (bHandler != null) {
					bHandler.check(getContext(), IBalanceHandler.OnAction.REFRESH);
				}
				break;
			}
		};
		
		// Screens at 120 dpi or below get the text unchanged. At exactly 160 dpi the span covers
		// characters 0 to 0, so no character is resized. Any other density above 120, such as 240,
		// enlarges the whole string to 1.2 times.
		private SpannableString prepareBalanceBtnText(String balance) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			SpannableString sBalance = new SpannableString(balance);
			if(dm.densityDpi > 120){
				sBalance = new SpannableString(balance);
				if(dm.densityDpi == 160)
					sBalance.setSpan(new RelativeSizeSpan(0.7f), 0, 0, 0); // set size
				else
					sBalance.setSpan(new RelativeSizeSpan(1.2f), 0, sBalance.length(), 0); // set size	
			}
				return sBalance;
		};
	};

	/**
	 * Registered with the balance handler in initLayoutWidgets and removed in onDestroy. Each
	 * callback hands its work to mHandler rather than touching views directly.
	 */
	private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {

		@Override
		public void onError() {

		}

		@Override
		public void onBalance(Balance balance) {
			// The formatted string travels as msg.obj and is cast back to String in handleMessage.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE,
					balance.getFormatedBalance()));
		}

		@Override
		public void onBonus(final CopyOnWriteArrayList<BonusItem> bonusList) {
			// Posted so that the bonus rows are rebuilt on the main thread.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					setupBonus(bonusList);
				}
			});
		}
	};

	/**
	 * Rebuilds the bonus rows from scratch, so repeated callbacks do not stack up duplicates. An
	 * empty list leaves no rows and shows the empty-state text instead.
	 */
	private void setupBonus(CopyOnWriteArrayList<BonusItem> bonus) {
		mBonusItemsSection.removeAllViews();
		
		LayoutInflater inflater = getLayoutInflater();
		for (BonusItem item : bonus) {
			View bonusrow = inflater.inflate(R.layout.bonus_list_row, null);
			TextView bonusDesc = (TextView)bonusrow.findViewById(R.id.bonus_min_desc);
			TextView bonusLeft = (TextView)bonusrow.findViewById(R.id.bonus_min_left);
			bonusDesc.setText(item.description);
			bonusLeft.setText(getString(R.string.account_left, String.valueOf(item.minutes)));
			
			mBonusItemsSection.addView(bonusrow);
		}
		
		if (bonus.size() > 0)
			mBonusEmpty.setVisibility(View.GONE);
		else
			mBonusEmpty.setVisibility(View.VISIBLE);
		
	}

	private void parseBalanceAndSet(String balance) {
		mBalanceText.setText(balance);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: views must be looked up before the payment branches and click
		// listeners reference them.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recharge_list);
		mContext = this;
		initGooglePay();
		initLayoutWidgets();

		// With the fixed return values below, only the web-payments branch runs.
		if (inAppPaymentsEnabled()) {
			setupInAppPayments();
		} else if(webPaymentsEnabled()) {
			setupWebPayments();
		} else if (webPaymentsDisabled()) {
			disabledWebPayments();
		}

		setupGetMoreBonus();
		
		// Starts the recharge-amount SOAP request right away, independent of whether the billing
		// service has connected yet.
		mPay.queryForItems();
	}

	/**
	 * Binds to the Play Store billing service through an explicit package on the application
	 * context. mPay.mService stays null until onServiceConnected fires, which in turn scans for
	 * unconsumed purchases. The boolean returned by bindService is only logged.
	 */
	private void initGooglePay() {
		mPay = new GooglePay(); 
		  Intent serviceIntent =new Intent("com.android.vending.billing.InAppBillingService.BIND");
          serviceIntent.setPackage("com.android.vending");
          Context applicationContext = this.getApplicationContext();
          Log.d("RechargeActivity google service bind result: " + applicationContext.bindService(serviceIntent, mPay.mServiceConn, Context.BIND_AUTO_CREATE));
	}

	@Override
	protected void onResume() {
		super.onResume();	
		// The bonus section is hidden again on every resume.
		checkBonus();
	}

	/**
	 * Only attaches the click handler; the row was set to GONE in initLayoutWidgets and is not
	 * made visible here.
	 */
	private void setupWebPayments() {
		mWebPaymentRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openWebPayments();
				
			}
		});
	}

	private void disabledWebPayments() {
		mWebPaymentRow.setVisibility(View.GONE);
	}

	private boolean webPaymentsDisabled() {
		return false;
	}

	private void openWebPayments() {
		startActivity(new Intent(this, TopUpPopUp.class));
		
	}

	private boolean webPaymentsEnabled() {
		return true;
	}

	private boolean inAppPaymentsEnabled() {
		return false;
	}

	/**
	 * In-app billing is set up only while the SIP manager reports registration; otherwise a dialog
	 * is shown and no payments provider is created. The observer is registered before setAction so
	 * that support callbacks reach RechargePaymentsObserver.
	 */
	private void setupInAppPayments() {
		if (!VippieApplication.getSipManager().isRegistered()) {
			showDialog(DIALOG_SIP_NOT_REGISTERED);
		} else {
			mPaymentProvider = FeaturesManager.getInstance().getPaymentsProvider(
					this);
			mPaymentProvider.registerObserver(mRechargePaymentsObserver);
			mPaymentProvider.setAction(PaymentsProvider.PaymentAction.RECHARGE);
			if (!mPaymentProvider.isPaymentsSupported()) {
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			}
		}
	}

	private void setupGetMoreBonus() {
		mGetMoreRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openGetMoreWebsite(mContext);
			}
		});
	}
	
	/**
	 * Static, so any screen can open the bonus activity with its own context.
	 */
	public static void openGetMoreWebsite(Context context) {
		Intent intent = new Intent(context,BonusGetActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Looks up every view and hides the sections this screen does not offer. It also registers the
	 * balance listener, shows any cached balance at once, and then queues a refresh.
	 */
	private void initLayoutWidgets() {
	
		mTopbar = findViewById(R.id.top_bar);
		mTopbar.setVisibility(View.GONE);
		
		mRechargeList = (LinearListView) findViewById(R.id.recharge_list);
		mRechargeList.setVisibility(View.GONE);
		
		mWebPaymentRow = (TextView) findViewById(R.id.row_web_payments);
		mWebPaymentRow.setVisibility(View.GONE);
		
		
		mGetMoreRow = (TextView) findViewById(R.id.row_get_more);
		
		mBonusSection = (LinearLayout) findViewById(R.id.bonus_section);
		mBonusItemsSection = (LinearLayout) findViewById(R.id.bonus_items_section);
		mBonusEmpty = (TextView) findViewById(R.id.bonus_empty_text);
		
		mBalanceText = (TextView) findViewById(R.id.recharge_balance);
		
		
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
		if (mBalanceHandler != null) {
			mBalanceHandler.registerListener(mBalanceListener);
			Balance balance = mBalanceHandler.getCurrentBalance();
			// A cached balance is displayed immediately; the refresh queued below may replace it
			// later.
			if(balance != null)
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));
		}
		mHandler.sendEmptyMessage(MSG_GET_BALANCE);
		

		mPlans = (LinearLayout) findViewById(R.id.row_plans);
		mNumbers = (LinearLayout) findViewById(R.id.row_numbers);
		mRates = (LinearLayout) findViewById(R.id.row_rates);
		mTransfer = (LinearLayout) findViewById(R.id.row_transfer);
		mMobileTopUp = (LinearLayout) findViewById(R.id.row_mobile_topup);
		mOffers = (TextView) findViewById(R.id.offers);
		
		setupNumbersRow();
		setupPlansRow();
		setupRatesRow();
		setupTransfer();
		setupMobileTopUp();
		setupOffersLabel();
	}

	private void checkBonus() {
		mBonusSection.setVisibility(View.GONE);	
	}

	private void setupOffersLabel() {
	    mOffers.setVisibility(View.GONE);
	}

	private void setupPlansRow() {
	   mPlans.setVisibility(View.GONE);
	}

	private void setupNumbersRow() {
	    mNumbers.setVisibility(View.GONE);
	}

	private void setupRatesRow() {
		mRates.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), RatesActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void setupTransfer() {
        mTransfer.setVisibility(View.GONE);
	}
	
	private void setupMobileTopUp() {
	    mMobileTopUp.setVisibility(View.GONE);
	}

	/**
	 * Resolves the tapped row to a product id for the current balance's currency and starts the
	 * purchase. Nothing happens if there is no adapter or row item, or if no balance is known yet,
	 * because the currency code comes from the balance.
	 */
	private void requestPurchaseOnItemClick(int position) {
		ChargeAmountsAdapter adapter = (ChargeAmountsAdapter) mRechargeList.getAdapter();
		if (adapter != null) {
			RechargeAmount item = adapter.getItem(position);
			if (item != null) {
				Balance balance = mBalanceHandler.getCurrentBalance();
				if (balance != null) {
					Log.d("AccountFragmentActivity Purchase id: " + item.getProductId(balance.getCurrencyCode()));
					mPay.buyItem(item.getProductId(balance.getCurrencyCode()));
				}			
			}
		}
			
	}


	@Override
	protected void onStart() {
		super.onStart();
		// mPaymentProvider exists only after setupInAppPayments succeeded, so the observer is
		// re-attached on each start only in that case.
		if (mPaymentProvider != null) {
			mPaymentProvider.registerObserver(mRechargePaymentsObserver);
			
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mPaymentProvider != null){
			mPaymentProvider.unregisterObserver();
		}
	}

	@Override
	protected void onDestroy() {
		// The listener is unregistered and the handler reference cleared so that later balance
		// callbacks no longer reach this activity.
		super.onDestroy();


		if (mBalanceHandler != null) {
			mBalanceHandler.unregisterListener(mBalanceListener);
			mBalanceHandler = null;
		}
		if (mPaymentProvider != null) {
			mPaymentProvider.close();
		}
	}

	/**
	 * Binds RechargeAmount entries to recharge rows. A row with an amount shows the generic
	 * recharge text, the rounded value and a rotating background. Without an amount it falls back
	 * to the item's description, and it is left blank when neither is set.
	 */
	class ChargeAmountsAdapter extends ArrayAdapter<RechargeAmount> {

		private final RechargeAmount[] mAmountsArray;
		private static final int VALUE_BG_IMAGES_AMOUNT = 5;
		
		public ChargeAmountsAdapter(Context context,
				int textViewResourceId, RechargeAmount[] objects) {
			
			super(context, textViewResourceId, objects);
			mAmountsArray = objects;
			
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A recycled convertView is reused as is, so every field below is overwritten on each
			// bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.recharge_list_row, null);
			}

			if (mAmountsArray != null) {
				RechargeAmount item = mAmountsArray[position];
				if (item != null) {
					
					TextView desc = (TextView) convertView.findViewById(R.id.recharge_row_desc);
					TextView value = (TextView) convertView.findViewById(R.id.recharge_row_value);
					ImageView valueBg = (ImageView) convertView.findViewById(R.id.row_value_bg);
					
					if (item.getAmount() != null) {
						desc.setText(getText(R.string.recharge_entry_text));
						value.setText(Money.getFormatedValueCurrency(VALUE_WITH_CURR
								.format(item.getAmount())));
						valueBg.setImageDrawable(getValueBgForPosition(position));
					} else if (item.getDescription() != null) {
						desc.setText(item.getDescription());
						value.setText("");
					} else {
						desc.setText("");
						value.setText("");
					}
				}

				// The listener is replaced on every bind, so a recycled view always purchases the
				// position it currently shows.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						requestPurchaseOnItemClick(position);
					}
				});
	
			}
			
			return convertView;
		}

		/**
		 * Cycles through five backgrounds by position modulo 5: position 7 gives 7 % 5 = 2, so
		 * buy2. A negative position gives a negative remainder, which falls to the default case.
		 */
		public Drawable getValueBgForPosition(int position) {
			Drawable result = null;
			switch (position % VALUE_BG_IMAGES_AMOUNT) {
			case 0:
				result = getResources().getDrawable(R.drawable.buy);
				break;
			case 1:
				result = getResources().getDrawable(R.drawable.buy1);
				break;
			case 2:
				result = getResources().getDrawable(R.drawable.buy2);
				break;
			case 3:
				result = getResources().getDrawable(R.drawable.buy3);
				break;
			case 4:
				result = getResources().getDrawable(R.drawable.buy4);
				break;
			default:
				result = getResources().getDrawable(R.drawable.buy);
				break;
			}
			return result;
		}
	}

	/**
	 * Receives callbacks from the payments provider registered in setupInAppPayments.
	 */
	private class RechargePaymentsObserver implements PaymentsObserver {

		@Override
		public void onPaymentSupported(boolean supported) {
			if (supported) {
				// Billing support confirmed, so the amounts are fetched with a wait dialog shown.
				new GetRechargeAmountListSoapRequest(AccountFragmentActivity.this, true)
						.execute();
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}

		
		
		@Override
		public void onPurchaseResponse(ConstantsUtils.PurchaseState purchaseState) {
			Log.d(String.format("RechargeActivity: Purchase finished with state: %s",purchaseState.name()));
			 
		}
	}

	/**
	 * Fetches the chargeable amounts over SOAP. Started both by queryForItems and by the payments
	 * observer.
	 */
	private class GetRechargeAmountListSoapRequest extends SoapRequestAsyncTask {

		private SoapAction action = new SoapAction.ChargeAmountsSoapAction();

		public GetRechargeAmountListSoapRequest(Context context,
				boolean showWaitDialog) {
			super(context, showWaitDialog);
		}

		@Override
		public void onResponseResult(SoapActionResponse response) {
			// On success the parsed array replaces the list adapter. On failure it is only logged,
			// and any earlier adapter stays in place.
			if (response.getStatus() == SoapActionResponse.RESPONSE_CODE_OK) {
				RechargeAmount[] result = (RechargeAmount[]) action
						.parseResponse(response.getResponse());
				Log.d(String
						.format("GetRechargeAmountListSoapRequest: Response status: OK : %s",
								Arrays.toString(result)));

				mRechargeList.setAdapter(new ChargeAmountsAdapter(
						AccountFragmentActivity.this, R.layout.recharge_list_row, result));
			} else {
				Log.d(String
						.format("GetRechargeAmountListSoapRequest: Response status: FAILED"));
			}
		}

		@Override
		public SoapAction getRequest() {
			return action;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Every dialog built here comes from createDialog, so dismissing it with OK finishes the
		// activity.
		case DIALOG_CANNOT_CONNECT_ID:

			dialog = createDialog(
					getString(R.string.billing_cannot_connect_title),
					getString(R.string.billing_cannot_connect_message,
							mAccountType));

			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:

			dialog = createDialog(
					getString(R.string.billing_not_supported_title),
					getString(R.string.billing_not_supported_message));
			break;
		case DIALOG_SIP_NOT_REGISTERED:

			dialog = createDialog(
					getString(R.string.billing_not_supported_title),
					getString(R.string.regstate_default_error));
			break;
		}
		return dialog;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// 1001 is the request code BuyItemAsyncTask passes to startIntentSenderForResult. The data
		// intent carries the purchase JSON and its signature.
		if (requestCode == 1001 && data != null) { // result of the purchase flow
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			 if (resultCode == RESULT_OK) { // if finished transaction OK
			      
			      try {
			            JSONObject jo = new JSONObject(json);
			            // Reading the token first means malformed JSON throws before any
			            // finalization thread is started.
			            final String token = jo.getString("purchaseToken"); // product token/identifier of purchased product
			            
			            final String signedData = data.getStringExtra("INAPP_PURCHASE_DATA"); // JSON object with data
			            // runInSyncMode blocks, so finalization runs on its own thread rather than
			            // on the main thread.
			            new Thread(new Runnable() {
						
						@Override
						public void run() {
							finalizeTransactionOnRemoteServer(signedData, signature);
						}
					}).start();
			            // Consumption runs on a separate thread of its own; nothing orders it
			            // relative to the finalization thread.
			            mPay.consumePurchase(token); // consume purchased item in android
			 				
			      } catch (JSONException e) {
			            e.printStackTrace();
			      }
	     
		}}
	}
	/**
	 * Used here only through runInSyncMode, whose response the caller reads directly.
	 */
	private class FinalizeTransactionTask extends HttpRequestAsyncTask {

		private HttpAction mAction;

		public FinalizeTransactionTask(Context context) {
			super(context);
		}

		@Override
		public void onResponseResult(HttpActionResponse response) {

		}
	}
	
	/**
	 * Sends one signed purchase to the remote server and blocks until it answers. For each result
	 * JSON whose status is "0", the notificationId is collected. For example, results with
	 * statuses "0" (id n1) and "3" (id n2) return [n1]. A parse error stops the loop and returns
	 * the ids gathered so far. The balance is refreshed when the call fails or returns results,
	 * but not when it succeeds with a null result array.
	 */
	private List<String> finalizeTransactionOnRemoteServer(
			String signedData,
			String signature) {

		final List<String> result = new ArrayList<String>();

		// check remote server for provided transaction and if transaction is
		// processed correctly
		HttpActionResponse resp = new FinalizeTransactionTask(
				AccountFragmentActivity.this).runInSyncMode(new GooglePaymentFinalize(
						signedData, signature));
		if (HttpActionResponse.Status.OK.equals(resp.getStatus())) {

			String[] strResult = resp.getResults();
			if (strResult != null) {
				mBalanceHandler.check(AccountFragmentActivity.this, IBalanceHandler.OnAction.REFRESH);
				try {
					for (String str : strResult) {
						JSONObject jsonObj = new JSONObject(str);
						String status = jsonObj.getString("status");
						String notificationId = jsonObj
								.getString("notificationId");
						String orderId = jsonObj.getString("orderId");
						if ("0".equals(status)) {
							result.add(notificationId);
							Log.d(String
									.format("BillingService.FinalizeTransaction OK, will send notification to Google Checkout for product orderId:%s, notificationId:%s",
											orderId, notificationId));
						} else {
							Log.d(String
									.format("BillingService.FinalizeTransaction FAIL, product will not notify orderId:%s, notificationId:%s status:%s reason:%s",
											orderId, notificationId, status,
											jsonObj.getString("message")));
						}
					}
				} catch (JSONException e) {
					Log.e("BillingService: problem with parsing response", e);
				}
			}
		} else {
			mBalanceHandler.check(AccountFragmentActivity.this, IBalanceHandler.OnAction.REFRESH);
			Log.w("BillingService.FinalizeTransaction FAILED");
		}
		
		return result;
	}
	
	@Override
	protected void onPause() {
		// The service is unbound only when the activity is really finishing, not on every pause.
		if (isFinishing() && mPay != null) {
			try {
				mPay.unbind();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	/**
	 * Builds a warning dialog that cannot be cancelled by back or outside taps. Its OK button
	 * finishes the activity. A null title simply leaves the title unset.
	 */
	private Dialog createDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		return builder.create();
	}

	@Override
	public String getName() {
		 
		return getString(R.string.account_title);
	}
	
	/**
	 * Wraps the billing service binder with item queries, purchases, consumption and transaction
	 * ids. mService is assigned only on the main-thread connection callback, and every call made
	 * through it assumes it is already connected.
	 */
	public class GooglePay{
		
		
		 /**
		  * On connect, the binder is wrapped and any purchases still owned are finalized and
		  * consumed. On disconnect the reference is cleared, so later calls hit a null service.
		  */
		 ServiceConnection mServiceConn = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
		       mService = null;
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
		       mService = IInAppBillingService.Stub.asInterface(service);
		       
		       queryForPurchases();
		   }
		};
		
		
			public IInAppBillingService mService;
			
			public void queryForItems() {
				
				new GetRechargeAmountListSoapRequest(AccountFragmentActivity.this, true)
				.execute();
			
			}
			
	
			public void buyItem(String sku) {
				BuyItemAsyncTask task = new BuyItemAsyncTask();
				task.execute(sku);
				
			}
			
			public void unbind() {
				if (mService != null) {
					unbindService(mServiceConn);
				}
			}

			
			/**
			 * Walks the owned-purchase list and the signature list in parallel by index. For each
			 * entry it starts a finalization thread and consumes the token. Response code 0 is the
			 * billing success code, and any exception, such as a missing list, ends the loop and
			 * is printed.
			 */
			public void queryForPurchases() {
				try {
					Bundle bundle = mService.getPurchases(3,  getPackageName(),
							"inapp", null);
					if (bundle.getInt("RESPONSE_CODE") == 0) {
						
						 ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						 ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"); 
						for (int i = 0 ; i < purchaseDataList.size(); i++) {
							
					    	 	String purchaseData = purchaseDataList.get(i);
					    	 		final String signedData = purchaseDataList.get(i);
					    	 	   final String signature = signatureList.get(i);
					    	 	  new Thread(new Runnable() {
								
								@Override
								public void run() {
									finalizeTransactionOnRemoteServer(signedData, signature);
								}
							}).start();
					    	    JSONObject parsedJson = new JSONObject(purchaseData);

					    	    String token = parsedJson.getString("purchaseToken");
					    	  
							consumePurchase(token);
							
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			/**
			 * Runs on a new thread because the service call blocks; failures are only printed.
			 */
			public void consumePurchase(final String token) {

				new Thread(){
					   
					   @Override
					   public void run() {
							try {
								mService.consumePurchase(3, getPackageName(), token);
									
								
							}catch (Exception e) {
								e.printStackTrace();
							}
					   }
					 }.start();
			}
			
			
			/**
			 * Expects exactly one result string from the HTTP backend and parses it as a long. A
			 * missing, empty or multi-valued result, or a non-OK status, is reported as
			 * RemoteException. It blocks, so callers run it off the main thread.
			 */
			protected long getTransactionIdFromOwnServer() throws RemoteException {
				HttpActionResponse resp = new GetTransactionIdTask(
						AccountFragmentActivity.this).runInSyncMode(HttpAction.GooglePaymentId);
				long transID = 0;
				if (HttpActionResponse.Status.OK.equals(resp.getStatus())) {
					String[] strResult = resp.getResults();
					if (strResult != null && strResult.length == 1) {
						transID = Long.parseLong(strResult[0]);
						Log.d(String
								.format("BillingService.GetPurchaseInformation Received unique transactionId: %d from remote server",
										transID));
					} else {
						Log.w("BillingService.GetPurchaseInformation Empty transaction Id");
						throw new RemoteException();
					}
				} else {
					Log.w("BillingService.GetPurchaseInformation Cannot get TransactionId from remote server");
					throw new RemoteException();
				}
				return transID;
			}
			private class GetTransactionIdTask extends HttpRequestAsyncTask {

				public GetTransactionIdTask(Context context) {
					super(context);
				}

				@Override
				public void onResponseResult(HttpActionResponse response) {

				}
			}
	}

	/**
	 * Two-stage purchase. doInBackground fetches the transaction id off the main thread, and
	 * onPostExecute runs on the main thread to request and launch the Play buy intent.
	 */
	protected class BuyItemAsyncTask extends AsyncTask<String, String, String> {
		/**
		 * Stays -1 if the transaction-id call throws, so the payload sent to Play becomes "-1".
		 */
		long safeCode =-1;
		
		@Override
		protected String doInBackground(String... params) {

			try {
				safeCode = mPay.getTransactionIdFromOwnServer();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The product id is passed through unchanged so that onPostExecute receives it.
			return params[0];
			
		}

		@Override
		protected void onPostExecute(final String param1) {
		
			final String product = param1;
			super.onPostExecute(product);
			try { 
				
		   	 // The transaction id is sent as the developer payload string, for example "42" for id
		   	 // 42.
		   	 Bundle buyIntentBundle = mPay.mService.getBuyIntent(3,  getPackageName(),product,"inapp",""+safeCode);
				
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				
				// Launches the Play purchase UI; its result arrives in onActivityResult under
				// request code 1001.
				AccountFragmentActivity.this.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
							    Integer.valueOf(0));
	   } catch (Exception e) {
	        e.printStackTrace();
	 	}
		
		}

	}
	

	
}
