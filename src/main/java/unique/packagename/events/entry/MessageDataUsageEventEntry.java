/*
 * Shows one row of a data-usage list, filling a single text view with either a message count or a
 * human-readable byte size read from the cursor. The mode is fixed when the entry is constructed;
 * newView looks up the text view once, and bindView picks which figure to write for each row.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.StorageUtils;

public class MessageDataUsageEventEntry extends EventEntry {

	public static final int MODE_MESSAGES_COUNT = 0;
	public static final int MODE_MESSAGES_SIZE = 1;
	
	/**
	 * Any value other than MODE_MESSAGES_COUNT, not only MODE_MESSAGES_SIZE, makes bindView show
	 * the size.
	 */
	private int mMode = MODE_MESSAGES_COUNT;
	
	
	public MessageDataUsageEventEntry(int mode) {
		mMode = mode;
	}
	
	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}
	
	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent,
			Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache cache) {

		View view = inflateWrappedView(inflater, parent, cursor,R.layout.data_usage_list_row, mode, cache);
		// The tag must be this class's ViewHolder, the type getViewHolderInstance returns, or this
		// cast fails.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.dataUsage = (TextView) view.findViewById(R.id.data_usage_value);
		return view;
	}
	
	@Override
	public void bindView(View view, final Context ctx, Cursor cursor,EventsSearchQuery searchQuery, IEntryCache cache) {
		super.bindView(view, ctx, cursor, searchQuery, cache);
		final ViewHolder holder = (ViewHolder) view.getTag();
		if (mMode == MODE_MESSAGES_COUNT) {
			setCount(holder, cursor);
		} else {
			setSize(holder, cursor);
		}
	}

	private void setCount(ViewHolder holder, Cursor cursor) {
		int idx = cursor.getColumnIndex("count");
		// When the cursor has no count column, the text view is left as it was.
		if(idx >= 0) {
			int count = cursor.getInt(idx);
			holder.dataUsage.setText(String.valueOf(count));
		}
	}
	
	private void setSize(ViewHolder holder, Cursor cursor) {
		// The size is read from the fixed column position 25 rather than by name, so the query's
		// column order must keep it there.
		long size = cursor.getLong(25);
		String text = StorageUtils.humanReadableByteCount(size, true);
		holder.dataUsage.setText(text);						
	}
	
	public static class ViewHolder extends EventEntry.ViewHolder {
		public TextView dataUsage;
		public ViewHolder(IEntryCache cache) {
			super(cache);
		}
	}

}
