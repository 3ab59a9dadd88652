package unique.packagename.attachement;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.jalvatra.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.FileUtils;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StorageUtils;

/**
 * Asynchronous task for downloading attachments.
 */

public class AttachmentDownloader extends AsyncTask<Void, Pair<Long, Long>, AttachmentDownloader.Result> {
    private static final String TAG = "AttachmentDownloader";

    public static final String DownloadLinkGET = "/attachment";
    public static final String DownloadLink = "/download.ashx";
    private static final String DEFAULT_CREDENTIALS = "AUTH_USER:AUTH_PASSWORD";
    /**
     * Encoded NO_WRAP, so the header value has no trailing newline.
     */
    private static final String BASIC_AUTH = "Basic " + Base64.encodeToString(DEFAULT_CREDENTIALS.getBytes(), Base64.NO_WRAP); 
    /**
     * ASYNC by default. runInSyncMode switches to SYNC so progress skips publishProgress.
     */
    private Mode mode = Mode.ASYNC;

    /* Attachment type (original or thumbnail) */
    public static enum Type {
        /**
         * ORIG gives GET /attachment/<id>, THUMB gives /attachment/thumbnail/<id>.
         */
        ORIG (""), THUMB ("/thumbnail");

        private String folder;

        Type(String folder) {
            this.folder = folder;
        }

        public final String getSubpath() {
            return folder;
        }
    }
    
    private Type type = null;

    /* Width and height of the thumbnail to be requested. ONLY for POST method. Set to 0 if not used. */
    private int maxWidth = 0;
    private int maxHeight = 0;

    /* Attachment ID */
    private String id;

    /* Application context */
    private Context context;

    /* Path to received file */
    private String path;

    /* Event for which the attachment was processed. After each processing it
     * can be used to generate progress update Events. */
    private EventData eventForProgress;

    /* Set when the transfer to the target file did not complete. */
    private boolean downloadFailed = false;

    /**
     * statusCode is the HTTP code, or -1 when an IO or argument error occurred. size is the
     * response Content-Length, not a count of bytes written.
     */
    public static class Result {
        public final Integer statusCode;
        public final long size;

        public Result(int code, long size) {
            this.statusCode = code;
            this.size = size;
        } 
    }

    /* Mode in which the task is currently running. */
    private enum Mode {
        SYNC, ASYNC
    }
    
    /**
     * Creates data request with thumbnail size. POST method is used when type is null.
     * @param ctx Application context
     * @param type attachment type, null for POST method
     * @param attachmentId ID of attachment
     * @param path full path to downloaded file
     * @param width roughly requested width of the thumbnail in pixels. Set to 0 if not used.
     * @param height roughly requested height of the thumbnail in pixels. Set to 0 if not used.
     * @param eventForProgress Optional event used to generate progress updates based on this processing.
     */
    public AttachmentDownloader(Context ctx, Type type, String path, String attachmentId, int width, int height,
            @Nullable EventData eventForProgress) {
        this.context = ctx;
        this.type = type;

        this.path = path;
        this.id = attachmentId;
        this.maxWidth = width;
        this.maxHeight = height;
        this.eventForProgress = eventForProgress;
    }

    /**
     * Creates data request with GET method, or POST method when type is null.
     * @param ctx Application context
     * @param type attachment type
     * @param attachmentId ID of attachment
     * @param path full path to downloaded file
     * @param eventForProgress Optional event used to generate progress updates based on this processing.
     */
    public AttachmentDownloader(Context ctx, Type type, String path, String attachmentId,
            @Nullable EventData eventForProgress) {
        // maxWidth and maxHeight stay 0 here, so a POST request sends no w/h fields.
        this.context = ctx;
        this.type = type;

        this.path = path;
        this.id = attachmentId;
        this.eventForProgress = eventForProgress;
    }

    @Override
    protected void onPostExecute(Result result) {
        onPostExecuteSync(result);
    }

    protected void onPostExecuteSync(Result result) {
        if (eventForProgress != null && result != null) {
            ProgressStateChange info;
            // Only status 200 publishes a completed state. Anything else, including -1, publishes
            // an error carrying the code as text.
            if (result.statusCode.equals(200)) {
                info = ProgressStateChange.newInstance(
                    getAttachmentTypeForProgress(), eventForProgress, result.size);
            } else {
                info = ProgressStateChange.newErrorInstance(
                    getAttachmentTypeForProgress(), eventForProgress, result.statusCode.toString());
            }
            info.publish();
        }
    }

