package unique.packagename.dialer.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.widget.Button;

/**
 * A phone keypad with the number typed so far: digits, * and #, a long press on 0 for + (unless
 * only digits are allowed) and on 1 for the voicemail, a delete key (a long press clears), and a
 * call key, which in a call's keypad (setUpCallingDialpad) hides the keypad instead.
 */
public class Dialpad extends LinearLayout {

	public interface DialpadListener {
		/**
		 * @param cursorPosition 0 when a key was typed at the end of the number, -1 for any other
		 *                       change (deleted, cleared or replaced)
		 */
		void onNumberChanged(String number, int cursorPosition);

		void onHideDialpad();

		void onKeyPressed(int viewId);

		void onRateResult(ICheckRateHandler.RateInfo rateInfo);

		void isVippieNumber(boolean isVippieNumber);

		void onVoiceMail();
	}

	public static final String SIP_NOT_FOUND = "sip_not_found";
	public static final String NON_VIPPIE_USER = "non_vippie_user";

	private static final String KEYS = "123456789*0#";
	private static final String[] LETTERS = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", ""};
	private static final int[] TONES = {ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
			ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
			ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0,
			ToneGenerator.TONE_DTMF_P};
	private static final int TONE_LENGTH_MS = 150;

	private final TextView mNumberView;
	private final ImageView mActionKey;
	private final LinearLayout mKeys;
	private DialpadListener mListener;
	private boolean mOnlyDigits;
	private boolean mSounds;
	private boolean mCallingDialpad;
	private ToneGenerator mToneGenerator;
	private String mLookupNumber;
	private String mLookupResult;

	public Dialpad(Context context) {
		this(context, null);
	}

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		LinearLayout numberRow = new LinearLayout(context);
		numberRow.setGravity(Gravity.CENTER_VERTICAL);
		mNumberView = new TextView(context);
		mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		mNumberView.setGravity(Gravity.CENTER);
		mNumberView.setSingleLine(true);
		numberRow.addView(mNumberView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		ImageView delete = new ImageView(context);
		delete.setImageResource(android.R.drawable.ic_input_delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = getNumber();
				if (number.length() > 0) {
					changeNumber(number.substring(0, number.length() - 1), -1);
				}
			}
		});
		delete.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				changeNumber("", -1);
				return true;
			}
		});
		numberRow.addView(delete, new LayoutParams(dp(48), dp(48)));
		addView(numberRow);

		mKeys = new LinearLayout(context);
		mKeys.setOrientation(VERTICAL);
		for (int row = 0; row < 4; row++) {
			LinearLayout keyRow = new LinearLayout(context);
			for (int column = 0; column < 3; column++) {
				keyRow.addView(newKey(context, row * 3 + column), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
			}
			mKeys.addView(keyRow, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		}
		addView(mKeys, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		mActionKey = new ImageView(context);
		mActionKey.setId(R.id.dialpad_btn_dialer_call);
		mActionKey.setImageResource(R.drawable.contact_info_free_call);
		mActionKey.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener == null) {
					return;
				}
				if (mCallingDialpad) {
					mListener.onHideDialpad();
				} else {
					mListener.onKeyPressed(v.getId());
				}
			}
		});
		addView(mActionKey, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));
	}

	private View newKey(Context context, final int index) {
		final char key = KEYS.charAt(index);
		final Button button = new Button(context);
		button.setText(LETTERS[index].length() == 0 ? String.valueOf(key) : key + "\n" + LETTERS[index]);
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					// The button vibrates when a vibrator is set (setVibration).
					button.actionDown();
					playTone(TONES[index]);
				}
				return false;
			}
		});
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!button.isCanceled()) {
					changeNumber(getNumber() + key, 0);
				}
			}
		});
		if (key == '0' || key == '1') {
			button.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (key == '1') {
						if (mListener != null) {
							mListener.onVoiceMail();
						}
						return true;
					}
					if (!mOnlyDigits) {
						changeNumber(getNumber() + '+', 0);
						return true;
					}
					return false;
				}
			});
		}
		return button;
	}

	private void playTone(int tone) {
		if (mSounds) {
			if (mToneGenerator == null) {
				mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
			}
			mToneGenerator.startTone(tone, TONE_LENGTH_MS);
		}
	}

	private void changeNumber(String number, int cursorPosition) {
		mNumberView.setText(number);
		if (mListener != null) {
			mListener.onNumberChanged(number, cursorPosition);
		}
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setListener(DialpadListener listener) {
		mListener = listener;
	}

	/**
	 * Only 0-9, * and # (no +), as in a call's tone keypad.
	 */
	public void setOnlyDigits(boolean onlyDigits) {
		mOnlyDigits = onlyDigits;
	}

	/**
	 * The keypad of a call: its action key hides the keypad instead of calling.
	 */
	public void setUpCallingDialpad() {
		mCallingDialpad = true;
		mActionKey.setId(View.NO_ID);
		mActionKey.setImageResource(android.R.drawable.arrow_down_float);
	}

	public void setVibration(boolean vibration) {
		Button.setVibrator(vibration ? (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE) : null);
	}

	public void setSounds(boolean sounds) {
		mSounds = sounds;
	}

	public void setNumber(String number) {
		changeNumber(number == null ? "" : number, -1);
	}

	public String getNumber() {
		return mNumberView.getText().toString();
	}

	/**
	 * The number without separators: digits, with a leading + kept.
	 */
	public String getNonFormattedNumber() {
		String number = getNumber();
		String digits = number.replaceAll("[^0-9*#]", "");
		return number.startsWith("+") ? "+" + digits : digits;
	}

	/**
	 * The login of the service user the number belongs to (among the contacts), NON_VIPPIE_USER
	 * where it is no user's, SIP_NOT_FOUND for no number.
	 */
	public String getSipForNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return SIP_NOT_FOUND;
		}
		if (!number.equals(mLookupNumber)) {
			Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(number, false);
			Phone buddy = contact != null ? contact.getFirstBuddyPhone() : null;
			mLookupResult = buddy != null ? buddy.getLogin() : NON_VIPPIE_USER;
			mLookupNumber = number;
			if (mListener != null) {
				mListener.isVippieNumber(buddy != null);
			}
		}
		return mLookupResult;
	}

	/**
	 * Looking a number up reads the contacts at once, so no search is ever pending.
	 */
	public boolean isSearchingInProgress() {
		return false;
	}

	public void clearLastUser() {
		mLookupNumber = null;
		mLookupResult = null;
	}

	/**
	 * Cancels (or, with false, clears the cancel of) every key pressed now, so its click types
	 * nothing, and stops the tone.
	 *
	 * @param cancel true when the keypad goes off screen: the tone generator is released too
	 */
	public void cancelAllButtons(boolean cancel) {
		for (int row = 0; row < mKeys.getChildCount(); row++) {
			LinearLayout keyRow = (LinearLayout) mKeys.getChildAt(row);
			for (int i = 0; i < keyRow.getChildCount(); i++) {
				((Button) keyRow.getChildAt(i)).actionCancel(cancel);
			}
		}
		if (mToneGenerator != null) {
			mToneGenerator.stopTone();
			if (cancel) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
	}
}
