/*
 * Holds an image attachment event and works out where its files lie on disk. A file is known
 * either by its temporary name in data2, taken from the local picture path before upload, or by
 * the attachment source id in data1. The resolve methods prefer the source id and fall back to the
 * temporary name. buildPath turns either identifier into a full path for the original or its
 * thumbnail, while getPropertiesSection and getMetadataJsonString render the attachment as the
 * text and JSON sent with the message. Extension, content type and web API type are overridable,
 * so the video attachment reuses the same layout.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.StorageUtils;

public class ImageAttachmentEventData extends EventData {

    /**
     * Templates for the properties section: RID is the source id, type the web API type, ext the
     * extension, and or is always passed 0. The caption variant adds the caption at the end.
     */
    private static final String AttFormat = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d']";
    private static final String AttFormatCaption = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d' caption:'%s']";
    private static final String TAG = "ImageAttachmentEventData";
    public static final String EXTENSION = ".jpg";
    public static final String THUMB_PREFIX = "thumb_";

    public ImageAttachmentEventData(SipFormattedUri formattedUri, long dateOfCreation, int status, String pathToFile) {
        super(formattedUri, dateOfCreation, status);
        // Subtype 2 marks an image; subclasses overwrite it after this constructor runs.
        setSubtype(2);
        if (!TextUtils.isEmpty(pathToFile)) setTemporaryFilenameFromPath(pathToFile);
    }

    public ImageAttachmentEventData(Cursor cursor) {
        super(cursor);
    }

    public ImageAttachmentEventData() {}

    @Override
    public EventData getNewData() {
        return new ImageAttachmentEventData();
    }

    public ImageAttachmentEventData(EventData ed) {
        super(ed);
    }

    public static ImageAttachmentEventData newOutgoingAttachment(SipFormattedUri formattedUri, String pathToFile) {
        ImageAttachmentEventData imageAttachment = new ImageAttachmentEventData(formattedUri, new Date().getTime(), 0, pathToFile);
        // The conf id is six characters of a random UUID, indices 2 to 8, so "1b4e28ba-2fa1-..."
        // gives "4e28ba".
        imageAttachment.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return imageAttachment;
    }

    public ImageAttachmentEventData setAttSourceId(String value) {
        setData("data1", value);
        return this;
    }

    public void setTemporaryFilenameFromPath(String value) {
        setTemporaryFilemame(getFilenameFromPath(value));
    }

    public String getTempOrigPath() {
        return buildPath("", getTemporaryFilename());
    }

    public String getTempThumbPath() {
        return buildPath(THUMB_PREFIX, getTemporaryFilename());
    }

    public String resolveOrigPath() {
        return buildResolvePath("");
    }

    public String resolveThumpPath() {
        return buildResolvePath(THUMB_PREFIX);
    }

    /**
     * Tries the source id first; if that gives an empty path it falls back to the temporary name,
     * and it returns "" when neither is set.
     */
    private String buildResolvePath(String prefix) {
        String path = buildPath(prefix, getAttachmentSourceId());

        if (TextUtils.isEmpty(path)) {
            path = buildPath(prefix, getTemporaryFilename());

            if (TextUtils.isEmpty(path)) {
                return "";
            }
        }

        return path;
    }

    /**
     * The caption and the replied message go into the metadata. Without either the result is "",
     * not an empty JSON object.
     */
    @Override
    protected String getMetadataJsonString() {
        String caption = getCaption();
        if (!TextUtils.isEmpty(caption) || eventDataReplay != null) {
            MetadataJson metadataJson = new MetadataJson();
            metadataJson.setCaption(caption);
            if (eventDataReplay != null) {
                MetadataReplay metadataReplay = new MetadataReplay();
                // The replied-to message is referenced only by its conf id.
                metadataReplay.setId(eventDataReplay.getConfId());
                metadataJson.setMetadataReplay(metadataReplay);
            }

            return new Gson().toJson(metadataJson);
        }

        return "";
    }

    public String getOrigPath() {
        return buildPath("", getAttachmentSourceId());
    }

    public String getThumpPath() {
        return buildPath(THUMB_PREFIX, getAttachmentSourceId());
    }

    /**
     * Thumbnails always go to the default attachments folder with the thumb_ prefix. Originals go
     * to the public folder when flag 1 is set and to the hidden one otherwise. For fileId "abc"
     * and prefix "thumb_" the result is the folder plus "thumb_abc.jpg". An empty id gives "", so
     * callers can test for it.
     */
    protected String buildPath(String prefix, String fileId) {
        if (TextUtils.isEmpty(fileId)) return "";

        return (prefix.equals(THUMB_PREFIX))
                ? StorageUtils.getFolder("attachments/") + prefix + fileId + getThumbExtension()
                : (hasFlag(1))
                ? StorageUtils.getFolder("attachments/", StorageUtils.StorageType.PUBLIC) + fileId + getExtension()
                : StorageUtils.getFolder("attachments/", StorageUtils.StorageType.HIDDEN) + fileId + getExtension();
    }

    /**
     * Returns the text between the last slash and the last dot, so "/sdcard/DCIM/pic.jpg" gives
     * "pic". The path needs a dot after its last slash; otherwise the end index lies before the
     * start and substring throws.
     */
    protected String getFilenameFromPath(String pathToFile) {
        return pathToFile.substring((pathToFile.lastIndexOf("/") + 1), (pathToFile.lastIndexOf(".")));
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Image.CONTENT_URI;
    }

    public String getAttachmentSourceId() {
        return getData("data1");
    }

    public String getTemporaryFilename() {
        return getData("data2");
    }

    public ImageAttachmentEventData setTemporaryFilemame(String filename) {
        setData("data2", filename);
        return this;
    }

    @Override
    public String getPropertiesSection() {
        if (TextUtils.isEmpty(getCaption())) {
            // Locale.US keeps the %d digits in ASCII whatever the device locale.
            return String.format(Locale.US, AttFormat, getAttachmentSourceId(), getWebApiType(), getExtension(), 0);
        } else {
            return String.format(Locale.US, AttFormatCaption, getAttachmentSourceId(), getWebApiType(), getExtension(), 0, getCaption());
        }
    }

    @Override
    public String getEmailString() {
        // Rebuilds a file name from the resolved original path: the folder and extension are
        // stripped, then getExtension is appended again.
        return getFilenameFromPath(resolveOrigPath()) + getExtension();
    }

    public String getAttachmentContentType() {
        return "image/jpeg";
    }

    public String getCaption() {
        return getData("data5");
    }

    public String getExtension() {
        return EXTENSION;
    }

    public String getThumbExtension() {
        return EXTENSION;
    }

    public int getWebApiType() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ImageAttachmentEventData(Parcel in) {
        super(in);
    }

    /**
     * Parcelable needs this creator so that unparcelling yields this subclass rather than the base
     * type; the parcel layout is the one the base class writes.
     */
    public static final Parcelable.Creator<ImageAttachmentEventData> CREATOR = new Parcelable.Creator<ImageAttachmentEventData>() {
        public ImageAttachmentEventData createFromParcel(Parcel source) {
            return new ImageAttachmentEventData(source);
        }

        public ImageAttachmentEventData[] newArray(int size) {
            return new ImageAttachmentEventData[size];
        }
    };

    @Override
    public EventData cloneDataToForward(String desitnaionNumber, String password, int status) {
        ImageAttachmentEventData newImage = (ImageAttachmentEventData) super.cloneDataToForward(desitnaionNumber, password, status);

        // Only an image with no source id but a temporary file gets its own files. The copy
        // receives a fresh temporary name from the current time, and both thumbnail and original
        // are copied to it, so the two events do not share files. A failed copy is logged and the
        // copy is still returned.
        if (TextUtils.isEmpty(getAttachmentSourceId())
                && !TextUtils.isEmpty(getTemporaryFilename())) {
            newImage.setTemporaryFilemame(Long.toString((new Date()).getTime()));
            try {
                StorageUtils.copyFile(getTempThumbPath(), newImage.getTempThumbPath());
                StorageUtils.copyFile(getTempOrigPath(), newImage.getTempOrigPath());
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }

        return newImage;
    }

    public boolean hasDownloadFullContent() {
        return getDataBoolean("data7");
    }

    public void setDownloadFullContent(boolean value) {
        setData("data7", value);
    }
}
