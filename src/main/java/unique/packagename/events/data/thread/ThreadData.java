package unique.packagename.events.data.thread;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;

public class ThreadData implements Parcelable {

	/**
	 * -1 means the thread has no database row yet.
	 */
	private long id = -1; //internal id of thread
	private String number; //number of contact
	private int type; //number type
	private String name; //custom name
	private Map<String, String> data = new HashMap<String, String>(); //additional column data
	private Operation allowedOperation = Operation.INSERT_OR_UPDATE; //allowed db update strategies

	private static final String KEY_ARCHIVED = "fa"; //key for archived flag
	private static final String KEY_THREAD_LOGIN = "thl"; //key for append login
	private static final String KEY_THREAD_GC = "thg"; //key for append group client

	private static final String SELECTION_THREADS = "th_number=? AND th_type=?";

	/**
	 * Possible update strategies of db records.
	 */
	public enum Operation {ONLY_INSERT, INSERT_OR_UPDATE}

	private boolean isArchived = false; //archive flag
	private boolean isSync = false; //is archive changed
	private boolean isSyncFinished = true; //is synchronization finished
	private String lastModifyDate = ""; //last modified archive date
	public boolean savePastSynchronizationParameters = true; //whether sync finished flag and modify date are saved on insert or update

	/**
	 * Simple constructor.
	 */
	ThreadData() {
	}

	/**
	 * Creates new thread from db cursor.
	 * @param cursor input cursor.
	 * @param offset offset of used columns.
	 */
	public ThreadData(Cursor cursor, int offset) {
		// Expected column layout from offset: 0 id, 1 number, 2 type, 3 name, 4 archive, 5 sync, 6
		// sync finished, 7 modify date, 8 to 13 th_data1 to th_data6.
		setId(cursor.getLong(offset + 0));
		setNumber(cursor.getString(offset + 1));
		setType(cursor.getInt(offset + 2));
		setName(cursor.getString(offset + 3));
		setArchived(cursor.getInt(offset + 4));
		setSync(cursor.getInt(offset + 5));
		// Any positive value counts as finished, whereas archive and sync count as set only when
		// equal to 1.
		setSyncFinished(cursor.getInt(offset + 6) > 0 ? true : false);
		setLastModifyDate(cursor.getString(offset + 7));
		parse(cursor, offset);
	}

	/**
	 * Creates thread data from parcel.
	 */
	protected ThreadData(Parcel in) {
		// Fields must be read in exactly the order writeToParcel writes them. isSync,
		// allowedOperation and savePastSynchronizationParameters are not parcelled and come back
		// as their field defaults.
		id = in.readLong();
		number = in.readString();
		type = in.readInt();
		isArchived = in.readInt() == 1;
		name = in.readString();
		int dataSize = in.readInt();
		for(int i = 0; i < dataSize; i++) {
			data.put(in.readString(), in.readString());
		}
		isSyncFinished = (in.readInt() == 1 ? true : false);
		lastModifyDate = in.readString();
	}

	/**
	 * Creates thread data from json content.
	 * @param json json data.
	 */
	public ThreadData(JSONObject json) {
		if(json.has(KEY_THREAD_LOGIN)) {
			setNumber(json.optString(KEY_THREAD_LOGIN));
			setType(3);
		}
		// When both keys are present, this block runs second, so its number and type win.
		if(json.has(KEY_THREAD_GC)) {
			setNumber(json.optString(KEY_THREAD_GC));
			setType(4);
		}
		// optInt yields 0 for a missing key, and only 1 counts as archived. This private int
		// setter leaves isSync unchanged, unlike setArchived(boolean).
		setArchived(json.optInt(KEY_ARCHIVED));
	}

	/**
	 * Simple constructor with minimal setup of thread, without contact data.
	 * @param event source event.
	 * @param name thread name.
	 */
	public ThreadData(EventData event, String name) {
		setNumber(event.getNumber());
		setType(event.getType());
		setName(name);
	}


