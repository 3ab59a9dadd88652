/*
 * Describes a generic file attachment event built from StorageUtils.FileMetadata. It reuses the
 * image attachment flow with subtype 6 and web API type 6, but reads its extension (data3) and
 * content type (data6) from stored data instead of fixed values. The source URI is kept in data4,
 * the file name in data5, and the size goes through setSize. getMetadataJsonString sends the name,
 * size and content type, and setFileMetadata applies those same fields from received metadata.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.StorageUtils;

public class FileEventData extends ImageAttachmentEventData {

    private static final String TAG = "FileEventData";

    private static final String KEY_JSON_SIZE = "size";
    private static final String KEY_JSON_FILENAME = "filename";
    private static final String KEY_JSON_CONTENT_TYPE = "contentType";

    public static FileEventData newOutgoingFile(@NonNull SipFormattedUri to, @NonNull StorageUtils.FileMetadata metadata) {
        FileEventData data = new FileEventData(to, new Date().getTime(), 0, metadata);
        // Outgoing files start dirty, unlike the audio factory. The conf id is six hex characters
        // from a random UUID.
        data.setDirty(true);
        data.setConfId(UUID.randomUUID().toString().substring(2,8));
        return data;
    }

    public FileEventData(SipFormattedUri to, long timestamp, int direction, StorageUtils.FileMetadata metadata) {
        // No media path goes to the parent. resolveUri locates the file through the URI in data4
        // instead.
        super(to, timestamp, direction, "");
        setSubtype(6);
        setData("data4", metadata.uri.toString());
        setData("data5", metadata.filename);
        setData("data3", metadata.extension);
        setData("data6", metadata.contentType);
        setSize(metadata.size);
    }

    public FileEventData(Cursor c) {
        super(c);
    }

    public FileEventData() {
    }

    public FileEventData(EventData data) {
        super(data);
    }

    @Override
    public String getExtension(){
        return getData("data3");
    }

    @Override
    public String getAttachmentContentType(){
        return getData("data6");
    }

    @Override
    public
    String getEmailString() {
        return super.getEmailString();
    }

    @Override
    public int getWebApiType() {
        return 6;
    }

    @Override
    protected String getMetadataJsonString() {
        MetadataJson metadataJson = new MetadataJson();
        metadataJson.setFilename(getData("data5"));
        metadataJson.setSize(getSize());
        metadataJson.setContentType(getData("data6"));
        if(eventDataReplay != null){
            MetadataReplay metadataReplay = new MetadataReplay();
            metadataReplay.setId(eventDataReplay.getConfId());
            metadataJson.setMetadataReplay(metadataReplay);
        }
        return new Gson().toJson(metadataJson);
    }

    public void setFileMetadata(MetadataJson metadataJson){
        setData("data5", metadataJson.getFilename());
        // getSize() must be non-null here because longValue() is called on it. The value is
        // written straight to the "size" key.
        setData("size", metadataJson.getSize().longValue());
        setData("data6", metadataJson.getContentType());
    }

    public String getTemporaryUri(){
        return getData("data4");
    }

    public void setTemporaryUri(String temporaryUri) {
        setData("data4", temporaryUri);
    }

    public Uri resolveUri() {
        String uri = getTemporaryUri();
        // A stored temporary URI wins. Otherwise the parent's resolved original path is parsed, so
        // a plain file path becomes a scheme-less Uri.
        return Uri.parse(TextUtils.isEmpty(uri) ? super.resolveOrigPath() : uri);
    }

    @Override
    @Deprecated
    public String getTempThumbPath() {
        return super.getTempThumbPath();
    }

    @Override
    public EventData getNewData() {
        return new FileEventData();
    }

    @Override
    @Deprecated
    public String getThumpPath() {
        return super.getThumpPath();
    }

    @Override
    public EventData cloneDataToForward(String to, String from, int direction) {
        FileEventData forward = (FileEventData) super.cloneDataToForward(to, from, direction);
        // The temporary file is copied only for an attachment with no source id. The forward's
        // temporary name becomes the current time in milliseconds, and a failed copy clears it to
        // "".
        if (TextUtils.isEmpty(getAttachmentSourceId())) {
            try {
                if (!TextUtils.isEmpty(getTemporaryFilename())) {
                    forward.setTemporaryFilemame(Long.toString(new Date().getTime()));
                    // The getTemporaryFilename values are passed to copyFile as the source and
                    // target paths.
                    StorageUtils.copyFile(getTemporaryFilename(), forward.getTemporaryFilename());
                }
            } catch (IOException e) {
                forward.setTemporaryFilemame("");
                Log.e(TAG, "", e);
            }
        }
        return forward;
    }
}
