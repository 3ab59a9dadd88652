package unique.packagename.contacts.operations;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.BatchOperation;

/**
 * Puts the user's own avatar on the raw contacts of the app account that stand for the user (those
 * with a row whose SYNC1 is the user's login), or removes it.
 */
public class MyContactChange {

    /**
     * Replaces the photo of each such raw contact by the bitmap, or only removes it when the
     * bitmap is null. The avatar timestamp goes into the photo row's SYNC1.
     */
    public void findAndUpdateMyContact(Activity activity, Bitmap photo, long avatarTimestamp) {
        ContentResolver resolver = activity.getContentResolver();
        Set<Long> rawContactIds = new HashSet<Long>();
        Cursor cursor = resolver.query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID},
                RawContacts.ACCOUNT_TYPE + "=? AND " + Data.SYNC1 + "=?",
                new String[]{activity.getString(R.string.account_type), VippieApplication.getSettings().getUserName()}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                rawContactIds.add(cursor.getLong(0));
            }
            cursor.close();
        }

        byte[] bytes = null;
        if (photo != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            bytes = out.toByteArray();
        }
        BatchOperation batchOperation = new BatchOperation(activity, resolver);
        for (Long rawContactId : rawContactIds) {
            batchOperation.add(ContactOperations.newDeleteCpo(Data.CONTENT_URI)
                    .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                            new String[]{String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE}).build());
            if (bytes != null) {
                batchOperation.add(ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
                        .withValue(Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, bytes)
                        .withValue(Data.SYNC1, String.valueOf(avatarTimestamp)).build());
            }
        }
        batchOperation.execute();
    }
}
