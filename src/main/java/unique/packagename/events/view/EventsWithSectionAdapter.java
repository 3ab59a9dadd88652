/*
 * Feeds a sectioned list of events from a cursor and delegates each row to the EventEntry that the
 * provider picks from two cursor columns. Entries handle their own view creation, binding and
 * click handling. Each entry may contribute a per-entry cache, which is kept in a map and handed
 * to that entry on bind, click and progress updates, while one adapter-wide cache is passed to
 * every newView. Section headers show the section value as a formatted date, and destroy releases
 * every cache.
 */
package unique.packagename.events.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.cache.AdapterScopeCache;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.entry.cache.IProgressEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.SectionCursorAdapter;

public class EventsWithSectionAdapter extends SectionCursorAdapter {
	private Map<EventEntry, IEntryCache> mCacheForEntryMap = new HashMap<EventEntry, IEntryCache>();
	private IEntryCache mAdapterCache = new AdapterScopeCache();
	private IEntryTypeProvider mEntryProvider;
	private final EventsSearchQuery mSearchQuery;
	private LayoutInflater mLayoutInflater;

	/**
	 * Uses the default locale, so month names follow the device language.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");

	private EventEntry.OnClickReplayListener onClickReplayListener;

	public EventsWithSectionAdapter(Context context, IEntryTypeProvider entryProvider) {
		this(context, entryProvider, null);
	}

	public EventsWithSectionAdapter(Context context, IEntryTypeProvider entryProvider, EventsSearchQuery searchQuery) {
		super(context, null, R.layout.header_section_row, 9);
		mEntryProvider = entryProvider;
		mSearchQuery = searchQuery;
		// Only entries whose initCache returns non-null get a map slot; for the rest, bindView and
		// onItemSelected pass null.
		for (EventEntry entry : mEntryProvider.getEventTypeMap()) {
			IEntryCache cache = entry.initCache();
			if (cache != null) {
				mCacheForEntryMap.put(entry, cache);
			}
		}
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The same two columns are read in newView, bindView, onItemSelected and getItemViewType,
		// so together they must identify one entry consistently.
		EventEntry entryByType = mEntryProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
		entryByType.setOnClickReplayListener(onClickReplayListener);
		return entryByType.newView(mLayoutInflater, parent, cursor, mEntryProvider.getViewMode(), mAdapterCache);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		EventEntry entryByType = mEntryProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
		entryByType.bindView(view, context, cursor, mSearchQuery, mCacheForEntryMap.get(entryByType));
	}

	public void onItemSelected(int position, View view, Activity activity) {
		final Cursor item = (Cursor) getItem(position);
		final EventEntry entry = mEntryProvider.getEntryByType(
				item.getInt(6),
				item.getInt(7)
		);
		entry.onItemClick(view, activity, mCacheForEntryMap.get(entry));
	}

	private int getItemViewType(Cursor cursor) {
		return mEntryProvider.getIndexOfType(cursor.getInt(6), cursor.getInt(7), cursor);
	}

	@Override
	public String getGroupCustomFormat(Object cursorSectionValue) {
		if (cursorSectionValue != null) {
			// The section value must be a String of epoch milliseconds; a non-numeric string
			// throws NumberFormatException, and a null value yields no header text.
			long timestamp = Long.parseLong((String) cursorSectionValue);
			return dateFormatter.format(timestamp);
		} else {
			return null;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is kept for rows the parent class reports as 0, and entry types are shifted up by
		// one, so provider index 2 becomes type 3; getViewTypeCount adds the matching extra slot.
		return super.getItemViewType(position) == 0 ? 0 : getItemViewType((Cursor) getItem(position)) + 1;
	}

	@Override
	public int getViewTypeCount() {
		return mEntryProvider.getViewTypeCount() + 1;
	}

	public void destroy() {
		for (IEntryCache cache : mCacheForEntryMap.values()) {
			cache.destroy();
		}
		mAdapterCache.destroy();
	}

	public void setOnClickReplayListener(EventEntry.OnClickReplayListener onClickReplayListener) {
		this.onClickReplayListener = onClickReplayListener;
	}

	/**
	 * Returns true only when the progress's entry has a cache that implements IProgressEntryCache;
	 * that cache is updated, but no row is redrawn here.
	 */
	public boolean onProgressChanged(Progress progress) {
		boolean updated = false;
		EventEntry entry = mEntryProvider.getEntryByType(progress.getEventType(), progress.getEventSubType());
		IEntryCache cache = mCacheForEntryMap.get(entry);
		if (cache instanceof IProgressEntryCache) {
			((IProgressEntryCache) cache).setProgress(progress);
			updated = true;
		}
		return updated;
	}

}
