/*
 * Downloads avatars and profile videos over HTTP into the avatars folder and uploads new ones as
 * multipart posts, all through one OkHttpClient. Every request is built by request(), which adds
 * Basic authorization and the app's user agent, and is sent synchronously. Because Android forbids
 * network calls on the main thread, callers other than getMyAvatar must run these calls on a
 * background thread. A successful download evicts that path from AppImageLoader and, for user
 * avatars, notifies the registered listeners. Uploads return the response text, or "" when the
 * call throws.
 */
package unique.packagename.features.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unique.packagename.VippieApplication;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Avatars and profile videos on the web API and in the "avatars/" folder.
 * <p>
 * Web API (user's Basic auth): GET /avatar/&lt;login&gt;, /avatar/thumbnail/&lt;login&gt;,
 * /avatar/video/&lt;login&gt;, /avatar/gc/&lt;group id&gt;, /avatar/gc/thumbnail/&lt;group id&gt; and
 * /avatar/gc/video/thumbnail/&lt;group id&gt; give the files; POST /avatar (multipart "datafile")
 * sets the user's avatar and DELETE /avatar removes it, both answering the new avatar time
 * (VersionManager.SDF_UTC); POST /avatar/gc and /avatar/gc/video (multipart "datafile",
 * "thumbnail" and the group form under "form") answer the group message JSON.
 * <p>
 * Downloads answer DOWNLOAD_OK (2) or DOWNLOAD_FAILED (1).
 */
public class AvatarManager {

    /**
     * Result codes of getAvatar, downloadVideoAvatar, getGCAvatar and getGCVideoAvatarThumbnail,
     * all passed through from the private download.
     */
    public static final int DOWNLOAD_FAILED = 1;
    public static final int DOWNLOAD_OK = 2;

    public enum AvatarType {
        /**
         * The subpath is inserted after "/avatar" or "/avatar/gc" to pick either the full image or
         * the thumbnail endpoint.
         */
        FULL_SIZE(""), THUMBNAIL("/thumbnail");

        private final String subpath;

        AvatarType(String subpath) {
            this.subpath = subpath;
        }
    }

    /**
     * A file part of a multipart request.
     */
    public static class MultiPartFile {
        /**
         * path is the local file that is read, mime is its Content-Type, and field is the form
         * field name it is sent under.
         */
        final String path;
        final String mime;
        final String field;

        public MultiPartFile(String path, String mime, String field) {
            this.path = path;
            this.mime = mime;
            this.field = field;
        }
    }

    private static AvatarManager sInstance;
    /**
     * One client shared by every call, so requests share its connection pool and threads.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * Copy-on-write lets the download thread iterate over the listeners while another thread adds
     * or removes them, without a ConcurrentModificationException.
     */
    private final List<IAvatarListener> mListeners = new CopyOnWriteArrayList<IAvatarListener>();

    public static synchronized AvatarManager getInstance() {
        if (sInstance == null) {
            sInstance = new AvatarManager();
        }
        return sInstance;
    }

    public static String getFileContactVideoPath(String fileId) {
        // Example: fileId "42" gives the avatars folder followed by "42_video.mp4".
        return StorageUtils.getFolder("avatars/") + fileId + "_video.mp4";
    }

    public static File getFileContactVideo(String fileId) {
        return new File(getFileContactVideoPath(fileId));
    }

    public static String getFileGroupVideoPath(String gcId) {
        // Group video files carry a "gc" prefix, whereas getGCAvatar stores the group image under
        // the plain group id plus ".jpg".
        return StorageUtils.getFolder("avatars/") + "gc" + gcId + "_video.mp4";
    }

    public static String getFileGroupChatVideoThumbPath(String gcId) {
        return StorageUtils.getFolder("avatars/") + "gc" + gcId + "_video.jpg";
    }

    private static String getAvatarPath(String login) {
        // Example: login "user1" gives the avatars folder followed by "user1av.jpg".
        return StorageUtils.getFolder("avatars/") + login + "av.jpg";
    }

    private static String getMyLogin() {
        return VippieApplication.getSettings().getUserName();
    }

    /**
     * Null while the user has no avatar on this device.
     */
    public String getMyAvatarUri() {
        String path = getAvatarPath(getMyLogin());
        // Returns a plain file path, not a Uri with a scheme.
        return new File(path).exists() ? path : null;
    }

    public void setMyAvatarImageBitmap(Bitmap bitmap) {
        String path = getAvatarPath(getMyLogin());
        try {
            OutputStream out = new FileOutputStream(path);
            // Writes a JPEG at quality 95, replacing any older file at that path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        } catch (IOException e) {
            Log.e("AvatarManager: cannot write my avatar", e);
        }
        // Evicts the path from AppImageLoader so the next display reads the new file.
        AppImageLoader.getInstance().removeFromCache(path);
    }

    public void removeMyAvatar() {
        deleteAvatar(getMyLogin());
    }

    /**
     * Removes the avatar of that user from this device.
     */
    public void deleteAvatar(String username) {
        String path = getAvatarPath(username);
        // File.delete returns false rather than throwing when no file is there, so deleting a
        // missing avatar does nothing.
        new File(path).delete();
        AppImageLoader.getInstance().removeFromCache(path);
    }

    public void addAvatarListener(IAvatarListener listener) {
        // Adding the same listener twice keeps a single entry, so it is notified once per
        // download.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeAvatarListener(IAvatarListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Downloads the user's own avatar in the background; listeners hear of it when it arrived.
     */
    public void getMyAvatar(Context context) {
        // Runs on a new thread because download blocks on the network. Listeners are therefore
        // called on that thread, not on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = getAvatarPath(getMyLogin());
                if (download(uri("/avatar/" + getMyLogin()), path) == DOWNLOAD_OK) {
                    AppImageLoader.getInstance().removeFromCache(path);
                    for (IAvatarListener listener : mListeners) {
                        listener.onMyProfileAvatarDownloaded();
                    }
                }
            }
        }).start();
    }

    /**
     * Downloads the avatar of a user into path, telling the listeners when it arrived.
     */
    public int getAvatar(String login, AvatarType type, String path) {
        // Example: login "user1" with THUMBNAIL requests "/avatar/thumbnail/user1". Only on
        // DOWNLOAD_OK do listeners hear onNewAvatarThumbnailDownloaded or onNewAvatarDownloaded,
        // depending on the type.
        int result = download(uri("/avatar" + type.subpath + "/" + login), path);
        if (result == DOWNLOAD_OK) {
            AppImageLoader.getInstance().removeFromCache(path);
            for (IAvatarListener listener : mListeners) {
                if (type == AvatarType.THUMBNAIL) {
                    listener.onNewAvatarThumbnailDownloaded(path);
                } else {
                    listener.onNewAvatarDownloaded(path);
                }
            }
        }
        return result;
    }

    public int downloadVideoAvatar(String login) {
        return download(uri("/avatar/video/" + login), getFileContactVideoPath(login));
    }

    public int getGCAvatar(String gcId, AvatarType type) {
        String path = StorageUtils.getFolder("avatars/") + gcId + ".jpg";
        int result = download(uri("/avatar/gc" + type.subpath + "/" + gcId), path);
        // Unlike getAvatar, this evicts the cache entry whatever the result, and no listener is
        // told.
        AppImageLoader.getInstance().removeFromCache(path);
        return result;
    }

    public int getGCVideoAvatarThumbnail(String gcId) {
        return download(uri("/avatar/gc/video/thumbnail/" + gcId), getFileGroupChatVideoThumbPath(gcId));
    }

    public static String sendAvatar(String path) {
        List<MultiPartFile> files = new ArrayList<MultiPartFile>(1);
        files.add(new MultiPartFile(path, "image/jpeg", "datafile"));
        return sendMultiPartRequest(files, uri("/avatar"), new ArrayList<NameValuePair>(), true, true);
    }

    /**
     * The server's answer, or "" when the request failed.
     */
    public static String deleteMyAvatar() {
        return execute(request(uri("/avatar"), true).delete().build(), true);
    }

    public static String sendGroupChatAvatar(String path, String form) {
        List<MultiPartFile> files = new ArrayList<MultiPartFile>(1);
        files.add(new MultiPartFile(path, "image/jpeg", "datafile"));
        return sendMultiPartRequest(files, uri("/avatar/gc"), formField(form), true, true);
    }

    public static String sendGroupChatAvatarVideo(String videoPath, String thumbPath, String form) {
        List<MultiPartFile> files = new ArrayList<MultiPartFile>(2);
        files.add(new MultiPartFile(videoPath, "video/mp4", "datafile"));
        files.add(new MultiPartFile(thumbPath, "image/jpeg", "thumbnail"));
        return sendMultiPartRequest(files, uri("/avatar/gc/video"), formField(form), true, true);
    }

    private static ArrayList<NameValuePair> formField(String form) {
        ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>(1);
        fields.add(new BasicNameValuePair("form", form));
        return fields;
    }

    /**
     * POSTs the files and fields as multipart/form-data. With userAuth the user's name and
     * password authorise it. Gives the body of the answer when returnBody is set, else its HTTP
     * status code as text; "" when the request failed.
     */
    public static String sendMultiPartRequest(List<MultiPartFile> files, String url, ArrayList<NameValuePair> fields,
                                              boolean userAuth, boolean returnBody) {
        // FORM gives the multipart/form-data content type. Files are added before the plain
        // fields, and each file part is named after its local file name.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (MultiPartFile file : files) {
            File f = new File(file.path);
            // A File request body reads the disk only when the request is written, so a missing
            // file surfaces as an IOException in execute, which then returns "".
            body.addFormDataPart(file.field, f.getName(), RequestBody.create(MediaType.parse(file.mime), f));
        }
        for (NameValuePair field : fields) {
            body.addFormDataPart(field.getName(), field.getValue());
        }
        return execute(request(url, userAuth).post(body.build()).build(), returnBody);
    }

    private static String execute(Request request, boolean returnBody) {
        try {
            Response response = sClient.newCall(request).execute();
            try {
                // The body is read in full before close, and close releases the connection even
                // when reading throws.
                return returnBody ? response.body().string() : Integer.toString(response.code());
            } finally {
                response.close();
            }
        } catch (IOException e) {
            // Only IOException is caught here; any other exception reaches the caller.
            Log.e("AvatarManager: request failed " + request.url(), e);
            return "";
        }
    }

    private static int download(String url, String path) {
        // Set just before the output file is opened, so a failure before that point leaves any
        // existing file at path untouched.
        boolean writing = false;
        try {
            Response response = sClient.newCall(request(url, true).get().build()).execute();
            try {
                // An answer outside the 2xx range returns DOWNLOAD_FAILED without opening the
                // file, so whatever was stored before is kept.
                if (!response.isSuccessful()) {
                    return DOWNLOAD_FAILED;
                }
                InputStream in = response.body().byteStream();
                writing = true;
                // FileOutputStream truncates the old file first, which is why a failed copy
                // deletes the half-written file below.
                StorageUtils.copyStream(in, new FileOutputStream(path));
                return DOWNLOAD_OK;
            } finally {
                response.close();
            }
        } catch (IOException e) {
            Log.e("AvatarManager: download failed " + url, e);
            if (writing) {
                new File(path).delete();
            }
            return DOWNLOAD_FAILED;
        }
    }

    private static Request.Builder request(String url, boolean userAuth) {
        Settings settings = VippieApplication.getSettings();
        // With userAuth, the stored user name and password are sent; every call made inside this
        // class passes true.
        String credentials = userAuth ? settings.getUserName() + ":" + settings.getPassword() : "AUTH_USER:AUTH_PASSWORD";
        // NO_WRAP keeps the header value on one line, since Base64's default flags would end it
        // with a newline, which a header cannot hold.
        return new Request.Builder().url(url)
                .addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP))
                .addHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
    }

    private static String uri(String path) {
        // Every path passed in by this class starts with "/".
        return VippieApplication.getWAServersProvider().createUri(path);
    }
}
