package unique.packagename.events.json;

import com.google.gson.annotations.SerializedName;

/**
 * The message an event replies to, named by its confirmation id.
 */
public class MetadataReplay {

    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
