package unique.packagename.features.avatar;

/**
 * Told by AvatarManager when an avatar file has arrived; may be called on a background thread.
 */
public interface IAvatarListener {

    void onNewAvatarDownloaded(String photoPath);

    void onNewAvatarThumbnailDownloaded(String photoThumbnailPath);

    void onMyProfileAvatarDownloaded();
}
