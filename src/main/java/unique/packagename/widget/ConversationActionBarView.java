package unique.packagename.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.jalvatra.contacts.Contact;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Chat toolbar header: the other side's avatar and name, and below it the presence text, or
 * "typing" while they type.
 */
public class ConversationActionBarView extends ActionBarView {

	private String mPresenceText;
	private boolean mTyping;

	public ConversationActionBarView(Context context) {
		super(context);
		hideBackBtn();
	}

	public ConversationActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		hideBackBtn();
	}

	/**
	 * Shows the contact, or the given display name where there is no contact.
	 */
	public void loadContact(Contact contact, String displayName) {
		String name = contact != null ? contact.getDisplayName() : displayName;
		bindTittle(name);
		AppImageLoader.getInstance().displayPhoto(contact != null ? contact.getThumbnailUri() : null, mAvatar, name);
	}

	public void startTyping() {
		mTyping = true;
		bindSubtitle(Html.fromHtml(getContext().getString(R.string.message_typing)));
	}

	public void stopTyping() {
		mTyping = false;
		bindSubtitle(mPresenceText);
	}

	public void setPresenceText(String text) {
		mPresenceText = text;
		if (!mTyping) {
			bindSubtitle(text);
		}
	}
}
