/*
 * Extends the image attachment with video specifics: a .mp4 extension, the video content URI, web
 * API type 1, and a duration in milliseconds. The duration is read from the file when the event is
 * built from a path and is kept in data4. File paths, path resolution and forwarding are
 * inherited. Because getThumbExtension is not overridden, thumbnails keep the image extension
 * while originals use .mp4. The metadata JSON always carries the duration, and adds the caption
 * and reply when present.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class VideoAttachmentEventData extends ImageAttachmentEventData {

    public static final String TAG = "VideoAttachmentEventD";
    /**
     * Hides the image constant; getExtension returns this one, and buildPath calls getExtension,
     * so originals end in .mp4.
     */
    public static final String EXTENSION = ".mp4";

    public VideoAttachmentEventData(SipFormattedUri formattedUri, long dateOfCreation, int status, String pathToFile) {
        super(formattedUri, dateOfCreation, status, pathToFile);
        // Replaces the subtype 2 set by the image constructor.
        setSubtype(3);
        // Unlike the temporary name, which the parent sets only for a non-empty path, the duration
        // is read without checking the path for emptiness.
        setData("data4", getDurationFromFile(pathToFile));
    }

    public VideoAttachmentEventData(Cursor cursor) {
        super(cursor);
    }

    public VideoAttachmentEventData() {}

    public VideoAttachmentEventData(EventData ed) {
        super(ed);
    }

    public static VideoAttachmentEventData newOutgoingAttachment(SipFormattedUri formattedUri, String pathToFile) {
        VideoAttachmentEventData videoAttachment = new VideoAttachmentEventData(formattedUri, new Date().getTime(), 0, pathToFile);
        videoAttachment.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return videoAttachment;
    }

    @Override
    public EventData getNewData() {
        return new VideoAttachmentEventData();
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Video.CONTENT_URI;
    }

    @Override
    public int getWebApiType() {
        // Fills the type field of the inherited properties section, where an image uses 0.
        return 1;
    }

    @Override
    public String getAttachmentContentType() {
        return "video/mp4";
    }

    @Override
    public String getExtension() {
        return EXTENSION;
    }

    @Override
    protected String getMetadataJsonString() {
        // Unlike the image version, this always returns JSON, because the duration is included
        // even with no caption or reply.
        MetadataJson metadataJson = new MetadataJson();

        //Duration
        metadataJson.setDuration(getDuration());

        //Caption
        String caption = getCaption();
        if (!TextUtils.isEmpty(caption)) {
            metadataJson.setCaption(caption);
        }

        //Replay
        if (eventDataReplay != null) {
            MetadataReplay metadataReplay = new MetadataReplay();
            metadataReplay.setId(eventDataReplay.getConfId());
            metadataJson.setMetadataReplay(metadataReplay);
        }

        return new Gson().toJson(metadataJson);
    }

    @Override
    public String getEmailString() {
        return super.getEmailString();
    }

    @Override
    public String getCaption() {
        return getData("data5");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected VideoAttachmentEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<VideoAttachmentEventData> CREATOR = new Parcelable.Creator<VideoAttachmentEventData>() {
        public VideoAttachmentEventData createFromParcel(Parcel source) {
            return new VideoAttachmentEventData(source);
        }

        public VideoAttachmentEventData[] newArray(int size) {
            return new VideoAttachmentEventData[size];
        }
    };

    /**
     * Returns the duration metadata in milliseconds as an int, or 0 when the retriever reports
     * none. The retriever is released in finally, whether reading succeeded or threw.
     */
    private int getDurationFromFile(String file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String time;
        try {
            retriever.setDataSource(file);
            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // the duration is already read
            }
        }

        return TextUtils.isEmpty(time) ? 0 : Integer.parseInt(time);
    }

    public int getDuration() {
        return getDataInt("data4");
    }
}