    @Override
    protected void onProgressUpdate(Pair<Long, Long>... progress) {
        onProgressUpdateSync(progress);
    }

    protected void onProgressUpdateSync(Pair<Long, Long>... progress) {
        if (eventForProgress != null) {
            // In each pair, first is bytes received so far and second is the total.
            Progress.newInstance(
                    getAttachmentTypeForProgress(),
                    eventForProgress,
                    progress[0].first, // progress
                    progress[0].second // size in bytes
                    ).publish();
        }
    }

    /**
     * Method called on the AsyncTask background thread.
     * Make GET or POST request (depending on the type) to download the attachment.
     */
    @Override
    protected Result doInBackground(Void... params) {
        Result result;
        Response response = null;

        try {
            Log.d(TAG, "start downloading attachment id:" + id + " path:" + path);
            Request request = buildRequest();
            OkHttpClient client = new OkHttpClient();
            response = client.newCall(request).execute();

            int rsponseCode = response.code();
            Log.d(TAG, "downloaded attachment id:" + id + " with response:" + rsponseCode);
            long fileSize = 0;
            // Only 200 writes a file. Other codes still return a Result with size 0.
            if (rsponseCode == 200) {
                fileSize = downloadStreamToFile(context, path, response);
            }

            result = downloadFailed ? new Result(-1, 0) : new Result(rsponseCode, fileSize);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            result = new Result(-1, 0);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "", e);
            result = new Result(-1, 0);
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return result;
    }

    private long downloadStreamToFile(Context context, String path, Response httpResponse) {
        final Calendar cal = Calendar.getInstance();
        final SafeSimpleDateFormat fmt = new SafeSimpleDateFormat("yyyyddMMHHmmss");
        StorageUtils.StorageType storageType = StorageUtils.StorageType.HIDDEN;
        boolean saveAsMediaEnabled = false;

        final boolean isMedia = isMediaFile(eventForProgress);
        // Only incoming originals of media subtypes may go to public storage. Thumbnails, outgoing
        // files and POST downloads stay hidden.
        if (isMedia && eventForProgress.isIncoming() && isType(Type.ORIG))  {
            saveAsMediaEnabled = isSaveIncomingMediaEnabled(eventForProgress);
            if (saveAsMediaEnabled) {
                storageType = StorageUtils.StorageType.PUBLIC;
                // The file name is kept but moved into the public attachments folder. The event is
                // flagged and saved before any data arrives.
                final String fileName = path.substring(path.lastIndexOf("/") + 1);
                final String newPath = StorageUtils.getFolder("attachments/",
                        storageType) + fileName;
                path = newPath;
                eventForProgress.addFlag(1);
                eventForProgress.saveForProcessing(context);
            }
        }
        // Download to temp path
        final String tempPath =
                StorageUtils.getFolder("attachments/", storageType) + fmt.format(cal.getTime());
        File tmpFile = new File(tempPath);

        long size = 0;
        FileOutputStream fos = null;
       try {
            // Initialize
            fos = new FileOutputStream(tmpFile);
            InputStream is = httpResponse.body().byteStream();
            // Content-Length is -1 when the server omits it, and progress then reports a total of
            // -1.
            size = httpResponse.body().contentLength();
            long downloadedBytes = 0;
            // 50*1024 = 51200 bytes per read, with one progress update per read.
            byte[] buffer = new byte[50*1024];
            int readBytes = 0;

            // Transfer data
            while ((readBytes = is.read(buffer)) != -1) {
                fos.write(buffer, 0, readBytes);

                downloadedBytes += readBytes;
                updateProgress(size, downloadedBytes);
            }

            fos.close();
            is.close();

            // Move temp file to path
            boolean success = renameFile(tempPath, path);
            if (!success) {
                throw new IOException("Could not move temporary file to " + path);
            }
            // The media provider is told of the file only after a successful rename into public
            // storage.
            if (success && saveAsMediaEnabled) {
                final IEventFactory factory = EventFactoryProvider.getFactoryByType(
                        eventForProgress.getType(), eventForProgress.getSubtype());
                if (factory != null) {
                    StorageUtils.updateMediaContentProvider(context, factory.newData(eventForProgress));
                }
            }
        } catch (Throwable e) {
            // If file transfer was unsuccessful, remove temporary file
            Log.e(TAG, "AttachmentManager error downloading file", e);
            downloadFailed = true;
            FileUtils.closeQuietly(fos);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

        }
       return size;
    }

