/*
 * Shows a group-chat system notice as a single line of text built by GroupChatUtils from the event
 * data and the display name, and shows a state indicator only for failed events.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.widget.SendingProgressImageView;

public class GroupChatNotificationEventEntry extends EventEntry {

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache entryCache) {
		return new ViewHolder(entryCache);
	}
	
	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent,
			Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
		// Always inflates in COMMON mode whatever mode is requested; the notice text view is
		// stored in the inherited name field.
		View view = inflateWrappedView(inflater, parent, cursor,
				R.layout.groupchat_message_notification_row, IEntryTypeProvider.ViewMode.COMMON, entryCache);
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.name = (TextView) view.findViewById(R.id.nofification_text);
		return view;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor,
			EventsSearchQuery searchQuery, IEntryCache entryCache) {
		super.bindView(view, context, cursor, searchQuery, entryCache);
		final ViewHolder holder = (ViewHolder) view.getTag();
		// If the layout has no notice text view, the row is left without text and nothing fails.
		if (holder.name != null) {
			holder.name.setText(
					GroupChatUtils.getNotificationDescription(context, holder.data, getDisplayName(holder)));
		}
	}
	
	/**
	 * The empty body means a loaded contact triggers no base-class handling for this row.
	 */
	@Override
	protected void onContactLoaded(EventEntry.ViewHolder holder) {
	}
	
	/**
	 * A null indicator is ignored. An errored event makes it visible with its state and error, and
	 * any other event hides it.
	 */
	@Override
	protected void setState(SendingProgressImageView state,
			EventData eventData) {
		if (state != null) {
			if (eventData.isError()) {
				state.setVisibility(View.VISIBLE);
				state.readyView(eventData.getState(), eventData.getError(), true);
			} else {
				state.setVisibility(View.GONE);
			}
		}
	}
	
}
