/*
 * Shows and edits one existing group chat. onCreate loads the thread data from a parcelable extra,
 * or else fetches it from GroupEntityImpl by id, and finishes with a toast if neither gives data.
 * User actions reported by the info fragment (subject, avatar, members, admins, leaving) are
 * turned into GroupChatNotificationEventData objects and saved for processing. Results come back
 * two ways: a content observer on this group's notification URI refreshes the fragment for each
 * subtype, and a broadcast receiver for SIP INFO messages applies JSON updates to mGroupChatData.
 * mGroupChatData and mFragment are assigned before super.onCreate runs and are shared by all
 * callbacks.
 */
package unique.packagename.messages.groupchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.dialog.GroupChatDialogProvider;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.util.Utils;

public class GroupChatInfoActivity extends InnerActivity implements PhotoChangeDialogFragment.OnPhotoActionChosen,
        GroupChatInfoFragment.IGroupChatInfoListener {

    private static final String TAG = "GroupChatInfoActivity";
    /**
     * Carries the group id. It is always set, and onCreate falls back to it when no parcelable
     * data was passed.
     */
    private static final String EXTRA_GC_ID = "extra_gc_id";
    /**
     * Carries the full parcelable thread data. Only the second newInstance sets it.
     */
    private static final String EXTRA_GC = "extra_gc";
    private static final String JSON_ACTION = "action";
    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    private static final int REQUEST_PICK_CONTACTS_FOR_ADD = 1;

    private GroupChatInfoFragment mFragment;
    /**
     * Replaced by a fresh fetch when membership notifications arrive, so callbacks always read
     * this field rather than keeping a copy.
     */
    GroupChatThreadData mGroupChatData;
    private ContentObserver mNotificationObserver = new NotificationContentObserver(new Handler());

    /**
     * Parses the SIP INFO body as JSON. Only objects that have an "action" key are applied, and
     * the update and fragment refresh are posted to the UI thread. A body that is not valid JSON
     * is logged and ignored.
     */
    private BroadcastReceiver mMediaStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The parsed URI is used only for logging.
            final SipUri sipUri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
            final String sipInfoBody = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
            Log.i(TAG, "sipInfo callback uri=" + sipUri + " body=" + sipInfoBody);
            try {
                final JSONObject obj = new JSONObject(sipInfoBody);
                if (obj.has(JSON_ACTION)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGroupChatData.updateViaSipInfo(obj);
                            mFragment.setData(mGroupChatData);
                        }
                    });
                }
            } catch (JSONException e) {
                Log.w(TAG, "Cannot parse json media state changes");
            }
        }
    };

    public static Intent newInstance(Context context, String gcId) {
        final Intent i = new Intent(context, GroupChatInfoActivity.class);
        i.putExtra(EXTRA_GC_ID, gcId);
        return i;
    }

    public static Intent newInstance(Context context, GroupChatThreadData groupChatData) {
        final Intent i = new Intent(context, GroupChatInfoActivity.class);
        i.putExtra(EXTRA_GC, groupChatData);
        i.putExtra(EXTRA_GC_ID, groupChatData.getGcId());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parcel takes priority. The store is queried only when there is no parcel and the id
        // is non-empty.
        mGroupChatData = getIntent().getParcelableExtra(EXTRA_GC);
        if (mGroupChatData == null) {
            final String gcId = getIntent().getStringExtra(EXTRA_GC_ID);
            if (!TextUtils.isEmpty(gcId)) {
                mGroupChatData = GroupEntityImpl.getInstance().fetchGroup(getContext(), gcId);
            }
        }
        if (mGroupChatData == null) {
            // super.onCreate still runs in the failure branch, since Android throws when an
            // activity's onCreate does not call through to it.
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "Cannot open Group Chat", Toast.LENGTH_LONG).show();
            finish();
        } else {
            Log.v(TAG, "GroupChatDataData " + mGroupChatData.toString());
            mFragment = GroupChatInfoFragment.newInstance(mGroupChatData);
            super.onCreate(savedInstanceState);
            // Watches the base notification URI extended by this group's id, with
            // notifyForDescendants false, unlike the create screen, which watches the whole base
            // URI.
            final Uri.Builder builder = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
            builder.appendPath(mGroupChatData.getGcId());
            getContentResolver()
                    .registerContentObserver(builder.build(), false, mNotificationObserver);
            Utils.registerAppReceiver(this, mMediaStateReceiver, new IntentFilter("com.ccphone.pbx.SIP_INFO_MSG"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContext().getContentResolver().unregisterContentObserver(mNotificationObserver);
        // onDestroy also runs after the failure branch, where the receiver was never registered.
        // unregisterReceiver then throws IllegalArgumentException, and that exception is swallowed
        // here.
        try {
            unregisterReceiver(mMediaStateReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    @Override
    public String getName() {
        // Assumes mGroupChatData is set, which holds on the success path of onCreate.
        return mGroupChatData.getSubject();
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void onSubjectChange(String newSubject) {
        setActionBarTitle(newSubject);
        // save Data
        final GroupChatThreadData updatedData = GroupEntityImpl.getInstance()
                        .fetchGroup(getContext(), mGroupChatData.getGcId());
        final String oldSubject = updatedData.getSubject();
        final GroupChatNotificationEventData data = GroupChatNotificationEventData.newSubjectChange(
                mGroupChatData.getGcId(), newSubject, oldSubject);
        data.saveForProcessing(this);
        GroupEntityImpl.getInstance().saveGroup(getContext(), mGroupChatData.getGcId(), mGroupChatData);
    }

    @Override
    public void deletePhotoChosen() {
        // Deletes the avatar file, evicts it from the image cache, refreshes the fragment and
        // queues an avatar change with false, meaning removed. The refresh and the event happen
        // even when no file existed.
        final File f = new File(getPhotoFilePath());
        if (f.exists()) {
            f.delete();
            AppImageLoader.getInstance().removeFromCache(getPhotoFilePath());
        }
        mFragment.displayAvatar();
        GroupChatNotificationEventData.newAvatarChange(mGroupChatData.getGcId(), false).saveForProcessing(this);
    }

    private String getPhotoFilePath() {
        // Unlike the create screen, the path is built from the group id: the avatars folder plus
        // id plus ".jpg", so id "42" gives "<avatars folder>42.jpg".
        return StorageUtils.getFolder("avatars/") + mGroupChatData.getGcId() + ".jpg";
    }

    @Override
    public void onCrop(String path) {
        // try to move from croppedPath -> userPhotoPath
        try {
            // Copies the cropped image over the group avatar, evicts the cached copy, refreshes
            // the view and queues an avatar change with true. On IOException nothing is queued.
            StorageUtils.copyFile(path, getPhotoFilePath());
            AppImageLoader.getInstance().removeFromCache(getPhotoFilePath());
            mFragment.displayAvatar();
            GroupChatNotificationEventData.newAvatarChange(mGroupChatData.getGcId(), true).saveForProcessing(this);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void onAddMembers() {
        // The picked contacts come back in onActivityResult under REQUEST_PICK_CONTACTS_FOR_ADD.
        startActivityForResult(ContactsFragmentActivity.newMutliChooserContacts(this, ContactsFilter.BUDDY),
                REQUEST_PICK_CONTACTS_FOR_ADD);
    }

    @Override
    public void onRemoveMember(GroupChatMemberData data) {
        // Only queues the removal. The member list on screen updates when the DEL_MEMBER
        // notification makes the observer refetch.
        GroupChatNotificationEventData.newDelMember(mGroupChatData.getGcId(),
                data.getLogin(), data.getDisplayName()).saveForProcessing(this);
    }

    @Override
    public void onLeaveGroup() {
        // handle leave group decision
        showLeaveDialog();
    }

    private void showLeaveDialog() {
        // The leave event is queued only on the positive button. getWindow is called after show,
        // and the width is then stretched to match the parent.
        GroupChatDialogProvider.getLeaveDialog(this, new GroupChatDialogProvider.DialogListener() {
            @Override
            public void onPositive(DialogInterface dialog, int which) {
                dialog.dismiss();
                GroupChatNotificationEventData.newLeaveGroup(mGroupChatData.getGcId()).saveForProcessing(
                        GroupChatInfoActivity.this);
            }

            @Override
            public void onNegative() {
                // DO Nothing
            }
        }).show().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAddAdmin(GroupChatMemberData selectedLogin) {
        // Admin changes are queued here, and the fragment refreshes through the ADD_ADMINS or
        // DEL_ADMINS notification.
        GroupChatNotificationEventData.newAddAdmin(mGroupChatData.getGcId(),
                selectedLogin.getLogin(), selectedLogin.getDisplayName()).saveForProcessing(this);
    }

    @Override
    public void onDelAdmin(GroupChatMemberData selectedLogin) {
        GroupChatNotificationEventData.newDelAdmin(mGroupChatData.getGcId(),
                selectedLogin.getLogin(), selectedLogin.getDisplayName()).saveForProcessing(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled results and unknown request codes are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICK_CONTACTS_FOR_ADD:
                    final Collection<GroupChatMemberData> pickedContacts = wrapPickedContacts(intent);
                    GroupChatNotificationEventData.newAddMember(mGroupChatData.getGcId(),
                            pickedContacts).saveForProcessing(this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unlike the create screen, the local user is not added. Members are keyed by login, so
     * duplicates collapse to one entry, and contacts with no buddy phone are skipped. The map's
     * values are returned.
     */
    private Collection<GroupChatMemberData> wrapPickedContacts(Intent intent) {
        final ArrayList<Contact> pickedContacts = intent
                .getParcelableArrayListExtra("key_multiple_contacts_picked");
        final Map<String, GroupChatMemberData> members = new HashMap<String, GroupChatMemberData>(pickedContacts.size());
        for (Contact contact : pickedContacts) {
            Phone p = contact.getFirstBuddyPhone();
            if (p != null) {
                members.put(p.getLogin(), GroupChatMemberData.newInstance(p.getLogin(), contact.getDisplayName(), ""));
            }
        }
        return members.values();
    }

    /**
     * onChange runs on the looper of the Handler passed in at field initialisation.
     */
    private class NotificationContentObserver extends ContentObserver {
        NotificationContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "NotificationContentObserver.onChange: " + uri);
            final String st = uri.getQueryParameter("subtype");
            if (!TextUtils.isEmpty(st)) {
                // Enum.valueOf throws IllegalArgumentException when the subtype is not a SubType
                // name.
                final EventsContract.GroupChatNotification.SubType subType =
                        EventsContract.GroupChatNotification.SubType.valueOf(st);
                switch (subType) {
                    case SUBJECT_CHANGE:
                        // The new subject is taken straight from data2, with no refetch.
                        final String newSubject = uri.getQueryParameter("data2");
                        mFragment.setSubject(newSubject);
                        break;
                    case PHOTO_CHANGE:
                        // FIXME should check if photo removed or not?
                        mFragment.displayAvatar();
                        break;
                    case ADD_MEMBER:
                    case DEL_MEMBER:
                    case ADD_ADMINS:
                    case DEL_ADMINS:
                    case JOIN_GROUP:
                        // query for latest result
                        mGroupChatData = GroupEntityImpl.getInstance().fetchGroup(getContext(), mGroupChatData.getGcId());
                        mFragment.setData(mGroupChatData);
                        break;
                    case DEL_YOU:
                        // Being removed by someone else only switches the fragment's leave-group
                        // option.
                        mFragment.setupLeaveGroupOption();
                        break;
                    case LEAVE_GROUP:
                        // A data1 value of "me" means the local user left. Any other value means
                        // another member left, and the group is refetched.
                        if (!uri.getQueryParameter("data1").equals(
                                "me")) {
                            mGroupChatData = GroupEntityImpl.getInstance().fetchGroup(getContext(), mGroupChatData.getGcId());
                            mFragment.setData(mGroupChatData);
                        } else {
                            // we left the group ourselves
                            mFragment.setupLeaveGroupOption();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
