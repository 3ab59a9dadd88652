/*
 * Opens a one-to-one conversation and keeps the toolbar header up to date with the other
 * participant's typing and presence state. onCreate works out the remote SIP address and contact
 * from a contacts data row, intent extras or a lookup, then hands them to the conversation
 * fragment through getFragment. While the activity is resumed it listens for SIP INFO messages
 * carrying a typing state. On the first resume it registers a presence broadcast receiver, and it
 * unregisters that receiver in onDestroy. Presence text reaches the header through a Handler
 * message, and typing changes set the header directly.
 */
package unique.packagename.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.Calendar;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.sip.IOnSipInfoListener;
import unique.packagename.util.ObjectUtil;
import unique.packagename.widget.ConversationActionBarView;

/**
 * Activity hosting the conversation with a single remote participant. Shows the
 * participant's typing and presence state in the toolbar header.
 */
public class MessagesFragmentActivity extends InnerActivity implements IOnSipInfoListener {
    private static final String TAG = "MessagesFragmentAc";

    private static final int MSG_UPDATE_PRESENCE_TEXT = 1;

    /**
     * Status codes read from the "onPresenceChangedStatusExtra" extra of presence broadcasts; any
     * other value, including the default 0, leaves the header text unchanged.
     */
    private static final int PRESENCE_STATUS_ONLINE = 2;
    private static final int PRESENCE_STATUS_OFFLINE = 3;
    private static final int PRESENCE_STATUS_AWAY = 4;
    private static final int PRESENCE_STATUS_BUSY = 5;

    /**
     * The typing state is the text between these two tags in an INFO body; only the exact value
     * "start" shows the typing indicator, and any other value stops it.
     */
    private static final String TYPING_STATE_BEGIN_TAG = "<typing_state>";
    private static final String TYPING_STATE_END_TAG = "</typing_state>";
    private static final String TYPING_STATE_START = "start";

    /**
     * Created on the thread that constructs the activity and recreated in onCreate; presence text
     * is posted through it instead of being set directly.
     */
    private MessagesHandler mHandler = new MessagesHandler();
    /**
     * Stays null until updatePresenceStatus registers it for a non-external receiver; its stored
     * sipUri is what onDestroy passes back when unregistering.
     */
    private OnUserPresenceChangedReceiver mOnPresenceChanged;

    private SipUri mReceiverUri;
    private Contact mContact;
    /**
     * Optional text passed through to the conversation fragment; filled only from the EXTRA_TEXT
     * extra.
     */
    private String extraText;

    private ConversationActionBarView mToolbarHeader;

    /**
     * Creates an intent that opens the conversation with the given participant.
     *
     * @param remoteUri SipUri of participant of conversation that is not us.
     * @return Intent starting this activity.
     */
    public static Intent newInstance(Context c, SipUri remoteUri, Contact contact) {
        return newInstance(c, remoteUri, contact, null);
    }

