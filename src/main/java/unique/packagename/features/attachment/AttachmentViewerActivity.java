/*
 * Shows one conversation's photos and videos in a ViewPager fed by a CursorLoader. It opens at the
 * event named in the intent, and the action bar title shows the date of the page on screen. The
 * first load builds the adapter and picks the start page; later loads only swap the cursor. While
 * started, it listens on the EventBus for download progress.
 */
package unique.packagename.features.attachment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.attachement.Progress;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

/**
 * Full-screen pager over the photos and videos of one conversation, opened at the given one.
 * Missing originals are downloaded while their page is shown.
 */
public class AttachmentViewerActivity extends VippieActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent keys written by addExtraDataToIntent and read back in onCreateLoader and
     * onLoadFinished.
     */
    private static final String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";
    private static final String EXTRA_NUMBER = "EXTRA_NUMBER";
    private static final String EXTRA_TYPE = "EXTRA_TYPE";

    private ViewPager mPager;
    private AttachmentViewerCursorAdapter mAdapter;

    /**
     * Names the conversation (number and type 3 or 4) and the event to open at.
     */
    public static void addExtraDataToIntent(Intent intent, EventData event) {
        intent.putExtra(EXTRA_EVENT_ID, event.getId());
        intent.putExtra(EXTRA_NUMBER, event.getNumber());
        intent.putExtra(EXTRA_TYPE, event.getType());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPager = new ViewPager(this);
        // Gives the pager a view id, which Android needs in order to save and restore its current
        // page when the activity is recreated.
        mPager.setId(R.id.viewpager);
        setContentView(mPager);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDateOf(position);
            }
        });
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration follows onStart and onStop, so progress events reach the activity only
        // while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Type 4 reads group chat events, and any other value (3 by default) reads message events.
        // Rows of subtype 2 or 3 with the conversation's number are loaded oldest first.
        Uri uri = getIntent().getIntExtra(EXTRA_TYPE, 3) == 4 ? EventsContract.GroupChat.CONTENT_URI : EventsContract.Message.CONTENT_URI;
        return new CursorLoader(this, uri, EventsContract.DataColumns.PROJECTION, "number=? AND subtype in (2,3)",
                new String[]{getIntent().getStringExtra(EXTRA_NUMBER)}, "timestamp");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mAdapter == null) {
            mAdapter = new AttachmentViewerCursorAdapter(this, data);
            mPager.setAdapter(mAdapter);
            // The adapter repeats the rows five times; starting in the middle copy lets the user
            // page both ways.
            int start = mAdapter.getCursorCount() * 2;
            long eventId = getIntent().getLongExtra(EXTRA_EVENT_ID, -1);
            // Scans from row 0 until moveToPosition fails. If no row has the event id, start stays
            // at the first row of the middle copy. Example: with a cursor count of 10 and the
            // event at row 4, start is 10 * 2 + 4 = 24.
            for (int i = 0; data.moveToPosition(i); i++) {
                if (data.getLong(0) == eventId) {
                    start += i;
                    break;
                }
            }
            mPager.setCurrentItem(start, false);
            showDateOf(start);
        } else {
            // The current page is not recomputed here; notifyDataSetChanged makes the pager
            // refresh its pages for the new rows.
            mAdapter.swapCursor(data);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter keeps its cursor until the next one replaces it.
    }

    private void showDateOf(int position) {
        // Skips titling until a non-empty cursor is loaded and the activity has an action bar;
        // getDataFromPosition may still return null.
        if (mAdapter != null && mAdapter.getCursorCount() > 0 && getSupportActionBar() != null) {
            EventData data = mAdapter.getDataFromPosition(position);
            if (data != null) {
                getSupportActionBar().setTitle(DateUtils.formatDateTime(this, data.getTimestamp(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChanged(Progress progress) {
        // Redraws only when the adapter reports that the progress changed one of its items.
        if (mAdapter != null && mAdapter.onProgressChanged(progress)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getName() {
        return null;
    }
}