	/**
	 * Initialize thread with basic information and commonly used field.
	 * @param event source event.
	 * @param contactName name of contact.
	 * @param lookupKey lookup key of contact, stored in th_data1.
	 * @param thumbnailUri value stored in th_data2.
	 */
	private ThreadData(EventData event, String contactName, String lookupKey, String thumbnailUri) {
		setNumber(event.getNumber());
		setType(event.getType());
		setName(contactName);
		if(lookupKey != null) {
			data.put("th_data1", lookupKey);
		}
		if(thumbnailUri != null) {
			data.put("th_data2", thumbnailUri);
		}
	}

	/**
	 * Initialize thread with basic information and commonly used field with dates from json.
	 * @param event source event.
	 * @param contactName name of contact.
	 * @param lookupKey lookup key of contact, stored in th_data1.
	 * @param thumbnailUri value stored in th_data2.
	 * @param json json data.
	 */
	private ThreadData(EventData event, String contactName, String lookupKey, String thumbnailUri, JSONObject json) {
		setNumber(event.getNumber());
		setType(event.getType());
		setName(contactName);
		if(lookupKey != null) {
			data.put("th_data1", lookupKey);
		}
		if(thumbnailUri != null) {
			data.put("th_data2", thumbnailUri);
		}
		setSyncFinished(false);
		// A non-empty "sdt" value is stored as given; otherwise the event timestamp is formatted
		// in the default time zone without a zone suffix.
		String lastModifiedDate = json.optString("sdt");
		if(TextUtils.isEmpty(lastModifiedDate)) {
			long timestamp = event.getTimestamp();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestamp);
			// "yyy" still prints the full year, because SimpleDateFormat pads but never truncates
			// years for any count other than two.
			lastModifiedDate = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss").format(cal.getTime());
			setLastModifyDate(lastModifiedDate);
		} else {
			setLastModifyDate(lastModifiedDate);
		}
	}

	/**
	 * Initialize thread with basic information and commonly used field with contact.
	 * @param event source event.
	 * @param contact contact source of thread.
	 */
	public static ThreadData newInstanceFromContact(EventData event, Contact contact) {
		ThreadData threadData = new ThreadData(event, contact.getDisplayName(), contact.getLookupKey(), null);
		threadData.setSyncFinished(true);
		long timestamp = event.getTimestamp();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		threadData.setLastModifyDate(new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss").format(cal.getTime()));
		// Because of this flag, save(Context, ...) on a thread without an id neither inserts nor
		// updates these sync values, while the ContentProviderOperation builders still write them.
		threadData.savePastSynchronizationParameters = false;
		return threadData;
	}

	/**
	* Initialize thread with basic information and commonly used field with contact with json data with dates.
	* @param event source event.
	* @param contact contact source of thread.
	* @param json json data.
	*/
	public static ThreadData newInstanceFromContactwithJson(EventData event, Contact contact, JSONObject json) {
		ThreadData threadData = new ThreadData(event, contact.getDisplayName(), contact.getLookupKey(), null, json);
		return threadData;
	}

	/**
	 * Creates new thread from cursor.
	 * @param cursor db cursor.
	 */
	public ThreadData(Cursor cursor) {
		this(cursor, 0);
	}

	/**
	 * Sets db id of thread.
	 * @param id id.
	 */
	public ThreadData setId(long id) {
		this.id = id;
		return this;
	}

	/**
	 * Gets db id of thread.
	 * @return id of thread.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets contact number of thread.
	 * @param number number.
	 */
	public ThreadData setNumber(String number) {
		this.number = number;
		return this;
	}

	/**
	 * Gets contact number of thread.
	 * @return number.
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * Sets number type.
	 * @param type type of number.
	 */
	public ThreadData setType(int type) {
		this.type = type;
		return this;
	}

	/**
	 * Is synchronization finished.
	 * @return result.
	 */
	public boolean isSyncFinished() {
		return isSyncFinished;
	}

	/**
	 * Sets sync finished flag
	 * @param syncFinished flag.
	 */
	public ThreadData setSyncFinished(boolean syncFinished) {
		isSyncFinished = syncFinished;
		return this;
	}

	/**
	 * Gets last date of changed of archive state.
	 * @return date string.
	 */
	public String getLastModifyDate() {
		return lastModifyDate;
	}

	/**
	 * Sets last modify date.
	 * @param lastModifyDate date.
	 */
	public ThreadData setLastModifyDate(String lastModifyDate) {
		this.lastModifyDate = lastModifyDate;
		return this;
	}

	/**
	 * Gets type of number.
	 * @return type of number.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets name of thread.
	 * @param name name.
	 */
	public ThreadData setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Gets string value by key from map.
	 * @param key key of value.
	 * @return result.
	 */
	public String getData(String key) {
		return data.get(key);
	}

	/**
	 * Gets int value by key from map.
	 * @param key key of value.
	 * @return result.
	 */
	public int getDataInt(String key) {
		// A missing key yields 0; a stored value that is not an integer throws
		// NumberFormatException.
		return data.get(key) != null ? Integer.parseInt(data.get(key)) : 0;
	}

	/**
	 * Gets long value by key from map.
	 * @param key key of value.
	 * @return result.
	 */
	public long getDataLong(String key) {
		return data.get(key) != null ? Long.parseLong(data.get(key)) : 0;
	}

	/**
	 * Gets double value by key from map.
	 * @param key key of value.
	 * @return result.
	 */
	public double getDataDouble(String key) {
		return data.get(key) != null ? Double.parseDouble(data.get(key)) : 0;
	}

	/**
	 * Gets float value by key from map.
	 * @param key key of value.
	 * @return result.
	 */
	public float getDataFloat(String key) {
		return data.get(key) != null ? Float.parseFloat(data.get(key)) : 0;
	}

	/**
	 * Gets boolean value by key from map.
	 * @param key key of value.
	 * @return result.
	 */
	public boolean getDataBoolean(String key) {
		// A missing key or any value other than "true" (ignoring case) yields false.
		return data.get(key) != null ? Boolean.parseBoolean(data.get(key)) : false;
	}


	/**
	 * Sets string data for key.
	 * @param key key.
	 * @param data string data.
	 * @return this.
	 */
	public ThreadData setData(String key, String data) {
		this.data.put(key, data);
		return this;
	}

	/**
	 * Sets int data for key.
	 * @param key key.
	 * @param data int data.
	 * @return this.
	 */
	public ThreadData setData(String key, int data) {
		this.data.put(key, Integer.toString(data));
		return this;
	}

	/**
	 * Sets long data for key.
	 * @param key key.
	 * @param data long data.
	 * @return this.
	 */
	public ThreadData setData(String key, long data) {
		this.data.put(key, Long.toString(data));
		return this;
	}

	/**
	 * Sets boolean data for key.
	 * @param key key.
	 * @param data boolean data.
	 * @return this.
	 */
	public ThreadData setData(String key, boolean data) {
		this.data.put(key, Boolean.toString(data));
		return this;
	}

	/**
	 * Gets all thread data.
	 * @return data.
	 */
	public Map<String, String> getAllData() {
		// This returns the live map, so changes made by the caller become part of the saved values
		// and of equals.
		return data;
	}

	/**
	 * Gets name of thread.
	 * @return name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets allowed db operation.
	 * @return operation.
	 */
	public Operation getAllowedOperation() {
		return allowedOperation;
	}

	/**
	 * Sets allowed operation.
	 * @param operation operation.
	 */
	public void setAllowedOperation(Operation operation) {
		allowedOperation = operation;
	}

	/**
	 * Gets content uri.
	 * @return uri.
	 */
	protected Uri getContentUri() {
		return ThreadsContract.DataColumns.CONTENT_URI;
	}

	/**
	 * Sets archived state.
	 * @param archived state.
	 */
	private ThreadData setArchived(int archived) {
		isArchived = archived == 1 ? true : false;
		return this;
	}

	/**
	 * Sets sync state.
	 * @param sync state.
	 */
	private ThreadData setSync(int sync) {
		isSync = sync == 1 ? true : false;
		return this;
	}

	/**
	 * Sets sync boolean state.
	 * @param sync state.
	 */
	private ThreadData setSync(boolean sync) {
		isSync = sync;
		return this;
	}

	/**
	 * Sets archived state.
	 * @param archived state.
	 */
	public ThreadData setArchived(boolean archived) {
		isArchived = archived;
		// Changing the archived state through this setter always marks the thread as changed for
		// synchronization.
		setSync(true);
		return this;
	}

	/**
	 * Checks if thread is archived.
	 * @return result.
	 */
	public boolean isArchived() {
		return isArchived;
	}

	/**
	 * Checks if thread is sync.
	 * @return result.
	 */
	public boolean isSync() {
		return isSync;
	}

	/**
	 * Create content values from thread data.
	 * @return content values.
	 */
	public ContentValues createContentValues() {
		ContentValues values = new ContentValues();
		values.put("th_number", getNumber());
		values.put("th_type", getType());
		values.put("th_name", getName());
		values.put("th_archive", isArchived());
		values.put("th_sync", isSync());
		// Map entries are written after the fixed columns, so a key equal to th_number, th_type,
		// th_name, th_archive or th_sync replaces that value; the sync-finished flag and modify
		// date come later and cannot be overridden this way.
		for(Map.Entry<String, String> entry : getAllData().entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}
		values.put("th_sync_finished", isSyncFinished());
		values.put("th_last_modify_date", getLastModifyDate());
		return values;
	}

	/**
	 * Creates content values from data and possibility replace details.
	 * @param number received contact number.
	 * @param type received type.
	 * @return values.
	 */
	private ContentValues createContentValues(String number, int type) {
		ContentValues values = new ContentValues();
		values.put("th_number", number);
		values.put("th_type", type);
		values.put("th_name", getName());
		values.put("th_archive", isArchived());
		values.put("th_sync", isSync());
		// Map entries are written after the fixed columns, so a key equal to th_number, th_type,
		// th_name, th_archive or th_sync replaces that value.
		for(Map.Entry<String, String> entry : getAllData().entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}
		// When this flag is off, an update leaves the stored sync-finished flag and modify date as
		// they were, and an insert omits both columns.
		if(savePastSynchronizationParameters) {
			values.put("th_sync_finished", isSyncFinished());
			values.put("th_last_modify_date", getLastModifyDate());
		}
		return values;
	}

	/**
	 * Saves valid thread in database.
	 * @param context application context.
	 * @param number contact number used to find the thread.
	 * @param type number type used to find the thread.
	 * @param delete operation delete.
	 */
	public void save(Context context, String number, int type, boolean delete) {
		if(getId() < 0) {
			// With no stored id, the row is looked up by number and type. When the query returns
			// null, nothing is inserted, updated or deleted and the id stays unchanged.
			Cursor cursor = context.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, SELECTION_THREADS, new String[] {number, Integer.toString(type)}, null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					ThreadData threadData = new ThreadData(cursor, 0);
					if(delete) {
						// The matched row is deleted by its id, and this object's id stays
						// negative.
						context.getContentResolver().delete(Uri.withAppendedPath(getContentUri(), Long.toString(threadData.getId())), null, null);
					} else {
						setId(threadData.getId());
						// equals compares only number, type, name, archived flag and data map, so
						// when only the sync flag, sync-finished flag or modify date differ, the
						// row is not updated.
						if(!threadData.equals(this)) {
							context.getContentResolver().update(Uri.withAppendedPath(getContentUri(), Long.toString(threadData.getId())), createContentValues(number, type), null, null);
						}
					}
				} else {
					// The new row id is parsed from the last path segment of the returned uri; a
					// non-numeric segment throws NumberFormatException.
					setId(Long.parseLong(context.getContentResolver().insert(getContentUri(), createContentValues(number, type)).getLastPathSegment()));
				}
				cursor.close();
			}
		} else {
			if(delete) {
				context.getContentResolver().delete(Uri.withAppendedPath(getContentUri(), Long.toString(getId())), null, null);
			} else {
				// A known id takes the no-argument values, which use this object's own number and
				// type and always write the sync-finished flag and modify date.
				context.getContentResolver().update(Uri.withAppendedPath(getContentUri(), Long.toString(getId())), createContentValues(), null, null);
			}
		}
	}

	/**
	 * Saves valid thread in database.
	 * @param context application context.
	 * @param delete operation delete.
	 */
	public void save(Context context, boolean delete) {
		save(context, getNumber(), getType(), delete);
	}

	/**
	 * Deletes thread from db.
	 * @param context application context.
	 */
	public void delete(Context context) {
		save(context, getNumber(), getType(), true);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor.
		dest.writeLong(id);
		dest.writeString(number);
		dest.writeInt(type);
		dest.writeInt(isArchived ? 1 : 0);
		dest.writeString(name);
		dest.writeInt(data.size());
		for(Map.Entry<String, String> entry : data.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
		dest.writeInt(isSyncFinished ? 1 : 0);
		dest.writeString(lastModifyDate);
	}

	public static final Parcelable.Creator<ThreadData> CREATOR = new Parcelable.Creator<ThreadData>() {
		public ThreadData createFromParcel(Parcel in) {
			return new ThreadData(in);
		}

		public ThreadData[] newArray(int size) {
			return new ThreadData[size];
		}
	};

	/**
	 * Gets insert operation.
	 * @return operation.
	 */
	public ContentProviderOperation getInsertOperation() {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getContentUri());
		builder.withValues(createContentValues());
		return builder.build();
	}

	/**
	 * Gets update operation.
	 * @return operation.
	 */
	public ContentProviderOperation getUpdateOperation() {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(getContentUri(), Long.toString(getId())));
		builder.withValues(createContentValues());
		return builder.build();
	}

	/**
	 * Gets insert or update operation
	 */
	public ContentProviderOperation getInsertOrUpdateOperation() {
		ContentProviderOperation operation;
		// Only exactly -1 selects insert, while save treats any negative id as not yet stored.
		if(getId() == -1) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getContentUri());
			builder.withValues(createContentValues());
			operation = builder.build();
		} else {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(getContentUri(), Long.toString(getId())));
			builder.withValues(createContentValues());
			operation = builder.build();
		}
		return operation;
	}

	/**
	 * Updates information in local thread with remote data.
	 * @param threadData source of the archived state.
	 */
	public void updateTo(ThreadData threadData) {
		// Only the archived state is copied; isSync is not touched.
		isArchived = threadData.isArchived();
	}

	/**
	 * Parse data from cursor for additional data in extended class.
	 * @param cursor cursor.
	 * @param offset offset.
	 */
	protected void parse(Cursor cursor, int offset) {
		// Empty or null columns are skipped, so they stay absent from the map instead of being
		// stored as empty strings.
		setDataNoEmpty("th_data1", cursor.getString(offset + 8)).
				setDataNoEmpty("th_data2", cursor.getString(offset + 9)).
				setDataNoEmpty("th_data3", cursor.getString(offset + 10)).
				setDataNoEmpty("th_data4", cursor.getString(offset + 11)).
				setDataNoEmpty("th_data5", cursor.getString(offset + 12)).
				setDataNoEmpty("th_data6", cursor.getString(offset + 13));
	}

	/**
	 * Sets data for column if is not null and empty.
	 * @param column column name.
	 * @param data data string.
	 * @return this.
	 */
	private ThreadData setDataNoEmpty(String column, String data) {
		if(!TextUtils.isEmpty(data)) {
			this.data.put(column, data);
		}
		return this;
	}

	@Override
	public String toString() {
		return "ThreadData{" +
				"id=" + id +
				", number='" + number + '\'' +
				", type=" + type +
				", name='" + name + '\'' +
				", data=" + data +
				", allowedOperation=" + allowedOperation +
				", isArchived=" + isArchived +
				", isSync=" + isSync +
				", isSyncFinished=" + isSyncFinished +
				", lastModifyDate=" + lastModifyDate +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		ThreadData that = (ThreadData) o;

		if(type != that.type) return false;
		if(isArchived != that.isArchived) return false;
		if(number != null ? !number.equals(that.number) : that.number != null) return false;
		if(name != null ? !name.equals(that.name) : that.name != null) return false;
		return !(data != null ? !data.equals(that.data) : that.data != null);

	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal threads hash alike.
		int result = number != null ? number.hashCode() : 0;
		result = 31 * result + type;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (data != null ? data.hashCode() : 0);
		result = 31 * result + (isArchived ? 1 : 0);
		return result;
	}
}