    /**
     * NEW_TASK lets a context that is not an activity start this screen, and CLEAR_TOP closes any
     * activities stacked above an existing instance in the task.
     */
    public static Intent newInstance(Context c, SipUri remoteUri, Contact contact, String extraText) {
        Intent i = new Intent(c, MessagesFragmentActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXTRA_URI", remoteUri);
        i.putExtra("EXTRA_CONTACT", contact);
        // Null or empty text adds no extra, so onCreate later reads null for EXTRA_TEXT.
        if (!TextUtils.isEmpty(extraText)) {
            i.putExtra("EXTRA_TEXT", extraText);
        }
        return i;
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.conversation_frame);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mToolbarHeader = (ConversationActionBarView) findViewById(R.id.toolbar_header_view);
        // Tapping the header opens contact details only when a contact was resolved; for a bare
        // address the click does nothing.
        mToolbarHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContact != null) {
                    startActivity(ContactInfoActivity.newInstance(MessagesFragmentActivity.this, mContact));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is resolved from three sources in order: a contacts data row chosen by the
        // intent's MIME type, the parcelable EXTRA_URI, then the serialized EXTRA_URI_STRING. Each
        // later source is tried only while mReceiverUri is still null.
        resolveFromData:
        if (!TextUtils.isEmpty(getIntent().getType())) {
            boolean isOutgoing;
            switch (getIntent().getType()) {
                case "vnd.android.cursor.item/vnd.com.ccphone.pbx.message.out":
                    isOutgoing = true;
                    break;
                case "vnd.android.cursor.item/vnd.com.ccphone.pbx.message":
                    isOutgoing = false;
                    break;
                default:
                    // other data types leave the receiver to the extras
                    break resolveFromData;
            }
            // Only the first row of the data URI is read; column 0 gives the contact id, columns
            // 1, 2, 4 and 5 build the Phone, and the last argument records whether the MIME type
            // was the outgoing one. An empty or null cursor leaves both fields null, so the extras
            // are used.
            Cursor cursor = getContentResolver().query(getIntent().getData(), ContactOperations.BUDDY_CONTACT_PROJECTION, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mContact = ContactsDAOProvider.getProvider().fetchByContactId(cursor.getLong(0));
                    mReceiverUri = new Phone(cursor.getString(2),
                            cursor.getString(1), cursor.getInt(4),
                            cursor.getString(5), isOutgoing);
                }
                cursor.close();
            }
        }
        if (mReceiverUri == null) {
            mReceiverUri = getIntent().getParcelableExtra("EXTRA_URI");
        }
        if (mReceiverUri == null) {
            String uriStringExtra = getIntent().getStringExtra("EXTRA_URI_STRING");
            if (!TextUtils.isEmpty(uriStringExtra)) {
                mReceiverUri = (SipUri) ObjectUtil.stringToObject(uriStringExtra, SipUri.class);
            }
        }
        // With no address there is nothing to open; super.onCreate is still called before finish
        // because Android throws if onCreate returns without calling it.
        if (mReceiverUri == null) {
            Toast.makeText(MessagesFragmentActivity.this, "Cannot open Messages without address", Toast.LENGTH_LONG).show();
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // The contact falls back from the data row to EXTRA_CONTACT and then to a lookup by
        // formatted SIP URI. It may still end up null, and every use in this class checks for
        // that.
        if (mContact == null) {
            mContact = getIntent().getParcelableExtra("EXTRA_CONTACT");
        }
        if (mContact == null) {
            mContact = ContactsDAOProvider.getProvider().fetchBySipUri(mReceiverUri.buildFormattedUri());
        }
        if (extraText == null) {
            extraText = getIntent().getStringExtra("EXTRA_TEXT");
        }

        // All fields are resolved before super.onCreate, and the header is used only after it;
        // mToolbarHeader is assigned in setupContentView, which must have run by this point.
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mToolbarHeader.loadContact(mContact, mReceiverUri.getDisplayName());
        mHandler = new MessagesHandler();
        // The typing map is keyed by the user part of the address; a non-empty entry means the
        // participant was already typing when the screen opened.
        if (!TextUtils.isEmpty(VippieApplication.getSipManager().getMassagesManager().getTypingUsers().get(mReceiverUri.getUser()))) {
            mToolbarHeader.startTyping();
        }
    }

