package unique.packagename.contacts.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.LongSparseArray;

/**
 * Cursor adapter over contact rows that also knows which contacts are buddies, from the cursor of
 * ContactPartialViewDataLoader handed to swapBuddyMapCursor.
 */
public abstract class ContactsBaseCursorAdapter extends CursorAdapter {

    private LongSparseArray<ContactPartialViewData> mBuddyMap = new LongSparseArray<ContactPartialViewData>();

    public ContactsBaseCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    /**
     * The cursor is only read here, not kept; its loader still owns it.
     */
    public void swapBuddyMapCursor(Cursor cursor) {
        mBuddyMap = ContactPartialViewDataLoader.readBuddyMap(cursor);
        notifyDataSetChanged();
    }

    protected ContactPartialViewData getPartialContact(long contactId) {
        return mBuddyMap.get(contactId);
    }

    protected boolean isBuddyContact(long contactId) {
        return mBuddyMap.get(contactId) != null;
    }
}
