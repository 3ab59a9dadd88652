package unique.packagename.contacts.view;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.LongSparseArray;

import unique.packagename.R;

/**
 * Loads the data rows of the app account, which mark a contact as a buddy, and turns them into a
 * map from contact id to ContactPartialViewData.
 */
public class ContactPartialViewDataLoader {

    private static final String[] PROJECTION = {Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE};

    public static Loader<Cursor> getCursorLoader(Activity activity) {
        return new CursorLoader(activity, Data.CONTENT_URI, PROJECTION, RawContacts.ACCOUNT_TYPE + "=?",
                new String[]{activity.getString(R.string.account_type)}, Data.CONTACT_ID);
    }

    /**
     * One entry per contact; a photo row of the app account gives the thumbnail, addressed by its
     * raw contact as ContactsDAO does.
     */
    public static LongSparseArray<ContactPartialViewData> readBuddyMap(Cursor cursor) {
        LongSparseArray<ContactPartialViewData> map = new LongSparseArray<ContactPartialViewData>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long contactId = cursor.getLong(0);
                ContactPartialViewData data = map.get(contactId);
                if (data == null) {
                    data = new ContactPartialViewData();
                    map.put(contactId, data);
                }
                if (Photo.CONTENT_ITEM_TYPE.equals(cursor.getString(2))) {
                    data.tumbPhotoUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, cursor.getLong(1)).toString();
                }
            } while (cursor.moveToNext());
        }
        return map;
    }
}
