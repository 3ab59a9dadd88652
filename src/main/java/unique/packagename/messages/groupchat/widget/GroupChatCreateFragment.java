/*
 * Shows the group-chat info screen in a form for creating a new group. It turns on a create button
 * that hands the current groupChatData to the hosting activity, if that activity implements
 * OnGroupChatCreateListener. It hides the leave button, the group date and the add-member icon,
 * and always forces mode 1. Members are shown with a create-mode adapter whose count changes
 * update the participant count. Thread data comes in as the "gcdata" parcelable argument.
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.GroupChatInfoFragment;

public class GroupChatCreateFragment extends GroupChatInfoFragment implements IVippieFragment {

	public static GroupChatCreateFragment newInstance(GroupChatThreadData data) {
		GroupChatCreateFragment fragment = new GroupChatCreateFragment();

		Bundle args = new Bundle();
		// Putting the data in the fragment arguments lets the system restore it when the fragment
		// is recreated.
		args.putParcelable("gcdata", data);
		fragment.setArguments(args);

		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The views changed below are looked up in, or held for, the layout the superclass builds,
		// so this call must come first.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		View buttonCreateGroup = rootView.findViewById(R.id.gc_action_btn_create_group);
		buttonCreateGroup.setVisibility(View.VISIBLE);
		buttonCreateGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the host activity does not implement the listener, pressing the button does
				// nothing.
				if (getActivity() instanceof OnGroupChatCreateListener) {
					((OnGroupChatCreateListener) getActivity()).onGroupChatCreateChosen(groupChatData);
				}
			}
		});
		mLeaveButton.setVisibility(View.GONE);
		mGroupDate.setVisibility(View.INVISIBLE);
		return rootView;
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.gc_create_title);
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.group_chat_drawer_for_create_group;
	}

	@Override
	protected void determineMode(GroupChatThreadData data) {
		// The thread data is ignored; mode 1 is set no matter what data arrives.
		setMode(1);
	}

	@Override
	protected void updateAddMember() {
		mAddMemberIcon.setVisibility(View.INVISIBLE);
	}


	@Override
	protected void setUpAdapter() {
		// The cast assumes the fragment is attached to an Activity context.
		Activity context = (Activity) getContext();
		mGroupChatMembersAdapter = new GroupChatMembersAdapter(context, GroupChatMembersAdapter.TypeMode.CREATE_MODE);
		mGroupChatMembersAdapter.setAdapterListener(getAdapterListener());
		mListView.setAdapter(mGroupChatMembersAdapter);
	}

	@Override
	protected GroupChatMembersAdapter.IAdapterListener getAdapterListener() {
		// Count changes update the participant count; clicks on a member are ignored on this
		// screen.
		return new GroupChatMembersAdapter.IAdapterListener() {
			@Override
			public void onUserCountChanged(final int count) {
				setParticipantsCount(count);
			}

			@Override
			public void onUserClick(GroupChatMemberData user) {

			}
		};
	}

	protected void setupToolbarAndAppBarLayout(View rootView) {
		// do nothing here
	}

	/**
	 * The host activity implements this to receive the group data when the create button is
	 * pressed.
	 */
	public interface OnGroupChatCreateListener {

		void onGroupChatCreateChosen(GroupChatThreadData data);

	}
}
