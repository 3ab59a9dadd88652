/*
 * Creates a new group chat in two steps: the contact multiple-choice fragment picks buddies, then
 * onContactsChosen builds thread data with a time-based id and the user plus each picked contact
 * as members, and pushes the create fragment. onGroupChatCreateChosen queues a create-group
 * notification event for processing. A content observer, registered in onCreate and removed in
 * onDestroy, waits for the NEW_GROUP notification whose subject matches, opens the new thread if
 * there was no error and closes the screen. mGroupChatData is shared by these steps and by the
 * avatar and subject callbacks, and stays null until contacts are chosen.
 */
package unique.packagename.messages.groupchat;

import android.app.ProgressDialog;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsMultipleChoiceFragment;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.messages.groupchat.widget.GroupChatCreateFragment;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.Utils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatCreateActivity extends InnerActivity implements
        ContactsMultipleChoiceFragment.OnMultipleChoiceListener, PhotoChangeDialogFragment.OnPhotoActionChosen, GroupChatInfoFragment.IGroupChatInfoListener, GroupChatCreateFragment.OnGroupChatCreateListener {

    private static final String TAG = "GroupChatCreateAct";
    private GroupChatThreadData mGroupChatData;
    private GroupChatCreateFragment mCreateGCFragment;
    private ProgressDialog mProgressDialog;
    /**
     * The Handler is created while the activity is constructed, so onChange is delivered on that
     * thread's looper rather than on a binder thread.
     */
    private ContentObserver mNotificationObserver = new NotificationContentObserver(new Handler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One dialog is created here and reused by every showProgressDialog call.
        mProgressDialog = new ProgressDialog(getContext());
        // notifyForDescendants is true, so notifications on any path below the base notification
        // URI reach the observer, whatever group id they carry.
        getContext().getContentResolver().registerContentObserver(
                EventsContract.GroupChatNotification.CONTENT_URI, true, mNotificationObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContext().getContentResolver().unregisterContentObserver(mNotificationObserver);
    }

    @Override
    public Fragment getFragment() {
        return ContactsMultipleChoiceFragment.newInstance(ContactsFilter.BUDDY,
                ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER);
    }

    /**
     * Builds the member map keyed by login. The local user is put in first, then each contact's
     * first buddy phone login. Contacts without a buddy phone are skipped, and a repeated login
     * replaces the earlier entry. For example, three contacts where two share a login and one has
     * no buddy phone give two entries: the user and one contact.
     */
    private HashMap<String, GroupChatMemberData> wrapContactMembers(ArrayList<Contact> contacts) {
        final HashMap<String, GroupChatMemberData> members = new HashMap<String, GroupChatMemberData>(contacts.size());
        // add Me
        members.put(VippieApplication.getSettings().getUserName(),
                GroupChatMemberData.newInstance(VippieApplication.getSettings().getUserName(),
                        VippieApplication.getSettings().getDisplayName(), ""));
        for (Contact contact : contacts) {
            Phone p = contact.getFirstBuddyPhone();
            if (p != null) {
                members.put(p.getLogin(), GroupChatMemberData.newInstance(p.getLogin(), contact.getDisplayName(), ""));
            }
        }
        return members;
    }

    private void showProgressDialog(int messageRId) {
        mProgressDialog.setMessage(getText(messageRId));
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        // Checks for null and isShowing, so it can be called even when no dialog was shown.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onContactsChosen(ArrayList<Contact> list) {
        // The id is the current time in milliseconds as a string, so two groups created in the
        // same millisecond would get the same id. The creator starts out as JOINED.
        mGroupChatData = GroupChatThreadData.newInstance(String.valueOf(new Date().getTime()),
                GroupChatFragment.getLocalName(), wrapContactMembers(list));
        mGroupChatData.setStatus(GroupChatMemberData.Status.JOINED);
        mCreateGCFragment = GroupChatCreateFragment.newInstance(mGroupChatData);
        // The create fragment goes on the back stack, so Back returns to the contact picker.
        addToBackStack(mCreateGCFragment, null, null);
    }

    @Override
    public void onGroupChatCreateChosen(GroupChatThreadData data) {
        // An empty subject only shows a toast, and no event is queued.
        if (StringUtils.isNullOrEmpty(data.getSubject())) {
            VippieApplication.showToast(getString(R.string.gc_subject_empty));
        } else {
            final GroupChatNotificationEventData notificationEventData = GroupChatNotificationEventData.newCreateGroupChat(
                    data.getGcId(), data.getSubject(), data.getMembers());
            // When online, the screen stays open behind the progress dialog until the observer
            // sees the matching NEW_GROUP notification. When offline, the event is still saved,
            // but the activity closes at once without waiting for a result.
            if (Utils.isNetworkAvailable(this)) {
                showProgressDialog(R.string.gc_creating_msg);
                notificationEventData.saveForProcessing(this);
            } else {
                notificationEventData.saveForProcessing(this);
                finish();
            }
        }
    }

    private void showGroupChatMessagesThread(String groupId) {
        startActivity(GroupChatActivity.newInstance(this, groupId));
    }

    @Override
    public void deletePhotoChosen() {
        // The path comes from mGroupChatData, so this callback requires contacts to have been
        // chosen already. The cache is evicted only when a file was deleted, but the avatar view
        // is refreshed either way.
        final File f = new File(getAvatarFilePath());
        if (f.exists()) {
            f.delete();
            AppImageLoader.getInstance().removeFromCache(getAvatarFilePath());
        }

        if (mCreateGCFragment != null) {
            mCreateGCFragment.displayAvatar();
        }
    }

    private String getAvatarFilePath() {
        return mGroupChatData.getPhotoPath();
    }

    @Override
    public void onCrop(String path) {
        // try to move from croppedPath -> userPhotoPath
        try {
            // Copies the cropped image over the group avatar path and evicts the cached entry
            // under that path, so the loader reads the new file. On IOException the error is only
            // logged and the avatar is not refreshed.
            StorageUtils.copyFile(path, getAvatarFilePath());
            AppImageLoader.getInstance().removeFromCache(getAvatarFilePath());
            if (mCreateGCFragment != null) {
                mCreateGCFragment.displayAvatar();
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void onSubjectChange(String newSubject) {
        // Subject edits that arrive before the thread data exist are dropped.
        if (mGroupChatData != null) {
            mGroupChatData.setSubject(newSubject);
        }
    }

    /**
     * The member, admin and leave callbacks of the info-listener interface have no effect while a
     * group is being created.
     */
    @Override
    public void onAddMembers() {
        // DO NOTHING
    }

    @Override
    public void onRemoveMember(GroupChatMemberData selectedLogin) {
        // DO NOTHING
    }

    @Override
    public void onLeaveGroup() {
        // DO NOTHING
    }

    @Override
    public void onAddAdmin(GroupChatMemberData selectedLogin) {
        // DO NOTHING
    }

    @Override
    public void onDelAdmin(GroupChatMemberData selectedLogin) {
        // DO NOTHING
    }

    private class NotificationContentObserver extends ContentObserver {
        NotificationContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Every notification is ignored until a group is being created here.
            if (mGroupChatData != null) {
                Log.d(TAG, "NotificationContentObserver.onChange: " + uri);
                final String st = uri.getQueryParameter("subtype");
                if (!TextUtils.isEmpty(st)) {
                    // The subtype query parameter must name a SubType constant, because
                    // Enum.valueOf throws IllegalArgumentException for any other name.
                    final EventsContract.GroupChatNotification.SubType subType =
                            EventsContract.GroupChatNotification.SubType.valueOf(st);
                    switch (subType) {
                        case NEW_GROUP:
                            // ADD ONLY thread CREATED HERE
                            if (uri.getQueryParameter("data2")
                                    .equals(mGroupChatData.getSubject())) {
                                // An empty error parameter means success, and the last path
                                // segment is used as the new group id. The dialog is dismissed and
                                // the activity finishes whether or not there was an error.
                                if (TextUtils.isEmpty(uri.getQueryParameter("error"))) {
                                    showGroupChatMessagesThread(uri.getLastPathSegment());
                                }
                                dismissProgressDialog();
                                finish();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
