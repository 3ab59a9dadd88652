package unique.packagename.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import unique.packagename.R;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Conference call toolbar header: the group's avatar and subject, and below it the participants
 * count, or who is speaking now.
 */
public class GroupChatActionBarView extends ActionBarView {

	public GroupChatActionBarView(Context context) {
		super(context);
		hideBackBtn();
	}

	public GroupChatActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		hideBackBtn();
	}

	/**
	 * Shows the group: its subject (the id where it has none), avatar and participants count.
	 */
	public void refresh(String gcId, GroupChatThreadData data) {
		String title = TextUtils.isEmpty(data.getSubject()) ? gcId : data.getSubject();
		bindTittle(title);
		AppImageLoader.getInstance().displayPhoto(data.getPhotoPath(), mAvatar, title, true);
		currentlySpeakingOff(data);
	}

	public void currentlySpeakingOn(GroupChatThreadData data, String login, String displayName) {
		mSubtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calling_toggle_speaker_active, 0, 0, 0);
		bindSubtitle(TextUtils.isEmpty(displayName) ? login : displayName);
	}

	public void currentlySpeakingOff(GroupChatThreadData data) {
		mSubtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		bindSubtitle(String.format(getContext().getString(R.string.gc_settings_participants),
				String.valueOf(data.getMembers().size())));
	}
}
