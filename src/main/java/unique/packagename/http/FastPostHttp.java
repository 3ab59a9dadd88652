/*
 * Sends HTTP POST requests with either a form body or a prebuilt string body, and returns the body
 * text, the Date and Expires headers and the status code. Every public request method ends in the
 * four-argument requestFullResponse. That method stores the request in the shared mPost field,
 * adds the user agent, device, authorization and caller headers, attaches the body, and runs it on
 * a fresh client that is shut down afterwards. The last response stays in mHttpResponse so that
 * getResponseHeaderValue and getStatusCodeResponse can read it later. Because both fields are per
 * instance, one instance should carry one request at a time.
 */
package unique.packagename.http;

import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import unique.packagename.VippieApplication;
import unique.packagename.registration.DeviceId;

public class FastPostHttp {

    public static final String TAG = "FastPostHttp";
    public static final String DEVICE_USER_AGENT = "User-Agent";
    public static final String DEVICE_NAME_HEADER = "X-VIPPIE-DEVICE-NAME";
    public static final String DEVICE_ID_HEADER = "X-VIPPIE-DEVICE-ID";

    /**
     * Stays null until a request has executed. getResponseHeaderValue and getStatusCodeResponse
     * must only be called after that.
     */
    private HttpResponse mHttpResponse;

    public String request(List<NameValuePair> postData, String url) {
        return request(postData, url, null);
    }

    public String request(List<NameValuePair> postData, String url, ArrayList<FastPostHttpHeader> headers){
       return requestFullResponse(postData, url, headers).response;
    }

    public String requestWithEntity(StringEntity entity, String url){
        return requestFullResponse(entity, url, null).response;
    }

    public FullResponse requestFullResponse(List<NameValuePair> postData, String url, List<FastPostHttpHeader> headers) {
        return requestFullResponse(postData, null, url, headers);
    }

    public FullResponse requestFullResponse(StringEntity entity, String url, List<FastPostHttpHeader> headers) {
        return requestFullResponse(null, entity, url, headers);
    }

    /**
     * The body is read only for status 200. Any other status leaves the body empty but keeps the
     * code, so a 404 gives ("", date, expires, 404). A failure before a status is received leaves
     * the code at 0. If both postData and entity are given, postData wins.
     */
    public FullResponse requestFullResponse(List<NameValuePair> postData, StringEntity entity, String url, List<FastPostHttpHeader> headers) {
        int httpResponseCode = 0;
        String response = "";
        String dateHeader = "";
        String expiresHeader = "";
        try {
            // An exception here is only logged. If mPost is still null afterwards, nothing is sent
            // and the result has empty strings and status 0.
            mPost = getHttpMethod(url);
        } catch (Exception e) {
            Log.e(e);
        }
        DefaultHttpClient client = getNewHttpClient();
        if (mPost != null) {
            // The user agent and authorization use setHeader, which replaces a header of the same
            // name. The device and custom headers use addHeader, so a caller-supplied
            // Authorization is sent as a second header instead of replacing the one set here.
            mPost.setHeader(DEVICE_USER_AGENT, ResellerHttpAuthorizationHelper.getDialerUserAgent());

            addVippieHeaders();
            setPostAuthorizationHeader();
            setCustomHeaders(headers);

            if (postData != null) {
                setNameValuePairs(postData);
            } else if (entity != null) {
                setStringEntity(entity);
            }
            try {

                mHttpResponse = client.execute(mPost);
                final StringBuilder headerStringBuilder = new StringBuilder();
                // The builder collects the matched header lines but is not part of the result.
                // Only the header values go into FullResponse.
                dateHeader = extractHeader("Date", headerStringBuilder, mHttpResponse);
                expiresHeader = extractHeader("Expires", headerStringBuilder, mHttpResponse);

                httpResponseCode = mHttpResponse.getStatusLine().getStatusCode();
                if(httpResponseCode == HttpStatus.SC_OK) {
                    HttpEntity entityResponse = mHttpResponse.getEntity();
                    Header charsetHeader = mHttpResponse.getFirstHeader("charset");
                    // The charset comes from a response header literally named "charset" and
                    // defaults to UTF-8 when that header is absent.
                    String charset = charsetHeader == null ? HTTP.UTF_8 : charsetHeader.getValue();
                    response = entityResponse == null ? "" : EntityUtils.toString(entityResponse, charset);
                }else{
                    Log.w("WA Http error:"+httpResponseCode);
                }

            } catch (HttpResponseException e) {
                Log.e("FastPostHttp HttpResponseException ", e);
            } catch (ClientProtocolException e) {
                Log.e("FastPostHttp ClientProtocolException ", e);
            } catch (IOException e) {
                Log.e("FastPostHttp IOException ", e);
            } finally {
                // Runs on success and on every caught failure. Since each call builds its own
                // client, its connections are released here and never reused.
                client.getConnectionManager().shutdown();
            }
        }
        return new FullResponse(response, dateHeader, expiresHeader, httpResponseCode);
    }

