package unique.packagename.events.data.thread.params;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.ThreadsContract;

/**
 * One row of thread_params: a value of kind mime_type attached to a thread, with its fields in
 * data1..data5.
 */
public class ThreadParamData {

	private long id = -1;
	private int mimeType;
	private Map<String, String> data = new HashMap<String, String>();

	protected ThreadParamData(int mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Reads the thread_params columns from offset: _id, thread_id, mime_type, data1..data5. Empty
	 * columns (as in a thread joined with no params) leave the data map empty.
	 */
	protected ThreadParamData(Cursor cursor, int offset) {
		id = cursor.isNull(offset) ? -1 : cursor.getLong(offset);
		mimeType = cursor.getInt(offset + 2);
		for (int i = 1; i <= 5; i++) {
			String value = cursor.getString(offset + 2 + i);
			if (!TextUtils.isEmpty(value)) {
				data.put("data" + i, value);
			}
		}
	}

	public static Uri getContentUri() {
		return ThreadsContract.ThreadParams.CONTENT_URI;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Map<String, String> getAllData() {
		return data;
	}

	protected String getData(String key) {
		return data.get(key);
	}

	protected void setData(String key, String value) {
		data.put(key, value);
	}

	/**
	 * Inserts the row for the thread (or updates it when it has an id); with delete, removes it.
	 */
	public void save(Context context, long threadId, boolean delete) {
		if (delete) {
			if (id >= 0) {
				context.getContentResolver().delete(Uri.withAppendedPath(getContentUri(), Long.toString(id)), null, null);
				id = -1;
			}
			return;
		}
		ContentValues values = new ContentValues();
		values.put(ThreadsContract.ThreadParams.THREAD_ID, threadId);
		values.put(ThreadsContract.ThreadParams.MIME_TYPE, mimeType);
		for (Map.Entry<String, String> entry : data.entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}
		if (id < 0) {
			id = Long.parseLong(context.getContentResolver().insert(getContentUri(), values).getLastPathSegment());
		} else {
			context.getContentResolver().update(Uri.withAppendedPath(getContentUri(), Long.toString(id)), values, null, null);
		}
	}

	/**
	 * Equal when kind and stored fields match; the row id is not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ThreadParamData that = (ThreadParamData) o;
		return mimeType == that.mimeType && data.equals(that.data);
	}

	@Override
	public int hashCode() {
		return 31 * mimeType + data.hashCode();
	}
}
