/*
 * Stores per-identity notification policies as rows of the SQLite "policies" table, one row per
 * identify and type pair. A Policy is turned into column values for inserts and updates. fetch
 * first builds a Policy with default values and then overlays any stored row onto it, marking it
 * as written so that a later save() on it updates the row instead of inserting a new one. Updates
 * and fetches both find the row through the same identify-and-type selection string.
 */
package unique.packagename.features.policies;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import unique.packagename.VippieDatabase;

public class PoliciesRepository implements IPoliciesRepository {

    /**
     * Taken once in the constructor and used by every query this instance runs.
     */
    private final SQLiteDatabase mDb;

    public PoliciesRepository() {
        mDb = VippieDatabase.getDatabase();
    }

    @Override
    public void add(Policy policy) {
        // Plain insert; Policy.save() calls this only while the policy's written flag is false and
        // calls update() after that.
        mDb.insert("policies", null, getContentValues(policy));
    }

    @Override
    public void update(Policy policy) {
        // Rewrites every column of the matching row, including identify and type themselves; if no
        // row matches, nothing is stored.
        String selection = getSelection(policy.getIdentify(), policy.getType());
        mDb.update("policies", getContentValues(policy), selection, null);
    }

    public void updateSaveIncomingMediaGlobally(boolean saveIncomingMedia) {
        ContentValues values = new ContentValues();
        values.put("save_incoming_media", saveIncomingMedia ? 1 : 0);
        // The null where clause makes this update every row in the table, so the flag changes for
        // all identities at once.
        mDb.update("policies", values, null, null);
    }

    /**
     * Booleans are stored as 1 or 0, vibration and popup types as enum ordinals, and the mute date
     * as epoch milliseconds. The column names must match the ones loadEntry reads back.
     */
    private ContentValues getContentValues(Policy policy) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("identify", policy.getIdentify());
        contentValues.put("type", policy.getType());
        contentValues.put("enable_customNotification", policy.enableCustomNotification());
        contentValues.put("message_ringtone", policy.getMessageRingtone());
        contentValues.put("message_vibrate", policy.getMessageVibrateInt());
        contentValues.put("message_popup_notification", policy.getMessagePopupNotificationInt());
        contentValues.put("message_light_hex_text", policy.getMessageLightColorHexString());
        contentValues.put("call_ringtone", policy.getCallRingtone());
        contentValues.put("call_vibrate", policy.getCallVibrateInt());
        contentValues.put("save_incoming_media",
                policy.enableSaveIncomingMedia() ? 1 : 0);
        // A disabled mute is written as -1, the millisecond value of the policy's disabled mute
        // date.
        contentValues.put("mute", policy.getMuteDate().getTime());
        contentValues.put("mute_period", policy.getMutePeriodNumber());
        contentValues.put("show_notifications", policy.isShowNotifications() ? 1 : 0);
        contentValues.put("background_image", policy.getBackgroundImage());
        return contentValues;
    }

    @Override
    public Policy fetch(Policy.FetchValues values) {
        return fetch(values.identifier, values.type);
    }

    @Override
    public Policy fetch(String fetchId, int type) {
        String selection = getSelection(fetchId, type);
        // Distinct query over all columns. The Policy is created before the cursor is read, so a
        // missing row yields default values with the written flag still false.
        Cursor cursor = mDb.query(true, "policies", null, selection, null, null, null, null, null);
        Policy result = new Policy(fetchId, type);
        try {
            // Only the first matching row is used.
            if (cursor.moveToFirst()) {
                result = loadEntry(result, cursor);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private String getSelection(String identify, int type) {
        String fetchId = null;
        // quotes inside the identifier are doubled so it stays a single SQL literal
        fetchId = "identify='" + String.valueOf(identify).replace("'", "''") + "'";
        fetchId += " AND " + "type" + "=" + type;
        return fetchId;
    }

    /**
     * Columns are looked up by name on every call. A stored 2 reads as true for
     * save_incoming_media, which tests > 0, but as false for show_notifications, which tests == 1.
     */
    protected Policy loadEntry(Policy result, Cursor cursor) {
        result.setEnableCustomNotification(cursor.getInt(cursor.getColumnIndex("enable_customNotification")) > 0);
        result.setMessageRingtone(cursor.getString(cursor.getColumnIndex("message_ringtone")));
        result.setMessageVibrateInt(cursor.getInt(cursor.getColumnIndex("message_vibrate")));
        result.setMessagePopupNotificationInt(cursor.getInt(cursor.getColumnIndex("message_popup_notification")));
        result.setMessageLightColorHexString(cursor.getString(cursor.getColumnIndex("message_light_hex_text")));
        result.setCallRingtone(cursor.getString(cursor.getColumnIndex("call_ringtone")));
        result.setCallVibrateInt(cursor.getInt(cursor.getColumnIndex("call_vibrate")));
        result.setSaveIncomingMedia(cursor.getInt(cursor.getColumnIndex("save_incoming_media")) > 0);
        long muteTime = cursor.getLong(cursor.getColumnIndex("mute"));
        result.setMuteDate(new Date(muteTime));
        // The stored number passes through getMutePeriodIdForMutePeriodNumber, so an unknown value
        // such as 5 becomes PERIOD_8H.
        result.setMutePeriodIdByPeriodNumber(cursor.getInt(cursor.getColumnIndex("mute_period")));
        result.setShowNotifications(cursor.getInt(cursor.getColumnIndex("show_notifications")) == 1);
        result.setBackgroundImage(cursor.getString(cursor.getColumnIndex("background_image")));
        // Setting this flag makes a later save() update the existing row rather than insert a
        // duplicate.
        result.setWritten(true);
        return result;
    }
}
