package unique.packagename.events.json;

import com.google.gson.annotations.SerializedName;

/**
 * JSON block sent between the properties section and the text of a message: the reply, the
 * caption, the media length in milliseconds and the file details. Unset fields are left out.
 */
public class MetadataJson {

    @SerializedName("replay")
    private MetadataReplay metadataReplay;

    @SerializedName("caption")
    private String caption;

    @SerializedName("duration")
    private Integer duration;

    @SerializedName("filename")
    private String filename;

    @SerializedName("size")
    private Long size;

    @SerializedName("contentType")
    private String contentType;

    public MetadataReplay getMetadataReplay() {
        return metadataReplay;
    }

    public void setMetadataReplay(MetadataReplay metadataReplay) {
        this.metadataReplay = metadataReplay;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
