/*
 * Lists starred messages in a list fragment. The activity passes its intent extras to
 * StarredMessagesFragment as arguments. A CursorLoader reads the joined events rows, filtered by
 * star and type and sorted newest first. EventsAdapter draws the rows through StarredTypeProvider
 * and handles clicks on them. The adapter must exist before the loader starts, because
 * onLoadFinished hands the cursor to it.
 */
package unique.packagename.features.starredmessages;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import java.util.Collection;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * The starred messages, newest first: of every conversation (extra "all"), or of the one named by
 * the extras "number" and "chattype".
 */
public class StarredMessagesActivity extends InnerActivity {

    @Override
    public Fragment getFragment() {
        StarredMessagesFragment fragment = new StarredMessagesFragment();
        // onCreateLoader reads these arguments. They may be null when the intent has no extras.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public String getName() {
        return getString(R.string.settings_header_starred_msgs);
    }

    public static class StarredMessagesFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

        private EventsAdapter mAdapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Created before initLoader, because onLoadFinished calls changeCursor on it.
            mAdapter = new EventsAdapter(getActivity(), new StarredTypeProvider());
            setListAdapter(mAdapter);
            // initLoader reuses a running loader with id 0, for example after a configuration
            // change, instead of querying again.
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onDestroy() {
            // The adapter is null if the fragment is destroyed before onActivityCreated has run.
            if (mAdapter != null) {
                mAdapter.destroy();
            }
            super.onDestroy();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            mAdapter.onItemClick(position, v, getActivity());
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Bundle extras = getArguments();
            String selection = "star=1 AND type in (3,4)";
            String[] selectionArgs = null;
            // One conversation unless "all" is true. For example, chattype GROUP_CHAT and number
            // "123" give the selection args {"4", "123"}; any other chattype gives type 3.
            if (extras == null || !extras.getBoolean("all")) {
                // The enum is compared with ==, which holds because enum constants are single
                // instances.
                int type = extras != null && extras.getSerializable("chattype") == PolicyOptionsChatFragment.ChatType.GROUP_CHAT ? 4 : 3;
                selection = "star=1 AND type=? AND number=?";
                selectionArgs = new String[]{String.valueOf(type), extras != null ? extras.getString("number") : null};
            }
            // Sorting by "timestamp DESC" puts the newest message first.
            return new CursorLoader(getActivity(), EventsContract.DataColumns.CONTENT_JOIN_URI,
                    EventsContract.DataColumns.JOINED_PROJECTION, selection, selectionArgs, "timestamp DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mAdapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Lets go of the cursor that the loader is about to close.
            mAdapter.changeCursor(null);
        }
    }

    /**
     * Every message and group chat entry, drawn as a starred row; incoming and outgoing rows
     * (column 12) get view types of their own.
     */
    private static class StarredTypeProvider implements IEntryTypeProvider {

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return EntryProvider.getEventMap(EntryProvider.Type.ALL);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types per entry: one for incoming rows and one for outgoing rows.
            return EntryProvider.getEventMap(EntryProvider.Type.ALL).size() * 2;
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.STARRED;
        }

        @Override
        public EventEntry getEntryByType(Integer type, Integer subType) {
            return EntryProvider.getEntryByType(type, subType);
        }

        @Override
        public int getIndexOfType(Integer type, Integer subType, Cursor cursor) {
            // The index of the entry's type is doubled, and the value of column 12 is added. For
            // example, index 3 with column 12 equal to 1 gives 3*2+1 = 7. This stays below
            // getViewTypeCount as long as column 12 holds 0 or 1.
            return EntryProvider.getIndexOfType(type, subType, EntryProvider.Type.ALL) * 2 + cursor.getInt(12);
        }
    }
}
