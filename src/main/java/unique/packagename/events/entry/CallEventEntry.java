/*
 * Renders single call records as rows that show a direction icon, a zero-padded duration and a
 * date with time. Unlike the aggregate entry, bindView does not call the base bind. It builds the
 * event data itself from cursor columns 6 and 7 through the factory lookup, then fills the row
 * from that data. Row clicks do nothing.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

public class CallEventEntry extends EventEntry {

	private SimpleDateFormat dateFormater;

	public static class ViewHolder extends EventEntry.ViewHolder {

		public ViewHolder(IEntryCache insufficientImageLoader) {
			super(insufficientImageLoader);

		}

		public TextView duration;
		public ImageView direction;
		public TextView directionText;
		public TextView date_day;

	}


	@Override
	protected CallEventEntry.ViewHolder getViewHolderInstance(IEntryCache entryCache) {
		return new ViewHolder(entryCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache entryCache) {
		final View view = inflateWrappedView(inflater, parent, cursor, R.layout.contact_info_callslog_list_row, viewMode, entryCache);
		// The holder comes from the tag set during inflation; only the duration text and the
		// direction icon are looked up here.
		final CallEventEntry.ViewHolder holder = (ViewHolder) view.getTag();
		holder.duration = (TextView) view.findViewById(R.id.calllog_row_duration);
		holder.direction = (ImageView) view.findViewById(R.id.calllog_icon);
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery messagesSearchQuery, IEntryCache entryCache) {
		final CallEventEntry.ViewHolder holder = (ViewHolder) view.getTag();
		// Columns 6 and 7 are passed as the type pair that picks the factory, which then reads the
		// whole row into the data object. Every step below depends on this data.
		holder.data = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7)).newData(cursor);

		setDirection(holder);
		setDuration(holder);
		setDateAndTime(holder);
	}

	private void setDuration(ViewHolder holder) {

		// Splits the seconds into hours, minutes and seconds, each padded to two digits. For
		// example, 3725 s gives 1 h with 125 s left, which is 2 min and 5 s, shown as "01:02:05".
		// Hours of 100 or more print as three digits.
		int durationSeconds = ((CallEventData) holder.data).getCallDuration();

		int hours = durationSeconds / 3600;
		int leftover = durationSeconds % 3600;
		int minutes = leftover / 60;
		int seconds = leftover % 60;
		String hoursText = ((hours < 10 ? "0" : "") + hours);
		String minutesText = ((minutes < 10 ? "0" : "") + minutes);
		String secondsText = ((seconds < 10 ? "0" : "") + seconds);
		String duration = String.format("%s:%s:%s", hoursText, minutesText, secondsText);
		holder.duration.setText(duration);
	}

	private void setDirection(ViewHolder holder) {
		// The direction icon is optional in the layout, so a missing view is skipped rather than
		// set.
		if (holder.direction != null) {
			holder.direction.setImageResource(getIconForCallType(holder.data.getDirection()));
		}
	}

	private void setDateAndTime(ViewHolder holder) {
		// Uses the date view's own context for resource lookup while formatting the event
		// timestamp as a list-row date and time.
		holder.date.setText(DateAndTimeFormater.formatDateTimeAsListRow(holder.date.getContext(),
				new Date(holder.data.getTimestamp())));
	}
	
	private void setDateDay(ViewHolder holder) {
		holder.date_day.setText(DateAndTimeFormater.formatDateDayAsListRow(holder.date.getContext(),
				new Date(holder.data.getTimestampDate())));
	}

	@Override
	public void onItemClick(View view, Activity activity, Object itemMetaData) {
		
	}

	// type: 0 outgoing, 1 incoming, 2 missed, 3 failed
	private int getIconForCallType(int type) {
		// Maps 0 to 3 to the outgoing, incoming, missed and failed icons; any other direction
		// returns 0.
		int res = 0;
		switch (type) {
		case 0:
			res = R.drawable.callslog_outgoing;
			break;
		case 1:
			res = R.drawable.callslog_incoming;
			break;
		case 2:
			res = R.drawable.callslog_incoming_missed;
			break;
		case 3:
			res = R.drawable.callslog_outgoing_failed;
			break;
		}
		return res;
	}
}
