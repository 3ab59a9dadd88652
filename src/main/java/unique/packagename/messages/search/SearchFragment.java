/*
 * Shows search results for one text query in four sections: message threads matched by name,
 * unstarred messages, starred messages and contacts. Each section is a child adapter inside a
 * SectionMultiAdapter, keyed by a TYPE_ constant that is also its loader id, so a finished
 * loader's cursor goes straight to the matching section. A fifth loader, id 10, gives the contacts
 * adapter a separate buddy-map cursor. updateQueries pushes new text into both query objects and
 * restarts the four section loaders. A click opens a chat, a group chat or a chat for the picked
 * contact.
 */
package unique.packagename.messages.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorAdapter;
import unique.packagename.contacts.view.ContactsSearchQuery;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatAggregateEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class SearchFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = "SearchFragment";

	/**
	 * These values serve as section keys in SectionMultiAdapter and as loader ids. The adapter
	 * also treats each key as a group position, so the values must run 0 to n-1 with no gaps.
	 */
	public static final int TYPE_MESSAGE_THREADS = 0;
	public static final int TYPE_CONTACTS = 1;
	public static final int TYPE_STARRED_MESSAGES = 2;
	public static final int TYPE_MESSAGES = 3;

	private ContactsSearchQuery mContactsQuery;
	private EventsSearchQuery mEventsQuery;
	private SectionMultiAdapter mAdapter;
	private ExpandableListView mListView;

	@Override
	public String getName(Context context)
	{
		return null;
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.search_fragment, container, false);
		mListView = (ExpandableListView) view.findViewById(R.id.search_results_list);
		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		mContactsQuery = new ContactsSearchQuery(getActivity());
		mContactsQuery.setType(ContactsFilter.ALL);

		// The same events query object is handed to all three events adapters, so one text change
		// reaches every messages section.
		mEventsQuery = new EventsSearchQuery(R.style.searchTextHiglight, null);

		EntryTypeProvider eventsTypeProvider = new EntryTypeProvider();
		mAdapter = new SectionMultiAdapter();
		mAdapter.addAdapter(new HeaderData(TYPE_MESSAGE_THREADS, R.string.search_message_header_thread_messages), new EventsAdapter(getActivity(),
				eventsTypeProvider, mEventsQuery));
		mAdapter.addAdapter(new HeaderData(TYPE_MESSAGES, R.string.search_message_header_messages), new EventsAdapter(getActivity(),
				eventsTypeProvider, mEventsQuery));
		mAdapter.addAdapter(new HeaderData(TYPE_STARRED_MESSAGES, R.string.search_message_header_starred_messages), new EventsAdapter(getActivity(),
				eventsTypeProvider, mEventsQuery));
		// The event entry keys are 3 and 4, so the contacts section gets the fixed child view type
		// 5, one past the largest, which keeps it apart from the event types.
		Set<Integer> viewTypes = eventsTypeProvider.getEventTypeKeySet();
		mAdapter.addAdapter(new HeaderData(TYPE_CONTACTS, R.string.search_message_header_contact),
				new ContactsCursorAdapter(getActivity(), mContactsQuery, ContactPickMode.PICK_CONTACT_ID, R.layout.contacts_search_list_row),
				Collections.max(viewTypes) + 1);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
		mListView.setOnChildClickListener(getOnChildClickListener());

		getLoaderManager().initLoader(10, null, this);
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().initLoader(1, null, this);
		getLoaderManager().initLoader(2, null, this);
		getLoaderManager().initLoader(3, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
	{
		Loader<Cursor> loader = null;
		// Wraps the text for a SQL LIKE substring match; for example "ann" becomes "%ann%", bound
		// as the single argument in each events query below.
		String query = "%" + mEventsQuery.getTextSearchQuery() + "%";

		switch (id)
		{
			// Type values 3 and 4 are the keys EntryTypeProvider registers, and archived threads
			// are excluded. Thread search matches th_name; the two message searches match data1
			// and are split by the star flag.
			case TYPE_MESSAGE_THREADS:
				loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, EventsContract.DataColumns.JOINED_PROJECTION,
						"type in (3,4) AND th_archive is not 1 AND th_name like ?", new String[]
				{
						query
				}, "timestamp DESC");
				break;
			case TYPE_CONTACTS:
				loader = mContactsQuery.getCursorLoader(getActivity());
				break;
			case TYPE_STARRED_MESSAGES:
				loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_JOIN_URI, EventsContract.DataColumns.JOINED_PROJECTION,
						"type in (3,4) AND th_archive is not 1 AND data1 like ? AND star = 1", new String[]
						{
								query
						}, "timestamp DESC");
				break;
			case TYPE_MESSAGES:
				loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_JOIN_URI, EventsContract.DataColumns.JOINED_PROJECTION,
						"type in (3,4) AND th_archive is not 1 AND data1 like ? AND star = 0 AND th_archive is not 1", new String[]
						{
								query
						}, "timestamp DESC");
				break;
			// Id 10 is none of the TYPE_ constants, so onLoadFinished sends its cursor to the
			// contacts adapter instead of to a section. Any other id leaves the loader null.
			case 10:
				loader = mContactsQuery.getBuddyMapCursorLoader(getActivity());
				break;
		}

		return loader;

	}

	/**
	 * Call only after onViewCreated, because both query objects are created there. Loader 10 is
	 * not restarted, so the buddy map stays as first loaded.
	 */
	public void updateQueries(final String textQuery)
	{
		mContactsQuery.setTextQuery(textQuery);
		mEventsQuery.setTextSearchQuery(textQuery);
		getLoaderManager().restartLoader(TYPE_MESSAGE_THREADS, null, this);
		getLoaderManager().restartLoader(TYPE_CONTACTS, null, this);
		getLoaderManager().restartLoader(TYPE_STARRED_MESSAGES, null, this);
		getLoaderManager().restartLoader(TYPE_MESSAGES, null, this);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor)
	{
		if (loader.getId() == 10)
		{
			((ContactsCursorAdapter) mAdapter.getAdapter(TYPE_CONTACTS)).swapBuddyMapCursor(cursor);
		}
		else
		{
			// Loader ids 0 to 3 equal the section keys. changeCursor ignores a section whose
			// adapter is not a CursorAdapter.
			mAdapter.changeCursor(loader.getId(), cursor);
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader)
	{
		if (loader.getId() == 10)
		{
			((ContactsCursorAdapter) mAdapter.getAdapter(TYPE_CONTACTS)).swapBuddyMapCursor(null);
		}
		else
		{
			// Each section's cursor is replaced with null once its loader is reset.
			mAdapter.changeCursor(loader.getId(), null);
		}
	}

	/**
	 * Supplies the two event row kinds used by the search: key 3 maps to a
	 * MessageAggregateEventEntry and key 4 to a GroupChatAggregateEventEntry. The map and the list
	 * are static, so every instance shares them.
	 */
	private static class EntryTypeProvider implements IEntryTypeProvider
	{
		static final LinkedHashMap<Integer, EventEntry> sEventsMap;
		static final List<Integer> sEventsList;

		static
		{
			sEventsMap = new LinkedHashMap<Integer, EventEntry>();
			sEventsMap.put(3, new MessageAggregateEventEntry());
			sEventsMap.put(4, new GroupChatAggregateEventEntry());
			// Insertion order in the LinkedHashMap fixes this list as [3, 4], which getIndexOfType
			// reads.
			sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
		}

		Set<Integer> getEventTypeKeySet()
		{
			return sEventsMap.keySet();
		}

		@Override
		public Collection<EventEntry> getEventTypeMap()
		{
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount()
		{
			return sEventsMap.size();
		}

		@Override
		public ViewMode getViewMode()
		{
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(final Integer viewType, final Integer filterType)
		{
			return sEventsMap.get(viewType);
		}

		/**
		 * Ignores the filter type and the cursor. For example, view type 4 gives index 1, and a
		 * type not in the map gives -1.
		 */
		@Override
		public int getIndexOfType(final Integer viewType, final Integer filterType, final Cursor cursor)
		{
			return sEventsList.indexOf(viewType);
		}
	}

	private ExpandableListView.OnChildClickListener getOnChildClickListener()
	{
		return new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(final ExpandableListView expandableListView, final View view, final int groupPosition, final int childPosition,
					final long id)
			{

				// The group's header type, not its position, picks the action. Event rows carry
				// their data and contact in the view tag, read here as an EventEntry.ViewHolder.
				switch (mAdapter.getGroup(groupPosition).getType())
				{
					case TYPE_MESSAGE_THREADS:
					case TYPE_MESSAGES:
					case TYPE_STARRED_MESSAGES:
						final EventEntry.ViewHolder holder = (EventEntry.ViewHolder) view.getTag();
						showMessagesThread(holder.data, holder.contact);
						break;
					case TYPE_CONTACTS:
						handleContactPick(id);
						break;
				}

				// Returning false leaves the click unconsumed, so the list's own child-click
				// handling still runs.
				return false;
			}
		};
	}

	private void showMessagesThread(final EventData eventData, final Contact contact)
	{
		// Type 3 opens a chat by the event's remote SIP URI, type 4 opens the group chat by the
		// event's number, and any other type does nothing.
		switch (eventData.getType())
		{
			case 3:
				startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), contact));
				break;
			case 4:
				startActivity(GroupChatActivity.newInstance(getActivity(), eventData.getNumber()));
				break;
		}
	}

	/**
	 * The row id is used as a contact id. A contact for which hasVippieId is true opens one chat
	 * with its first buddy phone. Otherwise a chat starts for every phone marked external, each
	 * with a cloned Phone, so one click can open several screens.
	 */
	private void handleContactPick(final long id)
	{
		final Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(id));

		if (contact.hasVippieId())
		{
			Phone phone = contact.getFirstBuddyPhone();
			startActivity(MessagesFragmentActivity.newInstance(getActivity(), phone, contact));
		}
		else
		{
			for (Phone phone : contact.getPhones())
			{
				if (phone.isExternal())
				{
					try
					{
						Phone p = (Phone) phone.clone();
						p.setExternal(true);
						startActivity(MessagesFragmentActivity.newInstance(getActivity(), p, contact));
					}
					catch (final CloneNotSupportedException e)
					{
						// A failed clone is logged and skips only that phone; the loop goes on.
						Log.e(TAG, "Cannot clone object", e);
					}
				}
			}
		}
	}
}
