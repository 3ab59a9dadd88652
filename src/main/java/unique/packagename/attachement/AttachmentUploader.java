/*
 * Uploads a file attachment in two requests, either as an AsyncTask or synchronously through
 * uploadToServerSync. A multipart POST first sends the recipients and an optional thumbnail and
 * gets back an identifier. The file itself then goes to the chunk endpoint plus that identifier
 * through Google's MediaHttpUploader, in 512 KiB chunks. The uploader's progress listener feeds
 * publishProgress, onProgressUpdate turns that into Progress events, and the final Result is
 * published as a ProgressStateChange. Result.statusCode carries either the identifier or a numeric
 * status, and callers tell them apart only by length. A separate static method PUTs a recipient
 * list for an identifier that already exists.
 */
package unique.packagename.attachement;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.jalvatra.settings.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.TextUtils;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.FileUtils;

public class AttachmentUploader extends AsyncTask<Void, Pair<Long, Long>, AttachmentUploader.Result> {

    private enum Mode {
        SYNC,
        ASYNC,
    }

    public static final String TAG = "AttachmentUploader";
    private static final String UploadLink = "/attachment-chunk";
    private static final String UploadParticipantsLink = "/attachment";

    private final String path;
    private final String destinationNumber;
    private final String contentType;
    private final EventData eventForProgress;
    private String thumbPath = null;
    private Mode mode = Mode.ASYNC;

    /**
     * Private, so instances are made only inside this class, through the static factory below.
     */
    private AttachmentUploader(String path, String destinationNumber,
                               String contentType, String thumbPath, EventData eventForProgress) {
        this.path = path;
        this.destinationNumber = destinationNumber;
        this.contentType = contentType;
        this.thumbPath = thumbPath;
        this.eventForProgress = eventForProgress;
    }

    /**
     * Runs the whole upload, network included, on the calling thread, so it has to be called off
     * the Android main thread.
     */
    public static Result uploadToServerSync(String path, String destinationNumber,
                                            String contentType, String thumbPath, EventData eventForProgress) {
        return new AttachmentUploader(path, destinationNumber, contentType, thumbPath, eventForProgress).runInSyncMode();
    }

    /**
     * statusCode is the server's identifier, an HTTP status, "-1" when the first request fails or
     * "0" when the file step fails. size is the file length in bytes, or 0 when the file step was
     * not reached.
     */
    public class Result {
        public final String statusCode;
        public final long size;

        public Result(String statusCode, long size) {
            this.statusCode = statusCode;
            this.size = size;
        }

    }

    /**
     * Reports bytes uploaded so far against the total length fixed at construction.
     */
    private class ProgressListener implements MediaHttpUploaderProgressListener {
        private long size = 0;

        public ProgressListener(long size) {
            this.size = size;
        }

        @Override
        public void progressChanged(MediaHttpUploader uploader) {
            long now = uploader.getNumBytesUploaded();
            updateProgress(size, now);

        }
    }

    /**
     * PUTs the recipients to the participants endpoint for the given identifier and returns the
     * HTTP status code. It returns 998 only when the request throws an IOException, so callers can
     * tell a transport failure from any server reply.
     */
    public static int uploadParticipantsToServer(String receivers, String muid) {
        DefaultHttpClient httpspost = new DefaultHttpClient();
        HttpPut httpPut = buildHttpPutRequest(muid);
        MultipartEntityBuilder idBuilder = MultipartEntityBuilder.create();
        idBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        idBuilder.addTextBody("r", receivers);
        httpPut.setEntity(idBuilder.build());
        try {
            HttpResponse response = httpspost.execute(httpPut);
            StatusLine statusLine = response.getStatusLine();
            return statusLine.getStatusCode();
        } catch (IOException ex) {
            Log.e(TAG, "UploadRecipientsToServer", ex);
        }
        return 998;
    }

