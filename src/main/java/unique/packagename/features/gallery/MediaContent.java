package unique.packagename.features.gallery;

/**
 * A picture or video of the media store: its row id, file path and the album (bucket) it is in.
 */
public class MediaContent {

    private final String mId;
    private final String mPath;
    private final String mBucket;

    public MediaContent(String id, String path, String bucket) {
        mId = id;
        mPath = path;
        mBucket = bucket;
    }

    public String getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    public String getBucket() {
        return mBucket;
    }
}
