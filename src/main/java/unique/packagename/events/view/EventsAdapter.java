/*
 * Maps each cursor row to an EventEntry chosen by the integers in columns 6 and 7, then hands view
 * creation, binding, clicks and view-type lookup to that entry. Each entry's own cache is built
 * once in the constructor and passed to bind and click, while newView gets a single adapter-wide
 * cache. destroy() releases both kinds of cache.
 */
package unique.packagename.events.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.widget.CursorAdapter;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.cache.AdapterScopeCache;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;

/**
 * Cursor adapter without sections (call log, threads, gallery, search). Each row's entry comes
 * from cursor columns 6 and 7 through the type provider.
 */
public class EventsAdapter extends CursorAdapter {
	/**
	 * Holds only the entries whose initCache returned non-null, so bindView and onItemClick pass
	 * null to entries that have no cache.
	 */
	private Map<EventEntry, IEntryCache> mCacheForEntryMap = new HashMap<EventEntry, IEntryCache>();
	private IEntryCache mAdapterCache = new AdapterScopeCache();
	private IEntryTypeProvider mEntryProvider;
	private final EventsSearchQuery mSearchQuery;
	private LayoutInflater mLayoutInflater;

	public EventsAdapter(Context context, IEntryTypeProvider entryProvider) {
		this(context, entryProvider, null);
	}

	public EventsAdapter(Context context, IEntryTypeProvider entryProvider, EventsSearchQuery searchQuery) {
		// Starts with no cursor, so the adapter shows no rows until a cursor is swapped or changed
		// in, as with any CursorAdapter.
		super(context, null, 0);
		mEntryProvider = entryProvider;
		mSearchQuery = searchQuery;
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
		EventEntry entryByType = mEntryProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
		return entryByType.newView(mLayoutInflater, parent, cursor, mEntryProvider.getViewMode(), mAdapterCache);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		EventEntry entryByType = mEntryProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
		entryByType.bindView(view, context, cursor, mSearchQuery, mCacheForEntryMap.get(entryByType));
	}

	public void onItemClick(int position, View view, Activity activity) {
		// getItem moves the cursor to that position and returns it, so the columns read next
		// belong to the clicked row.
		final Cursor item = (Cursor) getItem(position);
		final EventEntry entry = mEntryProvider.getEntryByType(item.getInt(6), item.getInt(7));
		entry.onItemClick(view, activity, mCacheForEntryMap.get(entry));
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
		// The provider also gets the cursor, so the view type can depend on more than the two
		// columns. The result must stay in the range 0 to getViewTypeCount() minus one for view
		// recycling to work.
		return mEntryProvider.getIndexOfType(cursor.getInt(6), cursor.getInt(7), cursor);
	}

	@Override
	public int getViewTypeCount() {
		return mEntryProvider.getViewTypeCount();
	}

	/**
	 * Releases every per-entry cache and the shared adapter cache.
	 */
	public void destroy() {
		for (IEntryCache cache : mCacheForEntryMap.values()) {
			cache.destroy();
		}
		mAdapterCache.destroy();
	}
}
