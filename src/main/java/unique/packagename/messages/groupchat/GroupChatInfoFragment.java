/*
 * Shows a group chat's details screen: a header with subject, avatar and creation line, the member
 * list, and add-member and leave controls. newInstance puts the thread data into the arguments,
 * and onCreateView reads it back, binds the views, builds the members adapter and calls setData.
 * setData picks admin or normal mode from the current user's member entry and refreshes the
 * subject, date and leave state. Subject edits, add, leave, admin changes and kicks are forwarded
 * to the host activity, which onAttach requires to implement IGroupChatInfoListener. Adding a
 * member to contacts waits for a contacts sync broadcast before the group is reloaded.
 */
package unique.packagename.messages.groupchat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.action.GcJoinConferenceCancelRequestAction;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.ActionBarView;
import unique.packagename.widget.CollapseActionBarView;
import unique.packagename.widget.PolicyOptionsGroupChatFragment;

public class GroupChatInfoFragment extends VippieFragment implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Argument key under which newInstance stores the parcelable thread data that onCreateView
     * reads back.
     */
    protected static final String EXTRA_GROUP_CHAT_DATA = "gcdata";


    /**
     * Starts false, so the first onOffsetChanged call with a ratio below 0.9 shows the collapsing
     * header, hides the compact one and sets this to true.
     */
    private boolean isHideToolbarView = false;

    private CollapseActionBarView collapsingHeaderView;
    private ActionBarView toolbarHeaderView;

    /**
     * The mode stays UNKNOWN_MODE until determineMode or setMode runs; isAdminMode returns false
     * for both UNKNOWN_MODE and NORMAL_MODE.
     */
    protected static final int UNKNOWN_MODE = -1;
    protected static final int ADMIN_MODE = 1;
    protected static final int NORMAL_MODE = 0;
    private int mMode = UNKNOWN_MODE;
    protected GroupChatMembersAdapter mGroupChatMembersAdapter;
    protected ImageView mAddMemberIcon;
    protected RecyclerView mListView;
    protected LinearLayout mLeaveButton;
    private RelativeLayout mTitleMembersContainer;
    private PolicyOptionsGroupChatFragment mPolicyOptionsFragment;
    /**
     * Thread data on screen; setSubject writes new subjects into it, and displayAvatar,
     * initInfoOptions, the option handlers and the sync receiver read it.
     */
    protected GroupChatThreadData groupChatData;
    /**
     * Host context cast in onAttach; it receives every user action that this fragment does not
     * handle itself.
     */
    private IGroupChatInfoListener mGroupChatInfoListener;
    private TextView mParticipants;
    private TextView mNotParticipant;
    protected TextView mGroupDate;
    private TextView mSetSubject;
    private ImageView mAvatar;
    public static final String TAG = "GroupChatInfoFragment";
    /**
     * Owner display name, copied in setData before the date line is built, because setGroupDate
     * formats it into the created-by text.
     */
    private String mOwner;
    /**
     * Non-null from its registration in onActivityResult until the receiver gets an "ok" status;
     * the null check there prevents a second registration.
     */
    private BroadcastReceiver syncActionsReceiver;
    /**
     * Handler from the last add-to-contacts action; onActivityResult forwards results only once
     * this is set.
     */
    private PhoneBookActionsHandler mPhoneBookActionsHandler;

    /**
     * Static factory; the data travels in the arguments bundle instead of a constructor argument.
     */
    public static GroupChatInfoFragment newInstance(GroupChatThreadData data) {
        GroupChatInfoFragment fragment = new GroupChatInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_GROUP_CHAT_DATA, data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without arguments, groupChatData keeps whatever an earlier setData call stored, if
        // anything.
        if (getArguments() != null) {
            groupChatData = getArguments().getParcelable(EXTRA_GROUP_CHAT_DATA);
        }

        final View view = inflater.inflate(getContentLayoutId(), container, false);
        // A one-column vertical grid lays the members out as a plain list.
        GridLayoutManager lLayout = new GridLayoutManager(getActivity(), 1);
        lLayout.setOrientation(GridLayoutManager.VERTICAL);
        mListView = (RecyclerView) view.findViewById(R.id.gc_drawer_list);
        mListView.setLayoutManager(lLayout);
        mListView.setHasFixedSize(false);
        getActivity().registerForContextMenu(mListView);

        mAddMemberIcon = (ImageView) view.findViewById(R.id.gc_add_member_icon);
        mLeaveButton = (LinearLayout) view.findViewById(R.id.gc_leave_btn_container);
        mTitleMembersContainer = (RelativeLayout) view.findViewById(R.id.gc_members_layout);
        mParticipants = (TextView) view.findViewById(R.id.gc_participants_text);
        mNotParticipant = (TextView) view.findViewById(R.id.gc_not_participant);
        collapsingHeaderView = (CollapseActionBarView) view.findViewById(R.id.float_header_view);
        toolbarHeaderView = (ActionBarView) view.findViewById(R.id.toolbar_header_view);

        // Guarded because findViewById returns null when the inflated layout has no compact header
        // view.
        if(toolbarHeaderView!=null){
            toolbarHeaderView.hideBackBtn();
        }
        // Inside GroupChatInfoActivity the subject and date go into the collapsing header's title
        // and subtitle views; in other hosts they go into plain text views of the layout. As a
        // result, mSetSubject and mGroupDate point at different widgets depending on the host.
        if (getActivity() instanceof GroupChatInfoActivity) {
            mSetSubject = collapsingHeaderView.getTittleView();
            mGroupDate = collapsingHeaderView.getSubTittleView();
        } else {
            mSetSubject = (TextView) view.findViewById(R.id.gc_subject_edit);
            mGroupDate = (TextView) view.findViewById(R.id.gc_group_date);
        }

        mAvatar = (ImageView) view.findViewById(R.id.avatar_image);
        // Tapping the avatar opens the photo change dialog; setupLeaveGroupOption removes this
        // listener once the user is out of the group.
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View v) {
                PhotoChangeDialogFragment.newInstance(true).show(getActivity().getSupportFragmentManager(), "photoChange");
            }
        });

        displayAvatar();

        mAddMemberIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGroupChatInfoListener != null) {
                    mGroupChatInfoListener.onAddMembers();
                }
            }
        });
        mLeaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGroupChatInfoListener != null) {
                    mGroupChatInfoListener.onLeaveGroup();
                }
            }
        });
        // The adapter must exist before setData, which pushes the data into it.
        setUpAdapter();
        // setData updates views only when isAdded is true, which holds during onCreateView, so the
        // screen is filled here right after the views are bound.
        if (groupChatData != null) {
            setData(groupChatData);
        }
        setupToolbarAndAppBarLayout(view);
        initInfoOptions();
        return view;
    }

    /**
     * Adds the policy options fragment at most once, and only inside GroupChatInfoActivity,
     * passing the group id as a string. It replaces whatever occupies content_policy_fragment in
     * the activity's fragment manager.
     */
    protected void initInfoOptions() {
        if (mPolicyOptionsFragment == null && getActivity() instanceof GroupChatInfoActivity) {
        mPolicyOptionsFragment = PolicyOptionsGroupChatFragment.newInstance(String.valueOf(groupChatData.getGcId()));
        FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(R.id.content_policy_fragment, mPolicyOptionsFragment);
        fragTransaction.commit();
       }
    }

    /**
     * Inside an InnerActivity the layout's toolbar becomes the action bar with an up button. The
     * app bar offset listener is registered in every host, so every layout used here needs an
     * appbar view.
     */
    protected void setupToolbarAndAppBarLayout(View v) {
        if (getActivity() instanceof InnerActivity){
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((InnerActivity) getActivity()).setSupportActionBar(toolbar);
        final ActionBar actionBar = ((InnerActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        AppBarLayout appBarLayout = (AppBarLayout) v.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(this);

    }


    /**
     * Used when the group status is LEFT or DELETED: hides the leave button and the members
     * header, shows the not-participant note, forces normal mode and removes the avatar and
     * subject tap listeners.
     */
    void setupLeaveGroupOption() {
        mLeaveButton.setVisibility(View.GONE);
        mTitleMembersContainer.setVisibility(View.GONE);
        mNotParticipant.setVisibility(View.VISIBLE);
        setMode(NORMAL_MODE);
        mAvatar.setOnClickListener(null);
        // Must come after setMode, because setMode calls updateView, which attaches the subject
        // click listener again.
        mSetSubject.setOnClickListener(null);
    }

    /**
     * Every mode change shows the subject view, makes a tap on it open the edit dialog, and
     * refreshes the add-member icon.
     */
    private void updateView() {
        mSetSubject.setVisibility(View.VISIBLE);
        mSetSubject.setOnClickListener(getSubjectContainerListener());
        updateAddMember();
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space in the layout for non-admins.
     */
    protected void updateAddMember() {
        if (isAdminMode()) {
            mAddMemberIcon.setVisibility(View.VISIBLE);
        } else {
            mAddMemberIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * verticalOffset is 0 when expanded and negative when collapsing. With a scroll range
     * of 400 and an offset of -360 the ratio is 0.9, so the compact toolbar header replaces the
     * collapsing one. isHideToolbarView flips only when 0.9 is crossed, so visibility is not reset
     * on every scroll step. With a range and offset of 0 the ratio is NaN and neither branch runs.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScrollSize = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScrollSize;

        if (percentage >= 0.9f && isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.VISIBLE);
            collapsingHeaderView.setVisibility(View.GONE);
            isHideToolbarView = !isHideToolbarView;

        } else if (percentage < 0.9 && !isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.GONE);
            collapsingHeaderView.setVisibility(View.VISIBLE);
            isHideToolbarView = !isHideToolbarView;
        }

    }

    /**
     * Callbacks the host must implement, as onAttach enforces. Subject change, add and leave come
     * from this fragment's own controls; the admin and kick callbacks come from the member options
     * dialog.
     */
    public static interface IGroupChatInfoListener {
        public void onSubjectChange(String subject);

        public void onAddMembers();

        public void onLeaveGroup();

        public void onAddAdmin(GroupChatMemberData data);

        public void onDelAdmin(GroupChatMemberData data);

        public void onRemoveMember(GroupChatMemberData data);
    }

    /**
     * Gives the same result as isAdmin.
     */
    public boolean isAdminMode() {
        return mMode == ADMIN_MODE;
    }

    protected int getContentLayoutId() {
        return R.layout.group_chat_drawer_for_info_group;
    }

    /**
     * Count changes rewrite the participants line, and a tap on a member opens that member's
     * options dialog.
     */
    protected GroupChatMembersAdapter.IAdapterListener getAdapterListener() {
        return new GroupChatMembersAdapter.IAdapterListener() {
            @Override
            public void onUserCountChanged(int count) {
                setParticipantsCount(count);

            }

            @Override
            public void onUserClick(GroupChatMemberData contact) {
                showUserProfileDialog(contact);
            }
        };
    }

    /**
     * A tap on one's own entry (login equal to the settings user name) does nothing. For anyone
     * else, a dialog lists the options that UserOptionsAdapter built for that member and the
     * current mode.
     */
    private void showUserProfileDialog(GroupChatMemberData contact) {
        if (!contact.getLogin().equals(VippieApplication.getSettings().getUserName())) {
            final UserOptionsAdapter adapter = new UserOptionsAdapter(groupChatData, isAdminMode(), contact);
            new AlertDialog.Builder(getActivity()).setAdapter(adapter, getUserOptionsListener(adapter, contact)).show();
        }
    }

    @NonNull
    private DialogInterface.OnClickListener getUserOptionsListener(final UserOptionsAdapter adapter, final GroupChatMemberData contact) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch ((int) adapter.getItem(which)) {
                    case R.string.gc_message:
                        // Opening a chat builds a SipUri from the member's login and display name
                        // and starts the messages screen for it.
                        SipUri sipUri = new SipUri(contact.getLogin(), null, contact.getDisplayName(), null);
                        getActivity().startActivity(MessagesFragmentActivity.newInstance(getActivity(), sipUri, null));
                        break;
                    case R.string.gc_call:
                        CallActivity.makeOutgoingCall(getActivity(), (new SipUri(contact.getLogin(), "", contact.getDisplayName(), "")).buildFormattedUri(), false);
                        break;
                    case R.string.gc_call_cancel:
                        // The cancel request runs as an HTTP action on a background task, for the
                        // current group and this member.
                        new HttpRequestAsyncTask(getActivity()).execute(new IHttpAction[]{new GcJoinConferenceCancelRequestAction(groupChatData, contact)});
                        break;
                    // Admin changes and kicks are delegated to the host; this fragment does not
                    // change the member list itself.
                    case R.string.gc_make_admin:
                        mGroupChatInfoListener.onAddAdmin(contact);
                        break;
                    case R.string.gc_remove_admin:
                        mGroupChatInfoListener.onDelAdmin(contact);
                        break;
                    case R.string.gc_kick:
                        mGroupChatInfoListener.onRemoveMember(contact);
                        break;
                    case R.string.gc_view_profile:
                        showContactDetails(contact);
                        break;
                    case R.string.gc_add_to_contacts:
                        addToContacts(contact);
                        break;
                }
            }
        };
    }


    /**
     * Keeps the returned handler so that onActivityResult can route the contact editor's result
     * back to it.
     */
    private void addToContacts(GroupChatMemberData contact) {
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().setData(contact.getLogin(), contact.getDisplayName()).perform(this);
    }

    /**
     * Looks up a contact by treating the member's login as a phone number, then opens the contact
     * info screen with that id and the member's display name as extras.
     */
    private void showContactDetails(GroupChatMemberData contact) {
        Contact c = null;

        c = ContactsDAOProvider.getProvider().fetchByPhoneNumber(contact.getLogin(), false);

        Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
        intent.putExtra("EXTRA_CONTACT_ID", c.getId());
        intent.putExtra("EXTRA_NOT_A_CONTACT_NUMBER", contact.getDisplayName());
        getActivity().startActivity(intent);
    }

    /**
     * Subject editor: a dialog with an edit field whose OK button is enabled only while the text
     * is non-empty. OK stores the subject locally through setSubject and then reports it to the
     * host, if one is set.
     */
    private View.OnClickListener getSubjectContainerListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View i) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PasswordDialogTheme);
                builder.setTitle(R.string.gc_dialog_title);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is looked up inside the dialog's own inflated layout, which
                        // reuses the id gc_subject_edit that the non-info layout also uses for its
                        // subject view.
                        String subject = ((EditText) ((AlertDialog) dialog).findViewById(R.id.gc_subject_edit)).getText().toString();
                        setSubject(subject);
                        if (mGroupChatInfoListener != null) {
                            mGroupChatInfoListener.onSubjectChange(subject);
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.setView(R.layout.subject_groupchat_dialog);
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Buttons exist only after show(), so this must follow it; OK stays disabled until
                // the watcher below sees text.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                ((EditText) alertDialog.findViewById(R.id.gc_subject_edit)).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Re-checked after every edit, so clearing the field disables OK again and
                        // the listener never receives an empty subject.
                        if (TextUtils.isEmpty(editable)) {
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });
            }
        };
    }

    /**
     * Members adapter in INFO_MODE wired to this fragment's listener; it must run before setData.
     */
    protected void setUpAdapter() {
        mGroupChatMembersAdapter = new GroupChatMembersAdapter(getActivity(), GroupChatMembersAdapter.TypeMode.INFO_MODE);
        mGroupChatMembersAdapter.setAdapterListener(getAdapterListener());

        mListView.setAdapter(mGroupChatMembersAdapter);
    }

    /**
     * Admin mode is chosen only if some member's login equals the settings user name and that
     * member is flagged admin. No match, or an empty member list, gives normal mode. Both paths
     * call setMode exactly once, so the views are always refreshed.
     */
    protected void determineMode(GroupChatThreadData data) {
        for (GroupChatMemberData member : data.getMembers()) {
            if (member.getLogin().equals(VippieApplication.getSettings().getUserName()) && member.isAdmin()) {
                setMode(ADMIN_MODE);
                return;
            }
        }
        setMode(NORMAL_MODE);
    }

    /**
     * Every call redraws through updateView, even when the mode does not change.
     */
    protected void setMode(int mode) {
        this.mMode = mode;
        updateView();
    }

    /**
     * The count is turned into a string and substituted into the gc_settings_participants format;
     * a count of 5 puts "5" into that text.
     */
    protected void setParticipantsCount(int count) {
        String text = String.format(getContext().getString(R.string.gc_settings_participants), String.valueOf(count));
        mParticipants.setText(text);
    }

    /**
     * Replacing "T" changes a timestamp that joins date and time with a T into one joined by a
     * space before it is parsed as UTC. An empty or null timestamp, or a parse failure (which is
     * logged), leaves the date line as it was.
     */
    private void prepareAndSetDate(String date) {
        String formatedDate = "";
        if (!TextUtils.isEmpty(date)) {
            try {
                date = date.replace("T", " ");
                formatedDate = DateAndTimeFormater.formatDateAsDateAndTime(getContext(), DateAndTimeFormater.parseToDateFromUTC(date));
                setGroupDate(formatedDate);
            } catch (ParseException e) {
                Log.e("Error with preparing group chat date:" + e.getMessage());
            }
        }
    }

    /**
     * Formats in two steps: the date goes into gc_settings_date, then that result and mOwner go
     * into gc_created_by. When the compact header exists, the same text goes to both headers.
     */
    private void setGroupDate(String date) {
        String dateAndTimeFormated = String.format(getContext().getString(R.string.gc_settings_date), date);
        String fullDate = String.format(getContext().getString(R.string.gc_created_by), dateAndTimeFormated, mOwner);
        mGroupDate.setText(fullDate);
        if(toolbarHeaderView!=null){
            toolbarHeaderView.bindSubtitle(fullDate);
            collapsingHeaderView.bindSubtitle(fullDate);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mGroupChatInfoListener = (IGroupChatInfoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IGroupChatInfoListener");
        }
    }

    /**
     * The data is always stored, but views change only while the fragment is added. Mode comes
     * first so that setSubject picks the right hint, and the owner is set before the date because
     * the date line includes it. A LEFT or DELETED status then removes the participant controls;
     * other statuses, or null, leave them.
     */
    public void setData(GroupChatThreadData data) {
        groupChatData = data;
        if (isAdded()) {
            determineMode(data);
            mGroupChatMembersAdapter.setData(data);
            setSubject(data.getSubject());
            mOwner = data.getOwnerDisplayName();
            prepareAndSetDate(data.getTimeStamp());
            if (data.getStatus() != null) {
                switch (data.getStatus()) {
                    case LEFT:
                    case DELETED:
                        setupLeaveGroupOption();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Also writes the subject back into groupChatData. An empty or null subject clears the text
     * and sets a hint by mode: a prompt to set a subject for admins, a no-subject note for
     * everyone else.
     */
    public void setSubject(String subject) {
        groupChatData.setSubject(subject);
        if (TextUtils.isEmpty(subject)) {
            mSetSubject.setHint(isAdminMode() ? R.string.gc_settings_setup_subject : R.string.gc_settings_no_subject);
            mSetSubject.setText("");
            if(toolbarHeaderView!=null){
                collapsingHeaderView.bindTitle("");
                toolbarHeaderView.bindTittle("");
            }

        } else {
            mSetSubject.setText(subject);

            if(toolbarHeaderView!=null){
                collapsingHeaderView.bindTitle(subject);
                toolbarHeaderView.bindTittle(subject);
            }
        }
    }

    public void notifyDataSetChanged() {
        mGroupChatMembersAdapter.notifyDataSetChanged();
    }

    /**
     * Detaches the adapter listener so member taps and count changes stop reaching this fragment.
     */
    public void dispose() {
        mGroupChatMembersAdapter.setAdapterListener(null);
    }

    public boolean isAdmin() {
        return mMode == ADMIN_MODE;
    }

    /**
     * Loads the group photo path into the avatar with the group thumbnail options, and into the
     * compact header when it exists.
     */
    protected void displayAvatar() {
        AppImageLoader.getInstance().displayImage(groupChatData.getPhotoPath(),
                mAvatar, AppImageLoader.OPTIONS_GC_THUMB_PHOTO);
        if(toolbarHeaderView!=null){
            toolbarHeaderView.bindAvatar(groupChatData.getPhotoPath(),true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getName(Context context) {
        return "";
    }

    /**
     * Every result is passed on to the phone book handler. A result for REQUEST_CONTACT_ADD that returns OK
     * also registers a receiver, so the group is reloaded once contacts have synced.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPhoneBookActionsHandler != null) {
            // The receiver is registered at most once per pending sync, on the activity, for the
            // contacts sync action, and only after the add-contact request returns OK.
            if (requestCode == PhoneBookActionsHandler.REQUEST_CONTACT_ADD && resultCode == Activity.RESULT_OK && syncActionsReceiver == null) {
                syncActionsReceiver = getContactsSyncBroadcastReceiver();
                getActivity().registerReceiver(syncActionsReceiver, new IntentFilter("com.ccphone.pbx.CONTACTS_SYNC"));
            }
            // The handler receives every result, not only the add-contact one.
            mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * On an "ok" status, the group is fetched again from GroupEntityImpl by its id and passed
     * through setData, so the reloaded members are shown. The receiver then unregisters itself and
     * clears the field; any other status leaves it registered and waiting.
     */
    private BroadcastReceiver getContactsSyncBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String status = intent.getStringExtra("com.ccphone.pbx.CONTACTS_SYNC");
                if (status.equals("ok")) {
                    GroupChatThreadData data = GroupEntityImpl.getInstance().fetchGroup(getContext(), groupChatData.getGcId());
                    setData(data);
                    getActivity().unregisterReceiver(syncActionsReceiver);
                    syncActionsReceiver = null;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters a receiver that is still waiting for a sync.
        if (syncActionsReceiver != null) {
            getActivity().unregisterReceiver(syncActionsReceiver);
        }

    }

    /**
     * Builds the option list for one member once, at construction. Each item is a string resource
     * id that serves as both the row label and the action key in getUserOptionsListener.
     */
    private static class UserOptionsAdapter extends BaseAdapter {
        private List<Integer> mOptions = new ArrayList<>();
        private final GroupChatThreadData mGroupChatData;
        private GroupChatMemberData mMember;

        public UserOptionsAdapter(GroupChatThreadData groupChatData, boolean isAdminMode, GroupChatMemberData member) {
            mGroupChatData = groupChatData;
            mMember = member;
            // The full option set is built only when the member is not the current login and the
            // group status is JOINED.
            if (!mMember.getLogin().equals(GroupChatFragment.getVippieLogin()) && mGroupChatData.getStatus() == GroupChatMemberData.Status.JOINED) {
                // A cancel option is offered only when the member's connection status equals 100.
                if (mMember.getConnectionStatus() == 100) {
                    mOptions.add(R.string.gc_call_cancel);
                }
                if (member.getContact() == null) { //do not show if contact already exists
                    mOptions.add(R.string.gc_add_to_contacts);
                } else {
                    mOptions.add(R.string.gc_view_profile);
                }
                mOptions.add(R.string.gc_message);
                mOptions.add(R.string.gc_call);
                // Admins can toggle the member's admin flag, and can kick any member whose login
                // differs from the settings registration number. For example, an admin viewing a
                // non-admin member with a stored contact and a connection status other than 100
                // gets view profile, message, call, make admin and kick.
                if (isAdminMode) {
                    mOptions.add(member.isAdmin() ? R.string.gc_remove_admin : R.string.gc_make_admin);
                    if (!member.getLogin().equals(VippieApplication.getSettings().getRegistrationNumber())) {
                        mOptions.add(R.string.gc_kick);
                    }
                }
            } else {
                if (mMember.getLogin().equals(GroupChatFragment.getVippieLogin())) {
                    mOptions.add(R.string.gc_view_profile);
                } else {
                    if (member.getContact() == null) { //do not show if contact already exists
                        mOptions.add(R.string.gc_add_to_contacts);
                    } else {
                        mOptions.add(R.string.gc_view_profile);
                    }
                    mOptions.add(R.string.gc_message);
                    mOptions.add(R.string.gc_call);

                }

            }
        }

        @Override
        public int getCount() {
            return mOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return mOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler reads getItem instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.gc_member_options_list_row, null);
            }
            TextView rowContainer = ((TextView) convertView.findViewById(R.id.gc_member_option_item));
            int itemRes = (Integer) getItem(position);
            if (itemRes == R.string.gc_kick) {
                Log.d("GC OPTION set color red");
                rowContainer.setTextColor(parent.getContext().getResources().getColor(R.color.vippie_red));
            } else {
                rowContainer.setTextColor(parent.getContext().getResources().getColor(R.color.vippie_black));
            }

            if (mMember.getContact() != null) {
                rowContainer.setText(parent.getContext().getString(itemRes, mMember.getContact().getDisplayName()));
            } else {
                rowContainer.setText(parent.getContext().getString(itemRes, mMember.getDisplayName()));
            }

            return convertView;
        }
    }

}