    @Override
    protected Result doInBackground(Void... params) {
        try {
            return uploadAttachment(path, destinationNumber, contentType, thumbPath, eventForProgress);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return new Result("-1", 0);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        onPostExecuteSync(result);
    }

    protected void onPostExecuteSync(Result result) {
        if (eventForProgress != null) {
            // More than three characters is read as an identifier, meaning success. "-1", "0" and
            // three-digit statuses such as "404" become errors, and so does an identifier of three
            // characters or fewer.
            if (result.statusCode.length() > 3) {
                ProgressStateChange.newInstance(eventForProgress, result.size).publish();
            } else {
                ProgressStateChange.newErrorInstance(eventForProgress, result.statusCode).publish();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Pair<Long, Long>... values) {
        if (eventForProgress != null) {
            // Each Pair holds (bytes written, total size), in the order Progress.newInstance
            // expects.
            Progress.newInstance(eventForProgress, values[0].first, values[0].second).publish();
        }
    }

    private Result uploadAttachment(String path, String destinationNumber, String contentType, String thumbPath, @Nullable EventData eventForProgress) throws IOException {
        StringBuilder sb3 = new StringBuilder();
        sb3.append("uploadAttachment path:").append(path).append(" receivers:").append(destinationNumber);
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = buildHttpRequest();
        MultipartEntityBuilder idBuilder = MultipartEntityBuilder.create();
        idBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        idBuilder.addTextBody("r", destinationNumber);
        // A thumbnail part is added only when the path is non-empty and the file exists, and it is
        // labelled image/jpg under the file's own name.
        if (!TextUtils.isEmpty(thumbPath)) {
            File f = new File(thumbPath);
            if (f.exists()) {
                idBuilder.addPart("thumbnail", new FileBody(f, ContentType.create("image/jpg"), f.getName()));
            }
        }

        httppost.setEntity(idBuilder.build());
        Result result;
        String muid;

        HttpResponse response = httpclient.execute(httppost);
        StatusLine statusLine = response.getStatusLine();

        // The body is read only on status 200; any other status becomes the Result code with size
        // 0.
        if (statusLine.getStatusCode() == 200) {
            muid = getBodyResponse(response);

            StringBuilder sb2 = new StringBuilder();
            sb2.append("uploadAttachment path:").append(path).append(" status:").append(statusLine.getStatusCode()).append(" uri for chunking:").append(muid);

            // A body of three characters or fewer is not used as a chunk target and is returned
            // unchanged with size 0, which onPostExecuteSync then treats as an error.
            if (muid.length() > 3) {
                StringBuilder sb = new StringBuilder();
                // For example, the identifier abcd1234 gives createUri("/attachment-chunk") +
                // "/abcd1234".
                sb.append(VippieApplication.getWAServersProvider().createUri(UploadLink)).append("/").append(muid);
                String uri = sb.toString();
                Result chunkingHttpStataus = sendBigFileViaChunkingSender(uri, path, contentType, eventForProgress);
                // The file step always returns a numeric string, "0" on IOException, so this parse
                // cannot fail.
                int status = Integer.parseInt(chunkingHttpStataus.statusCode);
                final long i = chunkingHttpStataus.size;
                // On success the Result carries the identifier instead of "200", which is what the
                // length test in onPostExecuteSync relies on.
                if (status == 200) {
                    result = new Result(muid, i);
                } else {
                    result = new Result(Integer.toString(status), i);
                }
            } else {
                result = new Result(muid, 0);
            }
        } else {
            result = new Result(Integer.toString(statusLine.getStatusCode()), 0);
        }

        return result;
    }

    @NonNull
    private String getBodyResponse(HttpResponse response) throws IOException {
        InputStream inputStream = response.getEntity().getContent();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len;
        byte[] buf = new byte[512];
        while ((len = inputStream.read(buf)) != -1) {
            baos.write(buf, 0, len);
        }
        String muid = new String(baos.toByteArray());
        inputStream.close();
        baos.close();
        return muid;
    }

    private Result sendBigFileViaChunkingSender(String uri, String path, String contentType, @Nullable EventData eventForProgress) {
        com.google.api.client.http.HttpResponse response = null;
        long size = 0;
        InputStream fileStream = null;
        try {
            Settings set = VippieApplication.getSettings();
            File f = new File(path);
            fileStream = new BufferedInputStream(new FileInputStream(f));
            InputStreamContent mediaContent = new InputStreamContent(contentType, fileStream);
            // Setting the length tells the uploader the total size, which the progress listener
            // uses as the 100% mark.
            mediaContent.setLength(f.length());
            NetHttpTransport transport = new NetHttpTransport();
            size = mediaContent.getLength();
            // Passing null means no request initializer is applied to the uploader's requests.
            MediaHttpUploader mediaHttpUploader = new MediaHttpUploader(mediaContent, transport, null);
            // A listener is attached only when there is an event to report progress for.
            if (eventForProgress != null) {
                mediaHttpUploader.setProgressListener(new ProgressListener(mediaContent.getLength()));
            }
            // This uploader needs a chunk size that is a multiple of 256 KiB; 512 KiB is two such
            // units.
            mediaHttpUploader.setChunkSize(512 * 1024);
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setUserAgent(ResellerHttpAuthorizationHelper.getDialerUserAgent());
            // Unlike the first request, this one takes its credentials from the current settings
            // through the HTTP library's Basic auth support.
            httpHeaders.setBasicAuthentication(set.getUserName(), set.getPassword());
            // These headers apply to the initiation request of the upload.
            mediaHttpUploader.setInitiationHeaders(httpHeaders);
            response = mediaHttpUploader.upload(new GenericUrl(uri));
            StringBuilder sb2 = new StringBuilder();
            sb2.append("end sending big file for path: ").append(path).append(" with status:").append(response.getStatusCode());
            return new Result(String.valueOf(response.getStatusCode()), size);
        } catch (IOException ex) {
            Log.e(TAG, "", ex);
            // size holds the file length if it was already read before the failure, and 0
            // otherwise.
            return new Result("0", size);
        } finally {
            // The file stream is closed on every path, and closing a stream that was never opened
            // (still null) is handed to closeQuietly.
            FileUtils.closeQuietly(fileStream);
        }

    }

    /**
     * POSTs to the base chunk endpoint with no identifier, using Basic credentials read from the
     * settings at call time.
     */
    private HttpPost buildHttpRequest() {
        Settings set = VippieApplication.getSettings();
        HttpPost httppost = new HttpPost(VippieApplication.getWAServersProvider().createUri(UploadLink));
        String basicAuth = "Basic "
                + Base64.encodeToString(
                String.format("%s:%s", set.getUserName(), set.getPassword()).getBytes(), Base64.NO_WRAP);

        httppost.setHeader("Authorization", basicAuth);
        httppost.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return httppost;
    }

    /**
     * Targets the participants endpoint followed by "/" and the identifier, with the same
     * settings-based Basic credentials.
     */
    private static HttpPut buildHttpPutRequest(String muid) {
        Settings set = VippieApplication.getSettings();
        HttpPut httppost = new HttpPut(VippieApplication.getWAServersProvider()
                .createUri(UploadParticipantsLink) + "/" + muid);
        String basicAuth = "Basic "
                + Base64.encodeToString(
                String.format("%s:%s", set.getUserName(), set.getPassword()).getBytes(), Base64.NO_WRAP);

        httppost.setHeader("Authorization", basicAuth);
        httppost.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return httppost;
    }

    /**
     * Replays the AsyncTask steps on the current thread in their usual order. The final step is
     * onPostExecuteSync, which does the same work as onPostExecute.
     */
    public Result runInSyncMode() {
        mode = Mode.SYNC;
        onPreExecute();
        Result result = doInBackground();
        onPostExecuteSync(result);
        return result;
    }

    private void updateProgress(long size, long byteWritten) {
        // Flips the arguments so that the Pair holds (written, total).
        publishProgress(new Pair<>(byteWritten, size));
    }

}
