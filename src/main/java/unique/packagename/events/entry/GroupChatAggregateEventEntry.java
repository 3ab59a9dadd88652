package unique.packagename.events.entry;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.io.File;
import java.util.HashMap;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.dialog.GroupChatBadgeFragmentActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.messages.groupchat.GroupVideoSeenHashSet;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;
import unique.packagename.util.StorageUtils;

/**
 * Thread-list row for a group chat. It shows the unread count, archived badge, group avatar and a
 * one-line preview: a notification, a typing indicator or the last message.
 */
public class GroupChatAggregateEventEntry extends EventEntry {

	private EmotIconsImageGetter mEmotIconsImageGetter;

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache entryCache) {
		return new ViewHolder(entryCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
			IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
		
		// Replaced on every newView. setFormattedAndDecoraredText uses whichever getter was
		// created last.
		mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
		View view = inflateWrappedView(inflater, parent, cursor,
				R.layout.messages_threads_list_row, mode, entryCache);
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.body = (TextView) view.findViewById(R.id.body);
		viewHolder.newCount = (TextView) view.findViewById(R.id.messages_threads_list_number);
		viewHolder.paySign = (ImageView) view.findViewById(R.id.messages_threads_list_row_external);
		viewHolder.isArchived = (TextView) view.findViewById(R.id.messages_thread_archived);
		return view;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery searchQuery,
			IEntryCache entryCache) {
		super.bindView(view, context, cursor, searchQuery, entryCache);
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Layouts without the counter view skip unread handling, and the date colour is left as it
		// was.
		if (holder.newCount != null) {
			int countMessagesNotRead = holder.data.getNewInt();
			if (countMessagesNotRead > 0) {
				holder.newCount.setVisibility(View.VISIBLE);
				holder.newCount.setText(Integer.toString(countMessagesNotRead));
				holder.date.setTextColor(context.getResources().getColor(R.color.vippie_violet));
			} else {
				holder.newCount.setVisibility(View.GONE);
				holder.date.setTextColor(context.getResources().getColor(R.color.vippie_dark_gray));
			}
		}
		if (holder.paySign != null) {
			holder.paySign.setVisibility(View.GONE);
		}
		// An unnamed group gets the generic group-chat label.
		if (holder.name != null && TextUtils.isEmpty(holder.data.getThread().getName())) {
				holder.name.setText(R.string.msg_threads_group_chat);
		}
		// Archived threads show the badge in place of the state indicator.
		if (holder.data.getThread().isArchived()) {
			holder.isArchived.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.GONE);
		}
		// holder.data is read at click time, so a recycled row opens the badge for the event it
		// shows at that moment.
		holder.avatar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent i = GroupChatBadgeFragmentActivity.newInstance(context, holder.data.getNumber());
				context.startActivity(i);			
			}
		});
		setBody(holder, context);
	}
	
	@Override
	protected void setContactDetailsView(final EventEntry.ViewHolder dialsViewHolder) {
		super.setContactDetailsView(dialsViewHolder);

		// The group avatar is a local file named after the group number. Without that file, the
		// loader gets null and draws from the display name.
		String photePathFile = StorageUtils.getFolder("avatars/")
				+ dialsViewHolder.data.getNumber() + ".jpg";

		String displayName = dialsViewHolder.data.getThread().getName();

		if (new File(photePathFile).exists()) {
			dialsViewHolder.imageLoader.displayPhoto(photePathFile,
					dialsViewHolder.avatar, displayName);
		} else {
			dialsViewHolder.imageLoader.displayPhoto(null,
					dialsViewHolder.avatar, displayName, true);
		}

		// Layouts without a video indicator skip this step.
		if (((ViewHolder) dialsViewHolder).contactVideoIndicator != null) {
			setupGroupVideoIndicator((ViewHolder) dialsViewHolder);
		}

	}
	
	private void setupGroupVideoIndicator(final ViewHolder dialsViewHolder) {

		ThreadData threadData = dialsViewHolder.data.getThread();

		if (threadData != null) {
			// A non-empty th_data6 marks a group video. The indicator shows and blinks until that
			// URL is in the seen set.
			if (!TextUtils.isEmpty(threadData
					.getData("th_data6"))) {
				dialsViewHolder.contactVideoIndicator.setVisibility(View.VISIBLE);
				setVideoAvatarBlinkingPlay(dialsViewHolder.contactVideoIndicator.getContext(), dialsViewHolder);
			} else {
				dialsViewHolder.contactVideoIndicator.setVisibility(View.GONE);
				dialsViewHolder.contactVideoIndicator.clearAnimation();
			}
	
		} else {
			dialsViewHolder.contactVideoIndicator.setVisibility(View.GONE);
			dialsViewHolder.contactVideoIndicator.clearAnimation();
	
		}

	}

	private void setVideoAvatarBlinkingPlay(final Context context,
			final ViewHolder holder) {

		String videoUrl = holder.data.getThread().getData("th_data6");
		GroupVideoSeenHashSet hashSet = GroupVideoSeenHashSet.getInstance();
		// Each bind starts a fresh animation while the video is unseen. Once it is seen, any
		// running animation is cancelled.
		if (!hashSet.isVideoSeen(videoUrl)) {
			holder.contactVideoIndicator.clearAnimation();
			holder.animationVideoIndicator = AnimationUtils.loadAnimation(
					context, R.anim.profile_video_play);
			holder.contactVideoIndicator
					.startAnimation(holder.animationVideoIndicator);
		} else if (holder.animationVideoIndicator != null) {
			holder.animationVideoIndicator.cancel();
			holder.contactVideoIndicator.clearAnimation();
		}

	}
	
	/**
	 * Swaps the raw gcFrom value already in the body for the loaded contact's display name.
	 * Nothing changes if the body does not contain it.
	 */
	@Override
	protected void onContactLoaded(EventEntry.ViewHolder holder) {
		ViewHolder vh = (ViewHolder) holder;
		String body = vh.body.getText().toString();
		if (!TextUtils.isEmpty(vh.data.getGcFrom())) {
			if (body.contains(vh.data.getGcFrom())) {
				vh.body.setText(body.replace(vh.data.getGcFrom(),  getDisplayName(holder)));
			}
		}
	}

	private void setBody(ViewHolder holder, Context context) {
		// A subtype that maps to a group-chat notification takes priority over typing state and
		// message content.
		EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType.fromSubtype(holder.data.getSubtype());
		if (subtype != null) {
			holder.body.setText(
					GroupChatUtils.getNotificationDescription(context,
							holder.data,
							getDisplayName(holder)));
		} else {
			final HashMap<String, String> typingUsers = VippieApplication.getSipManager().getMassagesManager().getTypingUsers();
			// The typing map is keyed by thread number, and its value is the typing user's number.
			// When no contact matches, that raw value is shown.
			if (typingUsers.containsKey(holder.data.getThread().getNumber())) {
				Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(
						typingUsers.get(holder.data.getThread().getNumber()), true);
				if (contact != null) {
					holder.body.setText(Html.fromHtml(context.getString(R.string.gc_typing, contact.getDisplayName())));
				} else {
					holder.body.setText(Html.fromHtml(context.getString(R.string.gc_typing, typingUsers.get(holder.data.getThread().getNumber()))));
				}
				holder.body.setTextColor(context.getResources().getColor(R.color.vippie_violet));
			} else {
				holder.body.setTextColor(context.getResources().getColor(R.color.vippie_dark_gray));
				// These subtypes take an EmojiMap label. 3 and 4 append the duration from data4, 5
				// appends data2 and 6 appends data5. Any other subtype, 7 included, renders the
				// message body.
				switch (holder.data.getSubtype()) {
				case 1:
					holder.body.setText(EmojiMap.getContent(context, 1));
					break;
					
				case 2:
					holder.body.setText(EmojiMap.getContent(context, 2));
					break;
					
				case 3:
					holder.body.setText(EmojiMap.getContent(context, 3) + " " + 
				DateAndTimeFormater.getDuration(holder.data.getData("data4")));
					break;
					
				case 4:
					holder.body.setText(EmojiMap.getContent(context, 4) + " " + 
							DateAndTimeFormater.getDuration(holder.data.getData("data4")));
					break;
					
				case 5:
					holder.body.setText(EmojiMap.getContent(context, 5) + " " + holder.data.getData("data2"));
					break;
					
				case 6:
					holder.body.setText(EmojiMap.getContent(context, 6) + " " + holder.data.getData("data5"));
					break;
					
				case 8:
					holder.body.setText(EmojiMap.getContent(context, 8));
					break;
					
				default:
					setFormattedAndDecoraredText(holder);
				}
			}
		}
	}
	
	private void setFormattedAndDecoraredText(ViewHolder holder) {
		// Emoticons in the HTML resolve through the getter built in newView.
		Spanned spanned = Html.fromHtml(MessageHtmlFormater.formatAsHtml(holder.data.getMessageBody()), mEmotIconsImageGetter, null);
		highlightText(holder.body, StringDecorator.getDecoratedString(spanned), holder.searchQuery);
	}
	
	public static class ViewHolder extends EventEntry.ViewHolder {
		public TextView body;
		public TextView newCount;
		public ImageView paySign;
		public TextView isArchived;
		public ImageView contactVideoIndicator;
		public Animation animationVideoIndicator;

		public ViewHolder(IEntryCache entryCache) {
			super(entryCache);
		}
	}

}
