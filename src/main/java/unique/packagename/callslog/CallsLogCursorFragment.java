/*
 * Shows the events list under a tab, filtered to all calls, missed calls or voicemails, with one
 * cursor loader per filter feeding an events adapter. The filter value serves as the loader id and
 * also picks the highlighted bottom-bar button, so the constants, onCreateLoader and
 * getResIdForType must stay in step. Listeners are paired across the lifecycle: the contacts
 * observer is registered in onCreateView and removed in onDestroyView, and the badge receiver is
 * registered in onResume and removed in onPause. A modal multi-choice list swaps the bottom bar
 * and tabs for a selection bar whose delete button flags checked rows as deleted through the
 * content resolver. New missed calls and voicemails are marked as seen when the tab becomes
 * visible, or when a load finishes while it is visible.
 */
package unique.packagename.callslog;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieTabListFragment;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.CallAggregateEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.notification.NotificationService;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class CallsLogCursorFragment extends VippieTabListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private View mBottomBar;
	
	private ImageButton mInOut;
	
	private ImageButton mMissed;
	
	private ImageButton mVoicemail;
	
	private EventsAdapter mCallLogListAdapter;

	private FloatingActionButton mDialpadFab;
	
	/**
	 * Current filter and loader id. It is read from the arguments in onCreateView and changed by
	 * setViewType; the bottom-bar buttons restart loaders without updating it.
	 */
	private int mViewType;
	
	/**
	 * Selection clause for rows still flagged as new, shared by the query and both updates in
	 * markMissCallsAndVoicemailsAsOld.
	 */
	private static final String NEW_EVENTS = "new=1";

	private CheckBox selectAll;

	private TextView numberOfSelected;

	private View selectionSession;

	private TextView deleteCalls;

	private String mNumber;

	private boolean mShowButton;

	private boolean mShowDuration;
	
	/**
	 * Short fade from full to 0.8 alpha, played on the dial pad button when it is tapped.
	 */
	private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);

	private static final String TAG = "CallsLogCursorFragment";

	/**
	 * The public tab values passed to newInstance equal the private loader ids below, so a tab
	 * value can be handed straight to the loader manager.
	 */
	public static final int EXTRA_SHOW_ALL = 0;

	public static final int EXTRA_SHOW_MISSED = 3;

	public static final int EXTRA_SHOW_VOICEMAIL = 4;

	private static final int ENTRIES_ALL = 0;

	private static final int ENTRIES_MISSED = EXTRA_SHOW_MISSED;

	private static final int ENTRIES_VOICEMAIL = EXTRA_SHOW_VOICEMAIL;

	private static final String EXTRA_SHOW_TAB = "EXTRA_SHOW_TAB";
	
	private static final String EXTRA_NUMBER = "EXTRA_NUMBER";

	/**
	 * Created with a Handler on the thread that builds the fragment, so onChange is delivered on
	 * that thread's looper.
	 */
	private ContactsContentObserver contactsContentObserver = new ContactsContentObserver(
			new Handler());

	/**
	 * Stores the tab under EXTRA_SHOW_TAB in the arguments. onCreateView reads it back and falls
	 * back to 0, the all-calls filter, when the key is absent.
	 */
	public static CallsLogCursorFragment newInstance(final int extraTab) {
		final CallsLogCursorFragment fragment = new CallsLogCursorFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_SHOW_TAB, extraTab);
		fragment.setArguments(bundle);
		return fragment;
	}

	public CallsLogCursorFragment() {
		// Starts hidden. The override below returns early here because the fragment is not yet
		// added.
		setUserVisibleHint(false);
	}

	/**
	 * Registered in onResume and unregistered in onPause, so badge counts arrive only while the
	 * fragment is resumed.
	 */
	private BroadcastReceiver mNotificationCountReceiver = new NotificationCountBroadcastReceiver();
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called and add the delete-all item.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.callslog, container, false);

		mBottomBar = rootView.findViewById(R.id.callslog_bottom_bar);

		mInOut = (ImageButton) rootView.findViewById(R.id.call_log_filter_in_out);
		mMissed = (ImageButton) rootView.findViewById(R.id.call_log_filter_missed);
		mVoicemail = (ImageButton) rootView.findViewById(R.id.call_log_filter_voicemail);
		selectAll = (CheckBox) rootView.findViewById(R.id.calllogs_select_all);
		numberOfSelected = (TextView) rootView.findViewById(R.id.calllogs_number_of_selected);
		selectionSession = rootView.findViewById(R.id.calllogs_selection_session);
		deleteCalls = (TextView) rootView.findViewById(R.id.calllogs_button_delete);
		deleteCalls.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteCheckedCalls();
			}
		});		

		mDialpadFab = (FloatingActionButton) rootView.findViewById(R.id.dialpad_button_recents);
		mDialpadFab.setOnClickListener(getOpenDialpadListener());
		
		// Without arguments, mViewType keeps its default of 0, which is the all-calls filter.
		if (getArguments() != null) {
			mViewType = getArguments().getInt(EXTRA_SHOW_TAB, 0);
		}
		// Watches the contacts table and its descendants so that rows showing contact details are
		// redrawn. This must be matched by the unregister in onDestroyView.
		getActivity().getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_URI, true,
				contactsContentObserver);

		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setupListView();
		
		// The number is read from the host activity's intent, not from the fragment arguments.
		mNumber = getActivity().getIntent().getStringExtra(EXTRA_NUMBER);

		if(mNumber != null){
			mShowButton = false;
			mShowDuration = true;			
		} else {
			mShowButton = true;
			mShowDuration = false;
		}
		
		// Highlights the button for the filter read in onCreateView; the loader for that filter
		// starts later, in onActivityCreated.
		setBottomButtonSelected(getResIdForType(mViewType));
		setBottomBarOnClicKListeners();
		selectAll.setOnCheckedChangeListener(createSelectAllListener());
		// Begins outside selection mode, which also makes the host activity show its tabs.
		hideSelectionMode();

	}
	
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		// The adapter is created here rather than in onCreateView, so the loader callbacks that
		// use it must not run before this point.
		mCallLogListAdapter = new EventsAdapter(getActivity(), new CallsEntryTypeProvider());
		setListAdapter(mCallLogListAdapter);

		// The loader id is the filter value; onCreateLoader switches on this id to choose the URI
		// and the selection.
		getLoaderManager().initLoader(mViewType, null, this);

		
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// The action string must match the one the sender of the count broadcast uses.
		getActivity().registerReceiver(mNotificationCountReceiver, new IntentFilter(
				"com.ccphone.pbx.notification.missCall_and_voicemails"));
		NotificationService
		.startServiceAndFireNotifications(getActivity());
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This runs from the constructor before the fragment is attached, when getActivity() would
		// be null, so seen-marking only happens once the fragment is added.
		if (!isAdded())
			return;
		if (isVisibleToUser) {
			markMissCallsAndVoicemailsAsOld();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity()
				.unregisterReceiver(mNotificationCountReceiver);
	}

	private View.OnClickListener getOpenDialpadListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(buttonClick);
				Intent intent  = new Intent(getActivity(), DialerFragmentActivity.class);
				startActivity(intent);
			}
		};
	}

	private void setBottomBarOnClicKListeners() {
		mInOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Restarting discards any earlier cursor for this id, so the list reloads even
				// when the same filter is tapped again.
				getLoaderManager().restartLoader(ENTRIES_ALL, null, CallsLogCursorFragment.this);
				setBottomButtonSelected(R.id.call_log_filter_in_out);
			}
		});
		mMissed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getLoaderManager().restartLoader(ENTRIES_MISSED, null, CallsLogCursorFragment.this);
				setBottomButtonSelected(R.id.call_log_filter_missed);
			}
		});
		mVoicemail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getLoaderManager().restartLoader(ENTRIES_VOICEMAIL, null, CallsLogCursorFragment.this);
				setBottomButtonSelected(R.id.call_log_filter_voicemail);
			}
		});
	}
	/**
	 * Marks exactly one of the three filter buttons as selected. An id outside the three leaves
	 * every button's state unchanged.
	 */
	private void setBottomButtonSelected(final int bottomButtonId) {

		switch (bottomButtonId) {
		case R.id.call_log_filter_in_out:
			mInOut.setSelected(true);
			mMissed.setSelected(false);
			mVoicemail.setSelected(false);
			break;
		case R.id.call_log_filter_missed:
			mInOut.setSelected(false);
			mMissed.setSelected(true);
			mVoicemail.setSelected(false);
			break;
		case R.id.call_log_filter_voicemail:
			mInOut.setSelected(false);
			mMissed.setSelected(false);
			mVoicemail.setSelected(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter decides what a tap does for the row type at that position.
		mCallLogListAdapter.onItemClick(position, v, getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.callslog, menu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (info != null && getUserVisibleHint()) {
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.callslog_delete_all:
			// Deletes the rows the adapter currently holds, which belong to the active filter
			// only.
			removeAllCallsLog();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.calls_log_title);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// For id 3 (missed), the query keeps rows of types 1 and 2, the two the adapter's type
		// provider knows, with direction 2, grouped by date. For id 0 the direction condition is
		// dropped. For id 4 the voicemail table is read unfiltered. Each is sorted newest first,
		// and any other id returns null.
		CursorLoader loader = null;
		switch (id) {
		case ENTRIES_MISSED:
			String selection;
			selection = "type in (?,?) AND direction=?";
			String[] selectionArgs;
			selectionArgs = new String[] {
					Integer.toString(1),
					Integer.toString(2) ,
					Integer.toString(2)};

			loader = new CursorLoader(getActivity(), EventsContract.Call.CONTENT_GROUP_BY_DATE_URI, EventsContract.DataColumns.AGGREGATE_PROJECTION, selection, selectionArgs,
					"timestamp DESC");
			break;
		case ENTRIES_VOICEMAIL:
			loader = new CursorLoader(getActivity(), EventsContract.VoiceMail.CONTENT_URI, EventsContract.DataColumns.PROJECTION, null, null,
					"timestamp DESC");
			break;
		case ENTRIES_ALL:
			String selectionEntries;
			selectionEntries = "type in (?,?)";
			String[] selectionArgsEntries;
			selectionArgsEntries = new String[] {
					Integer.toString(1),
					Integer.toString(2)};
			loader = new CursorLoader(getActivity(),
					EventsContract.Call.CONTENT_GROUP_BY_DATE_URI, EventsContract.DataColumns.AGGREGATE_PROJECTION, selectionEntries, selectionArgsEntries,
					"timestamp DESC");
			break;

		default:
			break;
		}
		
		return loader;
	}

	/**
	 * Also writes the type into the arguments so a recreated fragment starts on it. The loader is
	 * restarted only while attached, because getLoaderManager needs a host.
	 */
	public void setViewType(int loaderType) {
		mViewType = loaderType;
		if (getArguments() != null) {
			getArguments().putInt(EXTRA_SHOW_TAB, loaderType);
		}
		if(getActivity() != null){
			getLoaderManager().restartLoader(mViewType, null, this);
			setBottomButtonSelected(getResIdForType(loaderType));
		}
	}
	
	/**
	 * Maps a filter to its bottom-bar button id. For example, 3 gives the missed button, 4 the
	 * voicemail button, and an unknown value such as 7 falls back to the in/out button.
	 */
	public int getResIdForType(int loaderType){
		int resId = R.id.call_log_filter_in_out;
		switch (loaderType) {
		case ENTRIES_MISSED:
			resId = R.id.call_log_filter_missed;
			break;
		case ENTRIES_ALL:
			resId = R.id.call_log_filter_in_out;
			break;
		case ENTRIES_VOICEMAIL:
			resId = R.id.call_log_filter_voicemail;
			break;

		default:
			break;
		}
		return resId;
	}
	
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Marks new events as seen here too, because a load can finish after the visibility hint
		// was already set.
		mCallLogListAdapter.changeCursor(data);
		if (getUserVisibleHint()){
			markMissCallsAndVoicemailsAsOld();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so it no longer reads a cursor the loader is releasing.
		mCallLogListAdapter.changeCursor(null);
	}
	
	@Override
	protected int getBadgeIndex() {
		return 2;
	}

	/**
	 * The query only decides whether any update is needed. With no new rows, both tables are left
	 * untouched and the cursor is still closed.
	 */
	private void markMissCallsAndVoicemailsAsOld() {
		Cursor newMissedCursor = getActivity().getContentResolver().query(
				EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, new String[]{"events._id"}, NEW_EVENTS, null, null);

		if (newMissedCursor != null) {
			if (newMissedCursor.moveToFirst()) {
				new StringBuilder()
								.append("markMissCallsAsSeen count:").append(
										newMissedCursor.getCount());
				ContentValues values = new ContentValues();
				// Reset the new count for missed calls in the call log
				values.put("new", 0);
				values.put("state", 1);
				getActivity().getContentResolver().update(EventsContract.Call.CONTENT_URI, values,
						NEW_EVENTS, null);

				// Set the dirty flag in the voicemails table
				values.put("dirty", 1);
				// The same ContentValues is reused, so the voicemail update writes new and state
				// as well as dirty, using the same NEW_EVENTS selection.
				getActivity().getContentResolver().update(EventsContract.VoiceMail.CONTENT_URI, values, NEW_EVENTS, null);
			}
			newMissedCursor.close();
		}
	}

	/**
	 * Reads the "count" extra, defaulting to 0 when absent, and passes it to updateBadge on the UI
	 * thread.
	 */
	private class NotificationCountBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final int missedCount = intent.getIntExtra(
							"count", 0);

					updateBadge(missedCount);
				}
			});
		}
	}

	private class ContactsContentObserver extends ContentObserver {

		public ContactsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Redraws the rows without requerying, so contact changes show up while the event
			// cursor itself is not reloaded.
			mCallLogListAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onDestroyView() {
		// Balances the registration made in onCreateView before the view is torn down.
		getActivity().getContentResolver().unregisterContentObserver(
				contactsContentObserver);
		super.onDestroyView();
	}

	private void setNumberOfChecked(int lenght) {
		// The count is formatted into the selected-items string resource as text.
		numberOfSelected.setText(getString(R.string.calllogs_number_of_selected, String.valueOf(lenght)));
	}
	
	/**
	 * Called from onViewCreated, once the list view exists for getListView().
	 */
	protected void setupListView() {
        registerForContextMenu(getListView());
		getListView().setOnScrollListener(new PauseOnScrollListener(
				AppImageLoader.getInstance(), true, true));
		// In this mode a long press starts an action mode in which taps toggle checks instead of
		// opening rows.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(
				new AbsListView.MultiChoiceModeListener() {

					@Override
					public boolean onCreateActionMode(ActionMode mode,
							Menu menu) {						
						showSelectionMode();	
						return true;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						// The title is set on every prepare; returning false tells the framework
						// the menu itself was not changed.
						mode.setTitle(getActivity().getString(R.string.calllogs_select_calls));
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {

						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						hideSelectionMode();
					}

					@Override
					public void onItemCheckedStateChanged(ActionMode mode,
							int position, long id, boolean checked) {
						// The count comes from checked item ids, which ListView reports only when
						// the adapter has stable ids. Notifying the adapter lets rows redraw their
						// checked state.
						setNumberOfChecked(getListView().getCheckedItemIds().length);
						mCallLogListAdapter.notifyDataSetChanged();
					}
				});

	}

	/**
	 * The host activity must be a TabsFragmentActivity, because the tab bar is toggled through a
	 * cast.
	 */
	private void hideSelectionMode () {
		selectionSession.setVisibility(View.GONE);
		deleteCalls.setVisibility(View.GONE);
		mDialpadFab.setVisibility(View.VISIBLE);
		mBottomBar.setVisibility(View.VISIBLE);
		((TabsFragmentActivity)getActivity()).setupTabsVisible(true);
	}

	private void showSelectionMode() {
		selectionSession.setVisibility(View.VISIBLE);
		deleteCalls.setVisibility(View.VISIBLE);
		mDialpadFab.setVisibility(View.GONE);
		mBottomBar.setVisibility(View.GONE);
		((TabsFragmentActivity)getActivity()).setupTabsVisible(false);
	}

	private CompoundButton.OnCheckedChangeListener createSelectAllListener() {
		return new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkedAll();
				} else {
					unCheckedAll();
				}
			}
		};
	}

	/**
	 * Checks every row the list holds; in modal mode, checking a row starts the action mode if it
	 * is not already running.
	 */
	private void checkedAll () {
		int count = getListView().getCount();
		for (int i = 0; i < count; i++) {
			getListView().setItemChecked(i, true);
		}
		mCallLogListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Unchecks each row, then empties the position map so no stale entries remain.
	 */
	private void unCheckedAll() {
		int count = getListView().getCount();
		for (int i = 0; i < count; i++) {
			getListView().setItemChecked(i, false);
		}
		getListView().getCheckedItemPositions().clear();
	}
	
	/**
	 * With checked positions {0: true, 2: false, 5: true}, rows 0 and 5 are deleted and row 2 is
	 * skipped. The array can hold false entries for rows that were unchecked, so each value is
	 * tested.
	 */
	private void deleteCheckedCalls() {
		// Copy, because deleteEvent clears the list's checked positions
		SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions().clone();
		for (int i = 0; i < checkedItemPositions.size(); i++) {
			int position = checkedItemPositions.keyAt(i);
			if(checkedItemPositions.get(position)) {
				deleteEvent((Cursor) mCallLogListAdapter.getItem(position));
			}
		}
	}
	
	private void removeAllCallsLog(){
		for(int i = 0; i < mCallLogListAdapter.getCount(); i++){
			deleteEvent((Cursor)mCallLogListAdapter.getItem(i));
		}
	}
	/**
	 * Soft-deletes one row by setting its deleted, sync and dirty flags. Column 6 chooses the
	 * table: 2 updates voicemails matched by the number in column 3 and the timestamp in column 8,
	 * and 1 updates calls matched by number and the date in column 9. Any other value changes no
	 * table, but checks are still cleared and the list is redrawn.
	 */
	private void deleteEvent(Cursor cursor) {
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		values.put("sync", 1);
		values.put("dirty", 1);

		switch (cursor.getInt(6)) {
		case 2:
			getActivity().getContentResolver().update(EventsContract.VoiceMail.CONTENT_URI, values, "number=? AND timestamp=" + cursor.getLong(8), new String[]{cursor.getString(3)});
			break;
		case 1:
			getActivity().getContentResolver().update(EventsContract.Call.CONTENT_URI, values, "number=? AND date=" + cursor.getLong(9), new String[]{cursor.getString(3)});
			break;

		default:
			break;
		}

		getListView().getCheckedItemPositions().clear();
		mCallLogListAdapter.notifyDataSetChanged();
	}

	/**
	 * Tells the adapter which entry renders each event type: type 1 uses the call aggregate entry
	 * and type 2 the voicemail entry. The LinkedHashMap keeps insertion order, so type 1 has view
	 * index 0 and type 2 has index 1. An unknown type gives -1 from indexOf and null from
	 * getEntryByType, and subType and the cursor are ignored.
	 */
	private static class CallsEntryTypeProvider implements IEntryTypeProvider {
		final static LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
		final static List<Integer> sEventsList;

		static {
			sEventsMap.put(1, new CallAggregateEventEntry());
			sEventsMap.put(2, new VoicemailEventEntry());
			sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount() {
			return sEventsMap.size();
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subType) {
			return sEventsMap.get(type);
		}

		@Override
		public int getIndexOfType(Integer type, Integer subType, Cursor c) {
			return sEventsList.indexOf(type);
		}

	}

}
