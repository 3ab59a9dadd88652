package unique.packagename.events.entry;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.entry.cache.IEntryCache;

/**
 * Group chat text bubble: a plain message row whose incoming bubbles also show the sender, and
 * for a sender who is no contact the name found by the user search after "~ ".
 */
public class GroupChatEventEntry extends MessageEventEntry {

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent,
			Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache cache) {
		View view = super.newView(inflater, parent, cursor, mode, cache);
		((ViewHolder) view.getTag()).additionalName = (TextView) view.findViewById(R.id.additional_name);
		return view;
	}
}
