/*
 * Builds the rows of a list of one contact's phone numbers, each with a type label, the number,
 * call and SMS buttons and call and SMS rates. getView inflates a row only when no view is offered
 * for reuse, and keeps its child views in a ViewHolder stored as the view tag. handleContactView
 * then chooses per row between the free call, video and SMS buttons and the invite button, and
 * sets up the native call/SMS row and the rate fields. Rates are read from mRatesMap by normalized
 * number; a missing entry shows progress bars and starts a rate check, and setObtainedRate stores
 * the reply under the same key for later binds. A message on mHandler switches a row into share
 * mode.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.HashMap;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.settings.AndroidSettings;

/**
 * Each item is one entry of the Phone array given to the constructor, and its item id is simply
 * its position.
 */
public class NumbersListAdapter extends BaseAdapter {

	private static final String TAG = "NumberListAdapter";

	/**
	 * Rates by normalized number without the "int" prefix; the constructor replaces this instance
	 * with the caller's map, so both share the same entries.
	 */
	public HashMap<String, ICheckRateHandler.RateInfo> mRatesMap = new HashMap<String, ICheckRateHandler.RateInfo>();
	/**
	 * True once rates may be shown; also set as soon as a row starts a rate check.
	 */
	private boolean mIsCheckingRates = false;
	/**
	 * When false, the free video button is hidden on every row that shows free actions.
	 */
	private boolean mIsVideoToChoosePossible;

	private LayoutInflater mLayoutInflater;
	private ICheckRateHandler mCheckRateHandler;
	private Activity mActivity;
	private Phone[] mPhones;

	private final Contact mContact;

	/**
	 * When not null, free calls go to this user's login and number instead of the row's Phone, and
	 * external numbers still get the free-action row.
	 */
	private FoundUser mFoundUser;

	/**
	 * Handler switching a list row into share mode
	 */
	protected Handler mHandler = new Handler() {
		// Only MSG_UPDATE_VIEW_SHARE_MODE is handled; message.obj must be the ViewHolder of the
		// row to switch.
		public void handleMessage(Message message) {
			switch (message.what) {
			case NumbersListAdapter.MSG_UPDATE_VIEW_SHARE_MODE:
				setShareFieldVisibility((ViewHolder) message.obj);
				break;
			}
		};
	};

	/**
	 * Child views of one row, looked up once per inflated view so reused rows skip findViewById.
	 */
	private class ViewHolder {
		TextView type;
		TextView number;
		LinearLayout mInviteLayout;
		ImageView mInvite;

		LinearLayout mFreeRow;
		ImageView mFreeCall;
		ImageView mFreeVideo;
		ImageView mFreeSms;

		LinearLayout mNativeRow;
		RelativeLayout mNativeCall;
		RelativeLayout mNativeSms;

		TextView mCallRate;
		TextView mSmsRate;

		ProgressBar mCheckrateCallProgress;
		ProgressBar mCheckrateSmsProgress;

		LinearLayout mShare;
	}

	public NumbersListAdapter(Activity activity, Phone[] phones, Contact contact,
	                          HashMap<String, ICheckRateHandler.RateInfo> ratesMap, FoundUser foundUser,
	                          boolean isVideoToChoosePossible) {
		mRatesMap = ratesMap;
		// Rates count as already checked only when the caller passes a non-empty map.
		mIsCheckingRates = ratesMap != null && !ratesMap.isEmpty();
		mIsVideoToChoosePossible = isVideoToChoosePossible;
		mLayoutInflater = LayoutInflater.from(activity);
		mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
		this.mActivity = activity;
		this.mPhones = phones;
		this.mContact = contact;
		this.mFoundUser = foundUser;
	}

	/**
	 * Clears the flag so rate fields are hidden or checked again on the next bind.
	 */
	public void resetRatesCheck() {
		mIsCheckingRates = false;
	}

	@Override
	public int getCount() {
		return mPhones.length;
	}

