/*
 * Displays the media events of one conversation in a grid and lets the user forward or delete
 * several of them through a modal action mode. newInstance stores the number and chat type as
 * arguments. onCreateView reads them, attaches an EventsAdapter and starts a CursorLoader keyed by
 * chat type. onLoadFinished and onLoaderReset swap the adapter's cursor. When an action runs, the
 * checked grid positions are turned back into EventData objects through event factories that read
 * the cursor rows.
 */
package unique.packagename.features.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MediaGalleryEventEntry;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class MediaGalleryFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Argument key for the conversation number, which is bound as the single selection argument of
     * the query.
     */
    private static final String EXTRA_NUMBER = "number";
    private PolicyOptionsChatFragment.ChatType chatType;
    /**
     * Loader ids; onCreateView picks one from the chat type, and onCreateLoader switches on it to
     * choose the table.
     */
    private static final int GROUP_CHAT = 0;
    private static final int FREE_CHAT = 1;

    /**
     * The placeholder is filled with mNumber, and only rows with subtype 2, 3 or 4 are loaded.
     */
    private static final String SELECTIONS_GROUP_CHAT = "number=? AND subtype in (2,3,4)";
    private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (2,3,4)";

    private EventsAdapter mListAdapter;
    TextView mEmptyMessage;
    GridView mGalleryView;
    private String mNumber;

    /**
     * The chat type goes in through putSerializable under "chattype" and is read back with
     * getSerializable in onCreateView.
     */
    public static MediaGalleryFragment newInstance(String number, PolicyOptionsChatFragment.ChatType chatType) {
        MediaGalleryFragment fragment = new MediaGalleryFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_NUMBER, number);
        args.putSerializable("chattype", chatType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment, null);
        // Requires the arguments set by newInstance; getArguments is dereferenced directly.
        mNumber = getArguments().getString(EXTRA_NUMBER);
        chatType = (PolicyOptionsChatFragment.ChatType) getArguments().getSerializable("chattype");
        mEmptyMessage = (TextView) view.findViewById(R.id.gallery_message);

        mGalleryView = (GridView) view.findViewById(R.id.gridview);
        // The message view replaces the grid whenever the adapter holds no rows, both before the
        // first load and when the query matches nothing.
        mGalleryView.setEmptyView(mEmptyMessage);
        // MediaTypeProvider makes every row render as a MediaGalleryEventEntry.
        mListAdapter = new EventsAdapter(this.getActivity(), new MediaTypeProvider());
        mGalleryView.setAdapter(mListAdapter);
        mGalleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes the clicked position to the adapter, which resolves the row itself.
                mListAdapter.onItemClick(i, view, getActivity());
            }
        });
        setHasOptionsMenu(true);

        // Pauses image loading while the grid scrolls or flings.
        mGalleryView.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
        // FREE_CHAT reads the message table, and every other chat type, including null, reads the
        // group chat table; initLoader reuses an existing loader with the same id.
        if(chatType== PolicyOptionsChatFragment.ChatType.FREE_CHAT)
            getLoaderManager().initLoader(FREE_CHAT, null, this);
        else
            getLoaderManager().initLoader(GROUP_CHAT, null, this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, so mGalleryView already exists when the choice mode is
        // configured.
        this.setupListView();
    }

    protected void setupListView() {
        registerForContextMenu(mGalleryView);
        mGalleryView.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));

        // In modal mode a long press starts the action mode, and each later tap toggles a checked
        // position.
        mGalleryView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        mGalleryView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // The title shows the current count, for example "3" for three checked rows that
                // have factories; returning false with zero selected leaves the mode unchanged.
                menu.clear();
                ArrayList<EventData> events = getSelectedEvents();
                if(events.size() > 0) {
                    actionMode.setTitle(getString(R.string.gallery_selected, String.valueOf(events.size())));
                    getActivity().getMenuInflater().inflate(R.menu.media_gallery, menu);
                    getActivity().invalidateOptionsMenu();
                } else {
                    menu.clear();
                    return false;
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                ArrayList<EventData> checked = getSelectedEvents();
                // Forward and delete return true and close the mode; unknown ids return false and
                // keep the selection.
                boolean clear = handleAttachmentsByMenuItemId(menuItem, checked);
                if(clear) {
                    actionMode.finish();
                }
                return clear;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                // Redraws rows to show their checked state, then invalidate reruns
                // onPrepareActionMode to refresh the title.
                mListAdapter.notifyDataSetChanged();
                actionMode.invalidate();
            }
        });
    }

    /**
     * Works on a clone of the checked positions and keeps only entries whose value is true,
     * because unchecked positions can remain with a false value. Rows without a matching factory
     * are dropped, so the list can be shorter than the checked count.
     */
    private ArrayList<EventData> getSelectedEvents() {
        final ArrayList<EventData> selectedEvents = new ArrayList<EventData>();
        SparseBooleanArray checked = mGalleryView.getCheckedItemPositions().clone();
        for (int i = 0; i < checked.size(); i++) {
            if(checked.valueAt(i)) {
                Cursor cursor = (Cursor) mListAdapter.getItem(checked.keyAt(i));
                // column 6 holds the event type, column 7 the subtype
                IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
                if (factory != null) {
                    selectedEvents.add(factory.newData(cursor));
                }
            }
        }
        return selectedEvents;
    }

    private boolean handleAttachmentsByMenuItemId(MenuItem item, ArrayList<EventData> checked) {
        switch (item.getItemId()) {
            case R.id.media_gallery_forward: {
                // The selected events go to the forward screen as a list.
                startActivity(ForwardMessagesActivity.newInstance(getActivity(), checked));
                return true;
            }
            case R.id.media_gallery_delete: {
                deleteCheckedAttachments(checked);
                return true;
            }
            default: return false;
        }
    }

    /**
     * Each event is marked deleted and saved one at a time using the fragment's context; with an
     * empty list nothing is saved.
     */
    private void deleteCheckedAttachments(ArrayList<EventData> checked) {
        for (EventData data: checked) {
            data.setDeleted(true);
            data.saveAndFinishProcessing(getContext());
        }
    }

    @Override
    public String getName(Context context) {
        return getString(R.string.media_links_docs);
    }

    /**
     * Both cases sort by the timestamp column in ascending order and bind mNumber to the same
     * selection text; an id other than the two constants returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CursorLoader cursorLoader = null;
        switch (i){
            case GROUP_CHAT:
                cursorLoader = new CursorLoader(
                        this.getActivity(),
                        EventsContract.GroupChat.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION, SELECTIONS_GROUP_CHAT,
                        new String[]{mNumber},
                        "timestamp");
                break;
            case FREE_CHAT:
                cursorLoader = new CursorLoader(
                        this.getActivity(),
                        EventsContract.Message.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION, SELECTIONS_GROUP_CHAT,
                        new String[]{mNumber},
                        "timestamp");
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter renders the new rows, and the empty view hides once rows exist.
        mListAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the adapter stops reading data the loader is releasing.
        mListAdapter.changeCursor(null);
    }

    /**
     * Declares a single view type: every entry request returns a fresh MediaGalleryEventEntry
     * whatever the type and subtype, and getIndexOfType returns 0 for type 2 and -1 for any other
     * type.
     */
    private static class MediaTypeProvider implements IEntryTypeProvider {
        final static LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
        static final List<Integer> sEventsList;
        static {
            sEventsMap.put(2, new MediaGalleryEventEntry());
            // LinkedHashMap keeps insertion order, so positions in this key list match the order
            // of getEventTypeMap's values.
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
            return new MediaGalleryEventEntry();
        }

        @Override
        public int getIndexOfType(Integer type, Integer subType, Cursor cursor) {
            return sEventsList.indexOf(type);
        }
    }

}
