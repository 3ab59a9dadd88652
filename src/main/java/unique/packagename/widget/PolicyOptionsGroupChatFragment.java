/*
 * Group-chat form of the chat options screen: it reports GROUP_CHAT, which hides the
 * personal-details and block rows, shows recent locations and looks up policy type 1. Its three
 * counters query group-chat events instead of message events, and results reach the inherited
 * count setters.
 */
package unique.packagename.widget;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import unique.packagename.events.EventsContract;

public class PolicyOptionsGroupChatFragment extends PolicyOptionsChatFragment {

    /**
     * These hide the parent's private constants of the same names and are used only by this
     * class's onCreateLoader.
     */
    private static final String IMAGE_AND_DOCS_SELECTIONS  = "number=? AND subtype in (2,3,6,7,4)";
    private static final String STARRED_MESSAGES_SELECTION = "number=? AND star=1 AND type in (4,4)";
    private static final String RECENT_LOCATIONS_SELECTION = "number=? AND subtype in (1)";
    private static final String[] PROJECTION = { "count(events._id)" };
    
    /**
     * The group number serves as both login and number, and no contact is stored, so the parent's
     * contact stays null.
     */
    public static PolicyOptionsGroupChatFragment newInstance(String number) {
        PolicyOptionsGroupChatFragment fragment = new PolicyOptionsGroupChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_LOGIN, number);
        bundle.putString(KEY_NUMBER, number);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    protected ChatType getChatType() {
        return ChatType.GROUP_CHAT;
    }

    /**
     * Uses the parent's loader ids, so the initLoader calls made in loadDataDependentComponents
     * are answered by these queries on the group-chat URI.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
        case MESSAGES_COUNT_LOADER:
            loader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, PROJECTION, IMAGE_AND_DOCS_SELECTIONS, new String[] { String.valueOf(mNumber) }, null);
            break;
        case STARRED_MESSAGES_COUNT:
            loader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, PROJECTION, STARRED_MESSAGES_SELECTION, new String[] { String.valueOf(mNumber) }, null);
            break;
        case RECENT_LOCATIONS_COUNT:
            loader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, PROJECTION, RECENT_LOCATIONS_SELECTION, new String[] { String.valueOf(mNumber) }, null);
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
        case MESSAGES_COUNT_LOADER:
            if (cursor.moveToFirst()) {
                setMediaLinksAndDocsCount(cursor.getInt(0));
            }
            break;
        case STARRED_MESSAGES_COUNT:
            if (cursor.moveToFirst()) {
                setStarredMessagesCount(cursor.getInt(0));
            }
            break;
        case RECENT_LOCATIONS_COUNT:
            if (cursor.moveToFirst()) {
                setRecentLocationsCount(cursor.getInt(0));
            }
            break;
        }
    }

}