    private Progress.AttachmentSizeType getAttachmentTypeForProgress() {
        if (isType(Type.ORIG)) {
            return Progress.AttachmentSizeType.FULL;
        } else {
            return Progress.AttachmentSizeType.THUMBNAIL;
        }
    }

    private boolean isType(Type type) {
        // A null type, as used for POST, matches neither value, so progress reports THUMBNAIL.
        return this.type != null && this.type.equals(type);
    }


    private boolean isMediaFile(EventData data) {
        boolean result = false;
        // A null event means not media. Without braces, the switch is the body of this if.
        if (data != null)
        // media event subtypes
        switch (data.getSubtype()) {
        case 2:
        case 3:
        case 4:
        case 6:
            result = true;
            break;
        }
        return result;
    }

    private boolean isSaveIncomingMediaEnabled(EventData data) {
        final boolean result;
        Policy policy;
        // Group chats look up the policy by group id with 1; other events look it up by remote
        // user with 0.
        if (data.getType() == 4) { // group chat
            PoliciesRepository policiesRepository = new PoliciesRepository();
            policy = policiesRepository.fetch(data.getRemoteSipUri().getGroupChatId(), 1);
        } else {
            final String username = data.getRemoteSipUri().getUser();
            PoliciesRepository policiesRepository = new PoliciesRepository();
            policy = policiesRepository.fetch(username, 0);
        }

        // A written contact or group policy overrides the global setting. Otherwise the global one
        // applies.
        if (policy.wasWritten()) { // Policy for contact/group was written
            result = policy.enableSaveIncomingMedia();
        } else { // Try to get global policy setting
            result = VippieApplication.getSettings().isSaveIncomingMediaEnabled();
        }
        return result;
    }

    private Request buildRequest() {
        Request request;
        // A null type selects POST to download.ashx. Any type selects GET.
        if (type == null) {
            request = buildHttpPostRequest(id, maxWidth, maxHeight);
        } else {
            request = buildHttpGetRequest(type, id);
        }
        return request;
    }

    private Request buildHttpGetRequest(Type type, String id) {
        StringBuilder urlBuilder = new StringBuilder(VippieApplication.getWAServersProvider().createUri(DownloadLinkGET));
        urlBuilder.append(type.getSubpath()).append("/").append(id);
        Settings settings = VippieApplication.getSettings();
        String name = settings.getUserName();
        String password = settings.getPassword();
        String credentials = String.format("%s:%s", name, password);
        // Unlike the fixed POST header, GET authenticates with the user's own name and password,
        // encoded NO_WRAP.
        final String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        return new Request.Builder()
            .url(urlBuilder.toString())
            .addHeader("Authorization", "Basic " + encodedCredentials)
            .addHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent())
            .build();
    }

    private Request buildHttpPostRequest(String attachmentId, int thumbnailWidth, int thumbnailHeight) {
        Settings settings = VippieApplication.getSettings();
        String userName = settings.getUserName();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();

        bodyBuilder
            .addFormDataPart("id", attachmentId)
            .addFormDataPart("l", userName);
        // w and h are sent only when both are positive.
        if (thumbnailWidth > 0 && thumbnailHeight > 0) {
            bodyBuilder
                .addFormDataPart("w", String.valueOf(thumbnailWidth))
                .addFormDataPart("h", String.valueOf(thumbnailHeight));
        }

        return new Request.Builder()
            .url(VippieApplication.getWAServersProvider().createUri(DownloadLink))
            .addHeader("Authorization", BASIC_AUTH)
            .addHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent())
                .post(bodyBuilder.build())
            .build();
    }

    private void updateProgress(long contentLength, long downloadedBytes) {
        Pair<Long, Long> progress = new Pair<Long, Long>(downloadedBytes, contentLength);
        // In SYNC mode progress is handled directly on the calling thread.
        if (mode == Mode.SYNC) {
            onProgressUpdateSync(progress);
        } else {
            publishProgress(progress);
        }
    }

    public boolean renameFile(String oldPath, String newPath) {
        boolean success = false;

        File from = new File(oldPath);
        // A missing source returns false without an exception.
        if (from.exists()) {
            success = from.renameTo(new File(newPath));
        }

        return success;
    }

    /**
     * Runs the whole task on the calling thread, so it must not be the main thread because it does
     * network IO. The mode stays SYNC afterwards.
     */
    public Result runInSyncMode() {
        mode = Mode.SYNC;
        onPreExecute();
        Result result = doInBackground();
        onPostExecuteSync(result);
        return result;
    }

}
