/*
 * Base RecyclerView adapter for group-chat member lists. setData takes the member collection and
 * owner login from thread data, then asks the subclass to rebuild its rows through refreshMembers.
 * Static helpers load the avatar of the current user, or of a member, through the shared image
 * loader.
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.Collection;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.util.imageloader.AppImageLoader;

public abstract class BaseGCMenuListAdapter extends RecyclerView.Adapter {

	protected LayoutInflater mInflater;
	private Collection<GroupChatMemberData> mMembers;

	protected String mOwnerLogin;

	protected Activity mContext;

	public BaseGCMenuListAdapter(final Activity context) {
		mContext = context;
		mMembers = new ArrayList<GroupChatMemberData>();
		mInflater = mContext.getLayoutInflater();
	}

	/**
	 * The id is the row position itself, so an id follows the position, not the member, when the
	 * list is reordered.
	 */
	public long getItemId(final int position) {
		return position;
	}

	protected Collection<GroupChatMemberData> getItems() {
		return mMembers;
	}

	protected abstract void refreshMembers();

    public void setData(GroupChatThreadData data) {
		// Both fields are assigned before refreshMembers runs, because the subclass reads the
		// members through getItems.
		mMembers = data.getMembers();
		mOwnerLogin = data.getOwnerLogin();
		refreshMembers();
    }

	static void setMyOwnAvatarImage(ImageView imageView) {
		String myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();
		AppImageLoader.getInstance().displayPhoto(myAvatarUri, imageView, "ME");
	}

	static void setAvatar(final Contact currentContact, GroupChatMemberData currentGroupData, ImageView avatarImage) {
		// With no bound contact, no photo URI is passed and the member's own display name is used
		// as the label.
		if (currentContact != null) {
			AppImageLoader.getInstance().displayPhoto(
					currentContact.getThumbnailUri(),
					avatarImage,
					currentContact.getDisplayName());
		} else {
			AppImageLoader.getInstance().displayPhoto(
					null,
					avatarImage,
					currentGroupData.getDisplayName());
		}
	}

}
