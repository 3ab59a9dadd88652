/*
 * Extends the data-usage row for group chats: it shows a group photo stored locally as the avatar
 * and uses the thread name as the title.
 */
package unique.packagename.events.entry;

import android.text.TextUtils;

import java.io.File;

import unique.packagename.R;
import unique.packagename.util.StorageUtils;

public class GroupChatDataUsageEventEntry extends MessageDataUsageEventEntry {

	public GroupChatDataUsageEventEntry(int flags) {
		super(flags);
	}

	@Override
	protected void setContactDetailsView(
			final EventEntry.ViewHolder dialsViewHolder) {
		super.setContactDetailsView(dialsViewHolder);

		// The photo path is the avatars folder, then the event's number, then ".jpg". If that file
		// is missing, a null photo is passed along with the display name.
		String photePathFile = StorageUtils.getFolder("avatars/")
				+ dialsViewHolder.data.getNumber() + ".jpg";

		String displayName = dialsViewHolder.data.getThread().getName();

		if (new File(photePathFile).exists()) {
			dialsViewHolder.imageLoader.displayPhoto("file:/" + photePathFile,
					dialsViewHolder.avatar, displayName, true);
		} else {
			dialsViewHolder.imageLoader.displayPhoto(null,
					dialsViewHolder.avatar, displayName, true);
		}

		// An empty or null thread name falls back to the generic group-chat label.
		if (dialsViewHolder.name != null) {
			if(TextUtils.isEmpty(displayName)) {
				dialsViewHolder.name.setText(R.string.msg_threads_group_chat);
			} else {
				dialsViewHolder.name.setText(displayName);
			}
		}

	}
}
