/*
 * Shows one event as a thread-style list row, with its delivery details in a child fragment below
 * it. onCreateView chooses MESSAGE or GROUP_CHAT from the event's type, builds the adapter around
 * a MessagesProvider for that type and starts a loader whose id is the type's ordinal.
 * onCreateLoader turns the id back into the type and queries the single row with the event's _id,
 * and the finished cursor is handed to the adapter. onViewCreated places EventDetailsDataFragment
 * for MESSAGE or GcEventDetailsDataFragment for GROUP_CHAT into the data container.
 */
package unique.packagename.messages.info;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.view.EventsWithSectionAdapter;

public class EventDetailsFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String P_EXTRA_MESSAGE = "msg";

	private EventsWithSectionAdapter mListAdapter;
	private EventData mMessage;
	private EntryProvider.Type messageType;

	/**
	 * The framework recreates fragments through this empty constructor; the event itself comes
	 * back from the arguments set by newInstance.
	 */
	public EventDetailsFragment() {}

	public static EventDetailsFragment newInstance(EventData data)
	{
		EventDetailsFragment fragmentFirst = new EventDetailsFragment();
		Bundle args = new Bundle();
		args.putParcelable(P_EXTRA_MESSAGE, data);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.message_info_fragment, container, false);
		mMessage = getArguments().getParcelable(P_EXTRA_MESSAGE);

		// Type 3 selects MESSAGE, and every other type is treated as GROUP_CHAT.
		if (mMessage.getType()==3){
			messageType = EntryProvider.Type.MESSAGE;
		} else {
			messageType = EntryProvider.Type.GROUP_CHAT;
		}

		mListAdapter = new EventsWithSectionAdapter(getContext(), new MessagesProvider(messageType));
		setListAdapter(mListAdapter);

		// The loader id is the enum ordinal so that onCreateLoader can recover the type with
		// values()[id]; this relies on the order of the enum constants.
		getLoaderManager().initLoader(messageType.ordinal(), null, this);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// messageType was set in onCreateView, which runs before this method, so the child
		// fragment matches the list's type.
		if (messageType.equals(EntryProvider.Type.MESSAGE)) {
			getChildFragmentManager().beginTransaction()
					.replace(R.id.message_info_data_container, EventDetailsDataFragment.newInstance(mMessage)).commit();
		} else {
			getChildFragmentManager().beginTransaction()
				.replace(R.id.message_info_data_container, GcEventDetailsDataFragment.newInstance(mMessage)).commit();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Loader<Cursor> loader = null;
		// Only MESSAGE and GROUP_CHAT are started by this fragment; any other type would leave the
		// loader null.
		EntryProvider.Type eventsFilter = EntryProvider.Type.values()[id];
		long messageId = mMessage.getId();

		switch (eventsFilter)
		{
			case MESSAGE:
				// The query selects by events._id with the id bound as a string argument; the
				// group chat branch differs only in using the join URI and the joined projection.
				loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "events._id=? ", new String[]{String.valueOf(messageId)}, null);
				break;

			case GROUP_CHAT:
				loader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_JOIN_URI, EventsContract.DataColumns.JOINED_PROJECTION, "events._id=? ", new String[]{String.valueOf(messageId)}, null);
				break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// The adapter is handed each new cursor, and on reset it gets null so it lets go of a
		// cursor the loader is about to release.
		mListAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mListAdapter.changeCursor(null);
	}

	/**
	 * Limits the adapter's entry types to the one filter type and lays rows out in in-thread mode.
	 */
	private static class MessagesProvider implements IEntryTypeProvider
	{
		private EntryProvider.Type filterType;

		MessagesProvider(EntryProvider.Type filterType)
		{
			this.filterType = filterType;
		}

		@Override
		public Collection<EventEntry> getEventTypeMap()
		{
			return EntryProvider.getEventMap(filterType);
		}

		@Override
		public int getViewTypeCount()
		{
			// Two view types per entry, matching getIndexOfType, which doubles the entry index and
			// adds a cursor column.
			return EntryProvider.getEventMap(filterType).size() * 2;
		}

		@Override
		public ViewMode getViewMode()
		{
			return ViewMode.IN_THREAD;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subType)
		{
			return EntryProvider.getEntryByType(type, subType);
		}

		@Override
		public int getIndexOfType(Integer type, Integer subType, Cursor cursor)
		{
			// The result is the entry index times two plus the value in cursor column 12; with
			// entry index 3 and a column value of 1 this gives view type 7. Column values of 0 or
			// 1 keep it below getViewTypeCount.
			return EntryProvider.getIndexOfType(type, subType, filterType) * 2 + cursor.getInt(12);
		}
	}
}
