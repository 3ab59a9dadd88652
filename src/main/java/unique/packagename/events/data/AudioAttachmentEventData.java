/*
 * Describes an audio attachment event. It reuses the image attachment storage and upload path, but
 * marks the event with subtype 4, reports WAV content and keeps the clip length in milliseconds
 * under data4. The length is read from the file through MediaMetadataRetriever when the event is
 * built. When the metadata JSON is made and the stored value is not positive, the length is read
 * again from the original file.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class AudioAttachmentEventData extends ImageAttachmentEventData {

    private static final String TAG = "AudioAttachmentEventD";

    public AudioAttachmentEventData(SipFormattedUri to, long timestamp, int direction, String mediaPath) {
        super(to, timestamp, direction, mediaPath);
        setSubtype(4);
        // Subtype is set before the duration. The duration is 0 when the file is missing or
        // unreadable, and getMetadataJsonString retries it later.
        setData("data4", calculateDurationFromAudioFile(mediaPath));
    }

    public static AudioAttachmentEventData newOutgoingAttachment(SipFormattedUri to, String origPath) {
        AudioAttachmentEventData eventData = new AudioAttachmentEventData(to, new Date().getTime(), 0, origPath);
        // The conf id is six characters of a random UUID. The slice from index 2 to 8 lies inside
        // the first hyphen-free block, so it is always six hex digits: 3f2a9c1e-... gives
        // "2a9c1e".
        eventData.setConfId(UUID.randomUUID().toString().substring(2,8));
        return eventData;
    }

    public AudioAttachmentEventData(Cursor c) {
        super(c);
    }

    public AudioAttachmentEventData() {
    }

    public AudioAttachmentEventData(EventData data) {
        super(data);
    }

    @Override
    public EventData getNewData() {
        return new AudioAttachmentEventData();
    }

    @Override
    protected String getMetadataJsonString() {
        MetadataJson metadataJson = new MetadataJson();
        // The stored duration is preferred. A zero or negative value falls back to probing the
        // original file, which itself yields 0 if the file is gone.
        int duration = getAudioDurationInMils();
        if (duration > 0) {
            metadataJson.setDuration(duration);
        } else {
            metadataJson.setDuration(calculateDurationFromAudioFile(getOrigPath()));
        }
        // When eventDataReplay is set, its conf id is embedded as the MetadataReplay id.
        if(eventDataReplay != null){
            MetadataReplay metadataReplay = new MetadataReplay();
            metadataReplay.setId(eventDataReplay.getConfId());
            metadataJson.setMetadataReplay(metadataReplay);
        }
        return new Gson().toJson(metadataJson);
    }
    
    @Override
    protected Uri getContentUri() {
        return EventsContract.Audio.CONTENT_URI;
    }

    @Override
    public int getWebApiType() {
        return 2;
    }

    @Override
    public String getAttachmentContentType(){
        return "audio/wav";
    }

    @Override
    public String getExtension(){
        return ".wav";
    }

    public int getAudioDurationInMils() {
        String strDuration = getData("data4");
        // An empty or missing data4 reads as 0. Any other non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        return TextUtils.isEmpty(strDuration) ? 0 : Integer.parseInt(strDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected AudioAttachmentEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AudioAttachmentEventData> CREATOR = new Parcelable.Creator<AudioAttachmentEventData>() {
        @Override
        public AudioAttachmentEventData createFromParcel(Parcel source) {
            return new AudioAttachmentEventData(source);
        }

        @Override
        public AudioAttachmentEventData[] newArray(int size) {
            return new AudioAttachmentEventData[size];
        }
    };

    @Override
    public
    String getEmailString() {
        return super.getEmailString();
    }

    private int calculateDurationFromAudioFile(String path){
        int duration = 0;
        // A missing file skips the retriever entirely and yields 0.
        if (new File(path).exists()) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String strDuration;
                try {
                    retriever.setDataSource(path);
                    strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    // Release runs in finally, so the retriever's native resources are freed even
                    // when setDataSource throws.
                    retriever.release();
                }
                // extractMetadata returns milliseconds as text, such as "5230" for a 5.23 s clip.
                // A null or empty result keeps 0.
                if (!TextUtils.isEmpty(strDuration)) {
                    duration = Integer.parseInt(strDuration);
                }
            } catch(IllegalArgumentException | IOException e) {
                // Errors from setDataSource or release are logged and leave the duration at 0.
                Log.e(TAG, "Cannot calculate duration for:"+path, e);
            }
        }
        return duration;
    }

    public int getDuration() {
        // Reads the same data4 value as getAudioDurationInMils, through the parent's integer
        // accessor.
        return getDataInt("data4");
    }

}
