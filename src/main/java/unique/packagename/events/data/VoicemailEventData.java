/*
 * A voicemail event that keeps its call duration in the generic column data1 and its voicemail id
 * in data2 through the inherited data accessors. It reports type 2 and uses the voicemail content
 * URI, and its parceling adds no fields of its own.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import unique.packagename.events.EventsContract;

public class VoicemailEventData extends EventData {

	public VoicemailEventData() {
		super();
	}

	public VoicemailEventData(EventData data) {
		super(data);
	}

	public VoicemailEventData(Cursor cursor) {
		super(cursor);
	}

	@Override
	public EventData getNewData() {
		return new VoicemailEventData();
	};

	@Override
	protected Uri getContentUri() {
		return EventsContract.VoiceMail.CONTENT_URI;
	}

	public int getCallDuration() {
		// The duration is read back as an int from the same data1 key that setCallDuration writes.
		return getDataInt("data1");
	}

	public void setCallDuration(int duration) {
		setData("data1", duration);
	}

	public void setVoiceMailId(int id) {
		setData("data2", id);
	}

	public int getVoiceMailId() {
		return getDataInt("data2");
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	protected VoicemailEventData(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<VoicemailEventData> CREATOR = new Parcelable.Creator<VoicemailEventData>() {
		public VoicemailEventData createFromParcel(Parcel source) {
			return new VoicemailEventData(source);
		}

		public VoicemailEventData[] newArray(int size) {
			return new VoicemailEventData[size];
		}
	};
}
