/*
 * Writes each login's presence by finding its phone data rows and inserting one status update per
 * row, and reads by taking the first such row that has presence set, mapping the contacts presence
 * back to an app status. It holds only a ContentResolver, so release has nothing to free, and
 * reads ignore the version argument.
 */
package unique.packagename.rlmi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.StatusUpdates;

import java.util.Map;

import unique.packagename.sip.PresenceInfo;

/**
 * Keeps presence in the address book, as status updates on the contact's phone rows of this
 * app's account (the rows whose SYNC1 holds the login), where the contacts list shows them.
 * App statuses 2 online, 4 away, 5 busy and 3 offline map to AVAILABLE, AWAY, DO_NOT_DISTURB
 * and OFFLINE.
 */
public class RlmiPhonebookPresenceStorage implements IRlmiPresenceStorage {

	/**
	 * Arguments are the login, matched against SYNC1, and the phone MIME type, so only this app's
	 * phone rows for that login match.
	 */
	private static final String SELECTION = Data.SYNC1 + "=? AND " + Data.MIMETYPE + "=?";

	private final ContentResolver mResolver;

	public RlmiPhonebookPresenceStorage(Context context) {
		mResolver = context.getContentResolver();
	}

	@Override
	public void release() {
	}

	@Override
	public PresenceInfo getPresenceInfo(String user, long version) {
		// Returned when the cursor is null or no row has presence set.
		PresenceInfo info = RlmiPresenceManager.NULL_PRESENCE_INFO;
		Cursor cursor = mResolver.query(Data.CONTENT_URI, new String[] { Data.PRESENCE, Data.STATUS, Data.STATUS_TIMESTAMP },
				SELECTION + " AND " + Data.PRESENCE + " IS NOT NULL", new String[] { user, Phone.CONTENT_ITEM_TYPE }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int presence = cursor.getInt(0);
				// Any presence other than the three named ones reads back as 3, offline; for
				// example DO_NOT_DISTURB gives 5.
				int status = presence == StatusUpdates.AVAILABLE ? 2 : presence == StatusUpdates.AWAY ? 4
						: presence == StatusUpdates.DO_NOT_DISTURB ? 5 : 3;
				info = new PresenceInfo(null, status, cursor.getString(1), 0L, cursor.getLong(2));
			}
			cursor.close();
		}
		return info;
	}

	@Override
	public void storePresenceInfo(Map<String, ? extends PresenceInfo> presenceInfoData) {
		for (Map.Entry<String, ? extends PresenceInfo> entry : presenceInfoData.entrySet()) {
			PresenceInfo info = entry.getValue();
			int status = info.getPresenceStatus();
			// A login with two phone rows gets two status updates; one with none gets nothing.
			Cursor cursor = mResolver.query(Data.CONTENT_URI, new String[] { Data._ID }, SELECTION,
					new String[] { entry.getKey(), Phone.CONTENT_ITEM_TYPE }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put(StatusUpdates.DATA_ID, cursor.getLong(0));
					// Any status besides 2, 4 and 5, for example 1, is written as OFFLINE.
					values.put(StatusUpdates.PRESENCE, status == 2 ? StatusUpdates.AVAILABLE : status == 4 ? StatusUpdates.AWAY
							: status == 5 ? StatusUpdates.DO_NOT_DISTURB : StatusUpdates.OFFLINE);
					values.put(StatusUpdates.STATUS, info.getPresenceText());
					values.put(StatusUpdates.STATUS_TIMESTAMP, info.getPresenceTimestamp());
					mResolver.insert(StatusUpdates.CONTENT_URI, values);
				}
				cursor.close();
			}
		}
	}
}
