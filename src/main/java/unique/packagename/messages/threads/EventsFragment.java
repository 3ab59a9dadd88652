/*
 * Shows a list of events for one EventTypeFilter chosen through the fragment arguments. It loads
 * rows with a CursorLoader built from that filter and renders them through an EventsAdapter given
 * the filter's entry-type provider. newInstance stores the filter name and, optionally, a number;
 * onCreateView restores the filter, builds the adapter and starts loader 0, and the loader
 * callbacks swap cursors into the adapter. For file-attachment filters, a search view restarts the
 * loader on each text change with an added LIKE condition on data5.
 */
package unique.packagename.messages.threads;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Arrays;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;

public class EventsFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Implemented by a hosting activity that wants taps on non-file rows instead of the default
	 * navigation in showSingleEvent.
	 */
	public interface OnEventChosenListener {
		void onEventChosen(EventData data);
	}

	private EventsAdapter mListAdapter;
	private EventsSearchQuery mQueryParams;
	private EventTypeFilter mFilterByType;
	/**
	 * Bundle key holding the EventTypeFilter constant's name.
	 */
	protected static final String EXTRA_FILTER_BY_TYPE = "type";

	public EventsFragment() {
	}

	/**
	 * The enum is stored by name so it survives fragment re-creation and is read back with
	 * valueOf.
	 */
	public static EventsFragment newInstance(EventTypeFilter type) {
		EventsFragment f = new EventsFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_FILTER_BY_TYPE, type.name());
		f.setArguments(args);
		return f;
	}

	public static EventsFragment newInstance(EventTypeFilter type, String number) {
		EventsFragment f = new EventsFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_FILTER_BY_TYPE, type.name());
		args.putString(EventTypeFilter.EXTRA_NUMBER, number);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (getArguments() != null) {
			// Falls back to RECENT when the key is absent; a stored name that matches no constant
			// makes valueOf throw.
			mFilterByType = EventTypeFilter.valueOf(getArguments().getString(EXTRA_FILTER_BY_TYPE, EventTypeFilter.RECENT.name()));
		} else {
			Toast.makeText(getActivity(), "Cannot instantiate event thread", Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
		// Starts with no search text, so the first load uses the unfiltered query.
		mQueryParams = new EventsSearchQuery(R.style.searchTextHiglight, null);

		View v = inflater.inflate(R.layout.specific_type_message_threads, container, false);
		setActionBarTitle(mFilterByType.getTitleId());
		mListAdapter = new EventsAdapter(getActivity(), mFilterByType.getProvider());
		setListAdapter(mListAdapter);
		// Id 0 is the loader that the search listener restarts.
		getLoaderManager().initLoader(0, null, this);
		return v;
	}

	@Override
	public void onDestroy() {
		mListAdapter.destroy();
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Relies on the adapter having stored an EventEntry.ViewHolder as each row's tag.
		EventEntry.ViewHolder holder = (EventEntry.ViewHolder) v.getTag();
		switch (mFilterByType) {
		case FILE_ATTACHMENTS_FREE_CHAT:
		case FILE_ATTACHMENTS_GROUP_CHAT:
			mListAdapter.onItemClick(position, v, getActivity());
			break;
		default:
			if (getActivity() instanceof OnEventChosenListener) {
				((OnEventChosenListener) getActivity()).onEventChosen(holder.data);
			} else {
				showSingleEvent(holder.data);
			}
			break;
		}
	}

	protected void showSingleEvent(EventData data) {
		Intent intent;
		// Type 3 opens MessagesFragmentActivity with the remote SIP URI and type 4 opens
		// GroupChatActivity by number; any other type returns without navigating.
		switch (data.getType()) {
		case 3:
			intent = MessagesFragmentActivity.newInstance(getActivity(), data.getRemoteSipUri(), null);
			break;
		case 4:
			intent = GroupChatActivity.newInstance(getActivity(), data.getNumber());
			break;
		default:
			return;
		}
		switch (mFilterByType) {
		case LINK_ATTACHMENTS_FREE_CHAT:
		case LINK_ATTACHMENTS_GROUP_CHAT:
			// Link-attachment lists pass the tapped row's timestamp so the opened chat can jump to
			// that message.
			intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.getTimestamp());
			break;
		}
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Chooses the query on every start or restart: empty or null search text gives the plain
		// filter query.
		return TextUtils.isEmpty(mQueryParams.getTextSearchQuery()) ? buildLoaderByTypeFilter(id) : buildFilteredLoader(
				mQueryParams.getTextSearchQuery(), id);
	}

	@NonNull
	private Loader<Cursor> buildLoaderByTypeFilter(int id) {
		return new CursorLoader(getActivity(), mFilterByType.getUri(), mFilterByType.getProjection(), mFilterByType.getWhere(),
				mFilterByType.getArgs(getArguments()), "timestamp DESC");
	}

	private Loader<Cursor> buildFilteredLoader(String query, int id) {
		// Example: FILE_ATTACHMENTS_FREE_CHAT with number n and text 'doc' gives the where clause
		// 'number=? AND subtype = 6 AND (data5 like ? )' with args [n, '%doc%']; the search
		// argument must be appended last to match the trailing placeholder.
		query = "%" + query + "%";

		String[] searchParameters = addStringElement(mFilterByType.getArgs(getArguments()), query);
		return new CursorLoader(getActivity(), mFilterByType.getUri(), mFilterByType.getProjection(), mFilterByType.getWhere()
				+ " AND (data5 like ? )", searchParameters, "timestamp DESC");
	}

	public String[] addStringElement(String[] stringArray, String stringToAdd) {
		// Copies into an array one slot longer, so [a] plus b gives [a, b] and the input array is
		// left unchanged.
		String[] newArray = Arrays.copyOf(stringArray, stringArray.length + 1);
		newArray[newArray.length - 1] = stringToAdd;
		return newArray;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mListAdapter.changeCursor(cursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor so it stops referring to data the loader is releasing.
		mListAdapter.changeCursor(null);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only file-attachment filters get a search menu; other filters add no items.
		switch (mFilterByType) {
		case FILE_ATTACHMENTS_GROUP_CHAT:
		case FILE_ATTACHMENTS_FREE_CHAT:
			inflater.inflate(R.menu.search_web, menu);
			MenuItem searchItem = menu.findItem(R.id.action_search);

			SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			// Each menu build starts with an empty, unfocused query.
			searchView.setQuery("", false);
			searchView.clearFocus();
			super.onCreateOptionsMenu(menu, inflater);
			SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Returning false leaves submit to the SearchView's default handling, since
					// filtering already happens on each text change.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					mQueryParams.setTextSearchQuery(newText);
					// Restarting loader 0 makes onCreateLoader run again and pick up the new text.
					getLoaderManager().restartLoader(0, null, EventsFragment.this);
					return true;
				}
			};

			searchView.setOnQueryTextListener(queryTextListener);
			break;
		}
	}
}