    @Override
    public Fragment getFragment() {
        return MessagesFragment.newInstance(mReceiverUri, mContact, extraText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The INFO listener is registered only while resumed and removed in onPause, so typing
        // changes are ignored while the screen is not in the foreground.
        VippieApplication.getSipManager().getMassagesManager().addInfoListener(this);
        updatePresenceStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VippieApplication.getSipManager().getMassagesManager().removeInfoListener(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered with the same address it was registered with; it stays null
        // when the receiver is external or the screen never resumed.
        if (mOnPresenceChanged != null) {
            VippieApplication.getSipManager().getPresenceManager()
                    .unRegisterPresenceChangedReceiver(MessagesFragmentActivity.this, mOnPresenceChanged.sipUri, mOnPresenceChanged);
        }
        super.onDestroy();
    }

    @Override
    public String getName() {
        // The title falls back from the contact's name to the address's display name, and then to
        // its user part when that name is empty.
        return mContact != null ? mContact.getDisplayName() : TextUtils.isEmpty(mReceiverUri.getDisplayName()) ? mReceiverUri.getUser() : mReceiverUri.getDisplayName();
    }

    // --------------------------------------------------
    //
    // TYPING/PRESENCE HANDLING
    //
    // --------------------------------------------------
    private void updatePresenceStatus() {
        // External addresses get no presence updates; the null check keeps the registration to one
        // across repeated resumes, and -1 is passed as the contact id when no contact is known.
        if (!mReceiverUri.isExternal() && mOnPresenceChanged == null) {
            SipFormattedUri dest = mReceiverUri.buildFormattedUri();
            mOnPresenceChanged = new OnUserPresenceChangedReceiver(dest);
            VippieApplication.getSipManager().getPresenceManager().registerPresenceChangedReceiver(MessagesFragmentActivity.this,
                    dest, mContact != null ? mContact.getId() : -1L, mOnPresenceChanged);
        }
    }

    private void postPresenceText(String text) {
        // Sending through the handler makes setPresenceText run on the handler's looper thread
        // rather than in the receiver's call.
        Message msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_TEXT, text);
        mHandler.sendMessage(msg);
    }

    private void propagateStatusFromIntent(Intent intent) {
        int status = intent.getIntExtra("onPresenceChangedStatusExtra", 0);
        switch (status) {
            case PRESENCE_STATUS_BUSY:
                postPresenceText(getString(R.string.presence_busy));
                break;
            case PRESENCE_STATUS_ONLINE:
                postPresenceText(getString(R.string.presence_online));
                break;
            case PRESENCE_STATUS_AWAY:
                postPresenceText(getString(R.string.presence_away));
                break;
            case PRESENCE_STATUS_OFFLINE:
                // Offline shows how long ago the participant was last seen; for example, a
                // timestamp five minutes before now gives a minute-resolution text such as "5
                // minutes ago". A missing or non-positive timestamp shows the plain offline
                // string.
                long lastUpdate = intent.getLongExtra("onPresenceChangedTimestampExtra", -1L);
                if (lastUpdate > 0) {
                    String formattedDate = DateUtils.getRelativeTimeSpanString(lastUpdate, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
                    postPresenceText(formattedDate);
                } else {
                    postPresenceText(getString(R.string.presence_offline));
                }
                break;
        }
    }

    @Override
    public void onSipInfo(SipUri sipUri, String info) {
        try {
            // When the end tag is missing, indexOf returns -1 and substring throws; the catch
            // below logs it and the header stays as it was.
            String start = info.substring(info.indexOf(TYPING_STATE_BEGIN_TAG) + TYPING_STATE_BEGIN_TAG.length(), info
                    .indexOf(TYPING_STATE_END_TAG));
            // The sender counts as this conversation's participant when either its display name or
            // its user part matches the formatted receiver address; a sender with no display name
            // is ignored.
            if (sipUri.getDisplayName() != null) {
                SipUri destination = mReceiverUri.buildFormattedUri();
                if (sipUri.getDisplayName().equals(destination.getDisplayName()) || sipUri.getUser().equals(destination.getUser())) {
                    if (TYPING_STATE_START.equals(start)) {
                        mToolbarHeader.startTyping();
                    } else {
                        mToolbarHeader.stopTyping();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

    // --------------------------------------------------
    //
    // INNER CLASS
    //
    // --------------------------------------------------
    private class OnUserPresenceChangedReceiver extends BroadcastReceiver {

        private SipUri sipUri;

        public OnUserPresenceChangedReceiver(SipUri sipUri) {
            this.sipUri = sipUri;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            propagateStatusFromIntent(intent);
        }

    }

    /**
     * Handles only MSG_UPDATE_PRESENCE_TEXT, whose obj carries the text for the header; other
     * message codes are ignored.
     */
    private class MessagesHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PRESENCE_TEXT:
                    String text = (String) msg.obj;
                    mToolbarHeader.setPresenceText(text);
                    break;
            }
        }
    }
}