    private void printRequest(HttpRequestBase post) {
        HttpPost postNew = (HttpPost)post;
        HttpEntity entity = postNew.getEntity();
        String content = null;
        try {
            content = EntityUtils.toString(entity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String allHeaders = "";
        Header[] headers = post.getAllHeaders();
        System.out.println(postNew.toString());
        for (Header header : headers) {
            allHeaders += header.getName() + ": " + header.getValue() + "\n";

        }
    }

    @NonNull
    protected HttpRequestBase getHttpMethod(String url) {
        return new HttpPost(url);
    }

    /**
     * Returns the value of the first header with the given name, or "" if there is none. The full
     * header line is also appended to the builder.
     */
    protected String extractHeader(String dateHeaderId, StringBuilder headerStringBuilder, HttpResponse httpResponse){
        String res = "";
        final Header dateHeader = httpResponse.getFirstHeader(dateHeaderId);
        if (dateHeader != null) {
            headerStringBuilder.append(dateHeader.toString()).append("\n");
            res = dateHeader.getValue();
        }

        return res;
    }

    private void handleConnException(Exception e) {
        applyDUUAEproxy();
    }

    private void applyDUUAEproxy(){
        // Asks the servers provider to switch to its temporary proxy. The switch affects the
        // addresses the provider builds afterwards.
        VippieApplication.getWAServersProvider().switchToTempProxy();
    }

    private String printHeaders() {
        StringBuilder sb = new StringBuilder(100);
        Header[] allHeaders = mPost.getAllHeaders();
        for (int i = 0; i < allHeaders.length; i++) {
            sb.append(allHeaders[i].toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * The request under construction. The protected header and body hooks read it, so they may run
     * only after getHttpMethod has assigned it.
     */
    protected HttpRequestBase mPost = null;

    protected void addVippieHeaders() {
        mPost.addHeader(DEVICE_NAME_HEADER, Build.MODEL);
        mPost.addHeader(DEVICE_ID_HEADER, DeviceId.getDeviceIdSipInstanceLikeFormat());
    }

    /**
     * The pairs are form-encoded as UTF-8. An encoding failure is only printed, and the request
     * then goes out without a body.
     */
    protected void setNameValuePairs(List<NameValuePair> nvps) {
        if (mPost instanceof HttpEntityEnclosingRequestBase) {
            try {
                ((HttpEntityEnclosingRequestBase) mPost).setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void setStringEntity(StringEntity entity) {
        if (mPost instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) mPost).setEntity(entity);
        }
    }

    private void setCustomHeaders(List<FastPostHttpHeader> headersList) {
        if(headersList != null){
            for(FastPostHttpHeader header : headersList){
                if(header != null){
                    mPost.addHeader(header.name, header.value);
                }
            }
        }
    }

    /**
     * Uses setHeader, so this replaces any Authorization header added earlier; the value is fixed
     * Basic credentials without line breaks.
     */
    protected void setPostAuthorizationHeader() {
        final String encodedString = Base64.encodeToString("YOUR_AUTH_USER:YOUR_AUTH_PASSWORD".getBytes(), Base64.NO_WRAP);
        mPost.setHeader("Authorization", "Basic " + encodedString);
    }


    /**
     * Both the connect and read timeouts are 30000 ms. Plain http is mapped to port 80 and https
     * to 443 through a thread-safe connection manager. If any step throws, the fallback client
     * uses the library defaults instead of these settings.
     */
    public static DefaultHttpClient getNewHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            int hardTimeout = 30000; // 30 seconds
            HttpConnectionParams.setConnectionTimeout(params, hardTimeout);
            HttpConnectionParams.setSoTimeout(params, hardTimeout);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Reads from the last stored response and returns null when it has no header with that name.
     */
    public String getResponseHeaderValue(String key){
        final Header header = mHttpResponse.getFirstHeader(key);
        return header == null ? null : header.getValue();
    }
    public int getStatusCodeResponse() {
        return mHttpResponse.getStatusLine().getStatusCode();
    }

    /**
     * A statusCode of 0 means no status line was received. getEmptyResponse builds exactly that
     * shape with empty strings.
     */
    public static class FullResponse{
        public final String response;
        public final String date;
        public final String expires;
        public final int statusCode;


        public FullResponse(String response, String date, String expires, int statusCode){
            this.response = response;
            this.date = date;
            this.expires = expires;
            this.statusCode = statusCode;
        }

        public static FullResponse getEmptyResponse(){
            return new FullResponse("","","",0);
        }

        @Override
        public String toString() {
            return "FullResponse{" +
                    "response='" + response + '\'' +
                    ", date='" + date + '\'' +
                    ", expires='" + expires + '\'' +
                    ", statusCode=" + statusCode +
                    '}';
        }
    }
}
