/*
 * Lists group-chat members in a RecyclerView. refreshMembers filters the collection given to
 * setData on a background thread: it drops deleted and left members, binds contacts and sorts by
 * name. It keeps the current user apart and appends them last. The result is posted to a Handler,
 * and only the newest refresh replaces the shown list and notifies the listener and the view. Each
 * row shows "me" for the own login, a contact name, or a display name with a looked-up extra name.
 * INFO_MODE adds call status, an admin label and a media icon.
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.NonContactNameManager;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.util.StringUtils;

public class GroupChatMembersAdapter extends BaseGCMenuListAdapter implements NonContactNameManager.IUnknownNumbers {

    public interface IAdapterListener {

        void onUserCountChanged(final int count);

        void onUserClick(GroupChatMemberData user);
    }

    public enum TypeMode {
        CREATE_MODE,
        INFO_MODE
    }

    private IAdapterListener mListener;
    /**
     * The filtered, sorted list that is actually shown. It is separate from the base class's raw
     * collection and is only replaced inside the handler.
     */
    private List<GroupChatMemberData> mMembers;
    private TypeMode mode;
    /**
     * Incremented on every refresh so that results from older refreshes are dropped. Two quick
     * refreshes give generations 1 and 2. If the first thread finishes last, its message carries
     * 1, which is not 2, so it is discarded.
     */
    private int mRefreshGeneration;
    protected static final int MSG_REFRESH_SLIDER = 0;

    public GroupChatMembersAdapter(Activity context, TypeMode mode) {
        super(context);
        this.mode = mode;
        this.mMembers = new ArrayList<GroupChatMemberData>();
    }


    public void setAdapterListener(IAdapterListener listener) {
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_chat_menu_user_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Reads from the shown list, so positions match getItemCount.
        final GroupChatMemberData members = (GroupChatMemberData) getItem(position);
        setUpView(viewHolder, members);
    }

    @Override
    public int getItemCount() {
        return mMembers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public View row;
        public LinearLayout userDetailContainer;
        public TextView userName;
        public TextView userAdditionalName;
        public ImageView userIcon;
        public TextView userStatus;
        public TextView groupAdminTxt;
        public ImageView userAvatar;
        public ImageView userPresenceIcon;

        public ViewHolder(View view) {
            super(view);
            this.row = view;
            userDetailContainer = (LinearLayout) view.findViewById(R.id.gc_menu_user_container);
            userName = (TextView) view.findViewById(R.id.gc_menu_user_name);
            userIcon = (ImageView) view.findViewById(R.id.gc_menu_user_status_icon);
            userStatus = (TextView) view.findViewById(R.id.gc_menu_user_status);
            groupAdminTxt = (TextView) view.findViewById(R.id.gc_menu_user_admin);
            userAvatar = (ImageView) view.findViewById(R.id.avatar_image);
            userPresenceIcon = (ImageView) view.findViewById(R.id.avatar_status_icon);
            userAdditionalName = (TextView) view.findViewById(R.id.gc_menu_additional_name);
        }
    }

    private void setUpView(final ViewHolder viewHolder, final GroupChatMemberData groupChatcontact) {
        // The click listener is reattached on each bind because rows are recycled. mListener is
        // checked at click time, so a listener set after binding still works.
        viewHolder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onUserClick(groupChatcontact);
            }
        });
        // The current user's row shows the "me" string, clears the extra name and loads the user's
        // own avatar.
        if (groupChatcontact.getLogin().equals(GroupChatFragment.getVippieLogin())) {
            viewHolder.userName.setText(R.string.gc_me_text);
            viewHolder.userAdditionalName.setText("");
            setMyOwnAvatarImage(viewHolder.userAvatar);

        } else {
            Contact contact = groupChatcontact.getContact();
            if (contact == null) {
                viewHolder.userName.setText(groupChatcontact.getDisplayName());
                // Only the value returned here is shown, because onName is empty. A non-empty
                // result R appears as "~ R"; a null or empty result leaves the field blank.
                String result = new NonContactNameManager(viewHolder.userAdditionalName.getContext(), this).loadName(groupChatcontact.getDisplayName(), groupChatcontact.getLogin());
                viewHolder.userAdditionalName.setText(StringUtils.isNullOrEmpty(result) ? "" : "~ " + result);
            } else {
                String userName = contact.getDisplayName();
                viewHolder.userName.setText(userName);
                viewHolder.userAdditionalName.setText("");
            }
            setAvatar(contact, groupChatcontact, viewHolder.userAvatar);
        }
        // Create mode leaves the status text, admin label and status icon as they are.
        if (mode == TypeMode.INFO_MODE) {
            setMemberAttr(groupChatcontact, viewHolder);
        }
    }

    @Override
    public void onName(String displayedName, String number) {
    }


    public Object getItem(int position) {
        return mMembers.get(position);
    }


    private void setMemberAttr(GroupChatMemberData groupChatConctact, ViewHolder viewHolder) {
        // A member who left gets the left icon and no admin label. The status text and the other
        // icons are not touched.
        if (groupChatConctact.getStatus().equals(GroupChatMemberData.Status.LEFT)) {
            viewHolder.userIcon.setBackgroundResource(R.drawable.ic_gc_left);
            viewHolder.groupAdminTxt.setVisibility(View.GONE);
        } else {
            if (groupChatConctact.isAdmin()) {
                viewHolder.groupAdminTxt.setVisibility(View.VISIBLE);
            } else {
                viewHolder.groupAdminTxt.setVisibility(View.GONE);
            }
            // 100: calling, 400: disconnected
            switch (groupChatConctact.getConnectionStatus()) {
                case 100:
                    viewHolder.userStatus.setText(R.string.call_state_dialing);
                    break;
                case 400:
                    viewHolder.userStatus.setText(R.string.call_state_disconnected);
                    break;
                default:
                    viewHolder.userStatus.setText("");
                    break;
            }

            // The waiting icon takes precedence over the media type. A null media type clears the
            // icon with resource 0.
            if (groupChatConctact.getStatus() == GroupChatMemberData.Status.WAITING) {
                viewHolder.userIcon.setBackgroundResource(R.drawable.ic_gc_waiting);
            } else if (groupChatConctact.getMediaType() != null) {
                switch (groupChatConctact.getMediaType()) {
                    case AUDIO:
                        viewHolder.userIcon.setBackgroundResource(R.drawable.ic_calling_toggle_speaker_active);
                        break;
                    case VIDEO:
                        viewHolder.userIcon.setBackgroundResource(R.drawable.ic_calling_enable_video_active);
                        break;
                    default:
                        // A media type other than audio or video shows the end-call icon only
                        // while the connection status is 100.
                        if (groupChatConctact.getConnectionStatus() == 100) {
                            viewHolder.userIcon.setBackgroundResource(R.drawable.ic_calling_end_call_1);
                        } else {
                            viewHolder.userIcon.setBackgroundResource(0);
                        }
                }
            } else {
                viewHolder.userIcon.setBackgroundResource(0);
            }
        }

    }


    @Override
    protected void refreshMembers() {
        // The generation is taken on the calling thread before the worker starts. This ties the
        // result to this particular call.
        final int generation = ++mRefreshGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<GroupChatMemberData> newMembers = new ArrayList<GroupChatMemberData>(
                        getItems().size());
                String myCurrentLogin = VippieApplication.getSettings().getUserName();
                GroupChatMemberData myOwnData = null;
                // Runs off the main thread over the base collection set by setData.
                for (GroupChatMemberData m : getItems()) {
                    // The own entry is held aside whatever its status. If several entries match
                    // the login, the last one wins.
                    if (m.getLogin().equals(myCurrentLogin)) {
                        myOwnData = m;
                        continue;
                    } else {
                        if (m.getStatus() == GroupChatMemberData.Status.DELETED || m.getStatus() == GroupChatMemberData.Status.LEFT) {
                            continue;
                        }
                        newMembers.add(m.bindContact());
                    }
                }
                // Sorting ignores case, so "bob" sorts before "Carl". The own entry is added
                // afterwards, so it always ends up last.
                Collections.sort(newMembers, getContactComparator());
                if (myOwnData != null) {
                    newMembers.add(myOwnData.bindContact());
                }
                updateSliderView(newMembers, generation);
            }
        }).start();
    }

    private Comparator<GroupChatMemberData> getContactComparator() {
        return new Comparator<GroupChatMemberData>() {

            @Override
            public int compare(final GroupChatMemberData conctact0, final GroupChatMemberData contact1) {
                return conctact0.getDisplayName().compareToIgnoreCase(contact1.getDisplayName());
            }
        };
    }

    private void updateSliderView(final List<GroupChatMemberData> filteredGroupChatMembers, int generation) {
        // The generation travels in arg1 and the list in obj, so the handler can check whether the
        // result is stale.
        Message msg = mHandler.obtainMessage(MSG_REFRESH_SLIDER, generation, 0,
                filteredGroupChatMembers);
        mHandler.sendMessage(msg);
    }


    @SuppressWarnings("unchecked")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_SLIDER:
                    // A result from an older refresh is dropped, so a slow earlier thread cannot
                    // overwrite newer data.
                    if (msg.arg1 != mRefreshGeneration) {
                        break;
                    }
                    List<GroupChatMemberData> result = (List<GroupChatMemberData>) msg.obj;
                    mMembers = new ArrayList<GroupChatMemberData>(result);
                    // The listener is told the new count before the rows are redrawn.
                    notifyUserCountChanged(result);
                    notifyDataSetChanged();
                    break;

            }
        }
    };

    private void notifyUserCountChanged(final List<GroupChatMemberData> members) {
        if (mListener != null) {
            int count = 0;
            for (GroupChatMemberData member : members) {
                // Only deleted members are skipped. Refresh has already removed the others, so
                // only a deleted own entry is left out here. For example, three other members plus
                // a deleted own entry give a count of 3.
                count = (member.getStatus() != GroupChatMemberData.Status.DELETED) ? ++count : count;
            }
            mListener.onUserCountChanged(count);
        }
    }
}