	@Override
	public Object getItem(int position) {
		return mPhones[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Phone phone = (Phone) getItem(position);

		// A reused view already carries its holder in the tag, so only new rows are inflated and
		// wired.
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.contact_info_number_row_new, null);
			view.setFocusable(true);

			final ViewHolder holder = new ViewHolder();
			setupHolderViewsIds(view, holder);

			handleContactView(holder, phone, view);
			view.setTag(holder);
		} else {
			final ViewHolder holder = (ViewHolder) view.getTag();
			handleContactView(holder, phone, view);
		}
		return view;
	}

	private void setupHolderViewsIds(View view, ViewHolder holder) {
		holder.type = (TextView) view.findViewById(R.id.contacts_info_numbers_type);
		holder.number = (TextView) view.findViewById(R.id.contacts_info_numbers_number);

		holder.mInviteLayout = (LinearLayout) view.findViewById(R.id.contact_info_invite_layout);
		holder.mInvite = (ImageView) view.findViewById(R.id.contact_info_invite_btn);
		// Starts hidden; setVippieFildsVisibility shows it again whenever the free row is hidden.
		holder.mInviteLayout.setVisibility(View.GONE);

		holder.mFreeRow = (LinearLayout) view.findViewById(R.id.vippie_free_row);
		holder.mFreeCall = (ImageView) view.findViewById(R.id.vippie_freecall);
		holder.mFreeVideo = (ImageView) view.findViewById(R.id.vippie_freevid);
		holder.mFreeSms = (ImageView) view.findViewById(R.id.vippie_freesms);

		holder.mNativeRow = (LinearLayout) view.findViewById(R.id.contact_int_row);
		holder.mNativeCall = (RelativeLayout) view.findViewById(R.id.contact_int_call);
		holder.mNativeSms = (RelativeLayout) view.findViewById(R.id.contact_int_sms);

		holder.mCheckrateCallProgress =
				(ProgressBar) view.findViewById(R.id.contact_checkrate_call_progress);
		holder.mCheckrateSmsProgress =
				(ProgressBar) view.findViewById(R.id.contact_checkrate_sms_progress);
		holder.mCallRate = (TextView) view.findViewById(R.id.call_rate);
		holder.mSmsRate = (TextView) view.findViewById(R.id.sms_rate);

		holder.mShare = (LinearLayout) view.findViewById(R.id.contact_share);
	}

	private void handleContactView(ViewHolder holder, Phone phone, View contactView) {

		// External numbers show the invite button unless a found user is given; all other rows get
		// the free call/video/SMS buttons.
		if (phone.isExternal() && mFoundUser == null) {
			handleNonVippieNumberContactView(holder, phone, contactView);

			// Share mode is hidden on every bind because a reused row may have been switched to it
			// earlier.
			setFieldVisibility(false, holder.mShare);
		} else {
			setFieldVisibility(false, holder.mShare);
			handleVippieNumberContactView(holder, phone, contactView);
		}

		handleCommonContactViewFields(holder, phone);

		handleNativeNumberRows(holder, phone);

	}

	public void handleCommonContactViewFields(ViewHolder holder, Phone phone) {
		setNativeCallOnClickListener(holder, phone);
		setNativeSmsOnClickListener(holder, phone);
		setupCheckrate(holder, phone);
		// Shows the full URI string, not the normalized number used as the rate key.
		holder.number.setText(phone.getUri().getUriString());
	}

	private void setupInvate(ViewHolder holder, Phone number) {
		if (mContact != null) {
			// A contact with exactly one phone gets no invite button; without a contact the invite
			// is always wired.
			if (mContact.getPhones().size() == 1) {
				holder.mInviteLayout.setVisibility(View.GONE);
			} else {
				holder.mInvite.setOnClickListener(provideInviteOnClickListener(number.getUri()
						.getUriString()));
			}
		} else {
			holder.mInvite.setOnClickListener(provideInviteOnClickListener(number.getUri()
					.getUriString()));
		}
	}

	private View.OnClickListener provideInviteOnClickListener(final String number) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invite(mActivity, number);
			}
		};
	}

	private static void invite(Activity activity, String phoneNumber) {
		new TellFriendUtils(activity).tellBySms(phoneNumber);
	}

	private void handleNonVippieNumberContactView(ViewHolder holder, Phone number, View contactView) {
		holder.type.setText(getPhoneTypeResorce(number.getType(), number.getTypeName()));
		setVippieFildsVisibility(holder, false);
		setupInvate(holder, number);
		contactView.setVisibility(View.VISIBLE);
	}

	private void handleVippieNumberContactView(ViewHolder holder, final Phone phone, View contactView) {
		holder.type.setText(getPhoneTypeResorce(phone.getType(), phone.getTypeName()));
		setFreeActionsOnCLickListeners(holder, phone);
		setVippieFildsVisibility(holder, true);
		// Runs after the free row is made visible, so the video button stays hidden even on reused
		// rows.
		if (!mIsVideoToChoosePossible) {
			holder.mFreeVideo.setVisibility(View.GONE);
		}
		contactView.setVisibility(View.VISIBLE);
	}

	private void handleNativeNumberRows(ViewHolder holder, Phone number) {
		// The native row is shown for external or GSM-callable numbers, but never for a found user
		// without a phone number.
		boolean isNativeCallFieldVisible = number.isExternal() || number.isGsmCallable();

		if (mFoundUser != null) {
			if (TextUtils.isEmpty(mFoundUser.getPhoneNumber())) {
				isNativeCallFieldVisible = false;
			}
		}

		setNativeFildsVisibility(holder, isNativeCallFieldVisible);
	}

	private void setupCheckrate(ViewHolder holder, Phone phone) {

		String number = phone.getNormalizedNumber();

		setupCallCheckrate(holder, number);
		setupSmsCheckrate(holder, number);
	}

	private void setupCallCheckrate(ViewHolder holder, String number) {

		// The call rate is shown only when rates are enabled and this number has a reply.
		if (mIsCheckingRates && mRatesMap.containsKey(number)) {
			holder.mCallRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(number).mRate));
			holder.mCallRate.setVisibility(View.VISIBLE);
			holder.mCallRate.invalidate();
		} else {
			holder.mCallRate.setVisibility(View.GONE);
		}
	}

	private void setupSmsCheckrate(ViewHolder holder, final String number) {

		if (mIsCheckingRates && mRatesMap.containsKey(number)) {
			holder.mSmsRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(number).mSmsRate));
			holder.mSmsRate.setVisibility(View.VISIBLE);
			// Both progress bars are hidden only here, so the SMS branch decides spinner state for
			// the call field too.
			holder.mCheckrateCallProgress.setVisibility(View.GONE);
			holder.mCheckrateSmsProgress.setVisibility(View.GONE);
		} else {
			holder.mCheckrateCallProgress.setVisibility(View.VISIBLE);
			holder.mCheckrateSmsProgress.setVisibility(View.VISIBLE);

			holder.mCallRate.setVisibility(View.GONE);
			holder.mSmsRate.setVisibility(View.GONE);

			// Sets the flag before the check, so later rows whose number is already in the map
			// show their rates.
			mIsCheckingRates = true;
			// Requests use the "int" prefix, e.g. number 48123 is sent as "int48123";
			// setObtainedRate strips it again.
			checkRate("int" + number);
		}
	}

	protected final void checkRate(String number) {
		// Empty or null input sends nothing; failures from the handler are only logged.
		if (number == null || number.length() == 0) {
			return;
		}

		try {
			AndroidSettings settings = VippieApplication.getSettings();
			mCheckRateHandler.check(mActivity, settings.getUserName(), settings.getPassword(), number);
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
		}
	}

	private void setNativeFildsVisibility(ViewHolder holder, boolean visibility) {
		setFieldVisibility(visibility, holder.mNativeRow);
	}

	private void setVippieFildsVisibility(ViewHolder holder, boolean visibility) {
		setFieldVisibility(visibility, holder.mFreeRow);
		// The invite layout is always the opposite of the free row.
		setFieldVisibility(!visibility, holder.mInviteLayout);
	}

	/**
	 * Hides both SMS buttons while keeping their space in the layout.
	 */
	protected void setNumberChooseFieldsVisibility(ViewHolder viewHolder) {
		viewHolder.mFreeSms.setVisibility(View.INVISIBLE);
		viewHolder.mNativeSms.setVisibility(View.INVISIBLE);
	}

	/**
	 * Share mode shows only the share field and hides the free, invite and native rows.
	 */
	public void setShareFieldVisibility(ViewHolder viewHolder) {
		setFieldVisibility(true, viewHolder.mShare);

		setVippieFildsVisibility(viewHolder, false);
		setNativeFildsVisibility(viewHolder, false);
	}

	/**
	 * A null view is ignored; false means GONE, so a hidden field takes no space.
	 */
	private void setFieldVisibility(boolean visibility, View field) {
		if (field != null) {
			if (visibility) {
				field.setVisibility(View.VISIBLE);
			} else {
				field.setVisibility(View.GONE);
			}
		}
	}

	private static final int MSG_UPDATE_VIEW_SHARE_MODE = 1;

	private void setFreeActionsOnCLickListeners(ViewHolder holder, final Phone phone) {
		holder.mFreeCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a found user the call target is built from its login and phone number,
				// otherwise the row's Phone is used as the URI.
				SipUri uri = mFoundUser != null ? new SipUri(mFoundUser.getLogin(), "", mFoundUser.getPhoneNumber(), "") : phone;
				CallActivity.makeOutgoingSipToSipCall(mActivity, uri.buildFormattedUri(), mContact, false);
			}
		});

		holder.mFreeVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SipUri uri = mFoundUser != null ? new SipUri(mFoundUser.getLogin(), "", mFoundUser.getPhoneNumber(), "") : phone;
				CallActivity.makeOutgoingSipToSipCall(mActivity, uri.buildFormattedUri(), mContact, true);
			}
		});

		holder.mFreeSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The free SMS opens a conversation with the Phone unchanged.
				mActivity.startActivity(MessagesFragmentActivity.newInstance(mActivity, phone, mContact));
			}
		});
	}

	private void setNativeCallOnClickListener(ViewHolder holder, final Phone number) {
		holder.mNativeCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Native calls use the row's Phone URI even when a found user is set.
				CallActivity.makeOutgoingSipToGsmCall(mActivity,
						number.buildFormattedUri(true),
						mContact);
			}
		});

	}

	private void setNativeSmsOnClickListener(ViewHolder holder, Phone number) {
		View.OnClickListener onClickListener = getNativeSmsOnClickListener(number);
		holder.mNativeSms.setOnClickListener(onClickListener);
	}

	private View.OnClickListener getNativeSmsOnClickListener(final Phone number) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A clone is marked external so the row's own Phone keeps its flag; if cloning
					// fails nothing is opened and only a log line is written.
					Phone tmpNumber = (Phone) number.clone();

					// the recipient of a native SMS is always treated as external
					tmpNumber.setExternal(true);
					mActivity.startActivity(MessagesFragmentActivity.newInstance(mActivity,
							tmpNumber, mContact));

				} catch (CloneNotSupportedException e) {
					Log.e(TAG, "Cannot clone object");
				}

			}
		};
	}

	private CharSequence getPhoneTypeResorce(int type, String customName) {
		// Uses the platform label for the type, or customName for a custom type.
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(mActivity.getResources(), type, customName);
	}

	public void setObtainedRate(ICheckRateHandler.RateInfo ri) {
		if (ri != null) {
			String prefix = ri.mPrefix;
			// Reply prefix "int48123" becomes key "48123", matching the normalized number used in
			// setupCheckrate.
			prefix = prefix.replace("int", "");
			mRatesMap.put(prefix, ri);
		}
	}
}
