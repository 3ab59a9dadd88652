/*
 * Fetches an image for the image loader by sending a multipart POST to the image URI itself rather
 * than a plain GET. The attachment id and optional width and height are read from that URI's query
 * string and sent again as form fields, together with the user name from the app settings. The
 * request carries a fixed Basic credential and the dialer User-Agent. The whole response body is
 * buffered and returned as the image stream.
 */
package unique.packagename.attachement;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.jalvatra.settings.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import unique.packagename.VippieApplication;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class AttachmentDownloaderForImageLoader extends BaseImageDownloader {

    public static final String TAG = "AttachmentDownloader";

    private static final String DownloadLink = "/download.ashx";

    /**
     * Built once when the class loads: "Basic " followed by the unwrapped Base64 of
     * "user:password", so no line break can end up inside the header value.
     */
    private static final String BASIC_AUTH = "Basic "
            + Base64.encodeToString(
            String.format("%s:%s", "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER").getBytes(), Base64.NO_WRAP);

    public AttachmentDownloaderForImageLoader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        // Zero means no size was asked for; both values must end up positive before any size
        // fields are sent.
        int w = 0;
        int h = 0;
        String id = "";
        try {
            // Keys other than id, width and height are ignored, and a repeated key keeps its last
            // value. A non-numeric width or height throws NumberFormatException, which is not
            // caught here.
            List<NameValuePair> list = URLEncodedUtils.parse(new URI(imageUri), "UTF-8");
            for (NameValuePair pair : list) {
                if ("id".equals(pair.getName())) {
                    id = pair.getValue();
                } else if ("width".equals(pair.getName())) {
                    w = Integer.parseInt(pair.getValue());
                } else if ("height".equals(pair.getName())) {
                    h = Integer.parseInt(pair.getValue());
                }
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "cannot parse uri", e);
            // A URI that cannot be parsed gives the image loader no stream instead of an
            // exception.
            return null;
        }
        HttpClient client = new DefaultHttpClient();
        // The target is the full image URI, query string included, so the parameters travel both
        // in the URL and in the form body.
        HttpPost post = new HttpPost(imageUri);
        post.setHeader("Authorization", BASIC_AUTH);
        post.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        Settings set = VippieApplication.getSettings();

        MultipartEntity entity = new MultipartEntity();
        entity.addPart("id", new StringBody(id,
                "text/plain", Charset.forName("UTF-8")));
        entity.addPart("l", new StringBody(set.getUserName(),
                "text/plain", Charset.forName("UTF-8")));
        // Size fields are sent only as a pair, so width=200 with height=0 sends neither.
        if (w > 0 && h > 0) {
            entity.addPart("w", new StringBody(String.valueOf(w),
                    "text/plain", Charset.forName("UTF-8")));
            entity.addPart("h", new StringBody(String.valueOf(h),
                    "text/plain", Charset.forName("UTF-8")));
        }
        post.setEntity(entity);

        HttpResponse response = client.execute(post);
        HttpEntity responseEntity = response.getEntity();
        // BufferedHttpEntity reads a streaming body fully into memory, so the returned stream no
        // longer depends on the open connection.
        BufferedHttpEntity buf = new BufferedHttpEntity(responseEntity);
        return buf.getContent();

    }

}
