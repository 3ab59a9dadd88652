/*
 * Downloads event records from the server with the "getList" command and turns the JSON array
 * reply into an EventDataMap. A caller sets the record range and an optional last-modified date
 * before the headers are built. On a first sync the Range header is left out and the body carries
 * a "th" flag instead. Each reply item has its "sdt" value stored in shared preferences under its
 * "rs" value. The item is then run through the pre-sync parsers, then the regular sync parsers or
 * the SIP sub-parsers. The total count from the Content-Range header is returned with the parsed
 * data.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.IEventParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;

public class EventsDownloadHttpAction extends EventsHttpAction {
    protected static final String HEADER_REQUEST_IF_MODIFIED_SINCE = "If-Modified-Since";
    protected static final String HEADER_REQUEST_RANGE = "Range";
    private static final String TAG = "EventsDownloadHttpA";
    private static final String METHOD_GET_LIST = "getList";
    private static final String HEADER_REQUEST_CHECK_THREAD = "X-Check-Threads";
    protected final Context mContext;
    /**
     * Bounds sent as "records=from-to" in the Range header; both stay 0 until setRange is called.
     */
    protected int from, to;
    /**
     * Sent as If-Modified-Since only when non-empty; it stays null until setLastModDate is called.
     */
    private String lastModDate;
    /**
     * Passed to every parser call, and decides both the Range header and the "th" body flag.
     */
    private boolean mIsFirstSync = false;

    public EventsDownloadHttpAction(Context context, boolean isFirstSync) {
        // The base class gets null params, so the parent's "pm" pair is never added here; this
        // class adds its own params in getRequestBody.
        super(METHOD_GET_LIST, null);
        mContext = context;
        mIsFirstSync = isFirstSync;
    }

    @Override
    public HttpActionResponse getActionResponse(String response, Map<String, String> headers) {
        try {
            // Bodies of two characters or fewer skip parsing: "[]" is an empty but successful
            // reply, and anything else falls through to the FAIL at the end.
            if (response.length() > 2) {
                JSONArray allItems = new JSONArray(response);

                final int count = allItems.length();

                EventDataMap data = new EventDataMap();
                // The preferences are opened once per response and reused for every item.
                SharedPreferences syncDatePrefs = mContext.getSharedPreferences("qwe", Context.MODE_PRIVATE);
                for (int i = 0; i < count; ++i) {
                    final JSONObject json = allItems.getJSONObject(i);

                    // A later item with the same "rs" overwrites the earlier value, and apply
                    // writes asynchronously. An item without "rs" or "sdt" throws JSONException,
                    // which fails the whole response.
                    syncDatePrefs.edit().putString(json.getString("rs"), json.getString("sdt")).apply();

                    EventData parsedData = null;

                    //try to parse custom entries
                    for (IEventParser parser : EventFactoryProvider.getPreEventSyncParsers()) {
                        // The first matching pre-sync parser wins, so the order of
                        // getPreEventSyncParsers decides which parser handles an item.
                        if (parser.matchTo(json, mIsFirstSync)) {
                            parsedData = parser.parse(json, mIsFirstSync);
                            break;
                        }
                    }
                    // A pre-parsed item that is not eligible is dropped outright. A command is
                    // kept as it is and skips the SIP sub-parsers.
                    if (parsedData != null) {
                        if (!parsedData.isEligibleToSave()) {
                            continue;
                        }
                        if (parsedData.isCommand()) {
                            data.add(parsedData);
                            continue;
                        }
                    }


                    //then check if there is parser responsible for current json object
                    if (parsedData == null) {
                        // Items that no pre-parser claimed go to the regular sync parsers; here
                        // too the first match wins.
                        for (IEventParser parser : EventFactoryProvider.getEventSyncParsers()) {
                            if (parser.matchTo(json, mIsFirstSync)) {
                                parsedData = parser.parse(json, mIsFirstSync);
                                break;
                            }
                        }
                    } else {
                        // A pre-parsed, non-command item can be rewrapped. The first SIP factory
                        // whose parser matches builds new data from it, and the message body read
                        // before the swap is parsed into that new object. If no factory matches,
                        // the pre-parsed data is kept.
                        for (IEventFactory factory : EventFactoryProvider.getSipFactorySubParsers()) {
                            ISipMessageEventParser parser = factory.getParser();
                            if (parser.matchTo(json, mIsFirstSync)) {
                                String msg = parsedData.getMessageBody();
                                EventData sipData = factory.newData(parsedData);
                                parsedData = sipData;
                                parser.parseBody(parsedData, msg, null, mIsFirstSync);
                                break;
                            }
                        }
                    }

                    // Eligibility is checked again because the regular or SIP parsers may return
                    // data that must not be saved. Items no parser matched are only logged.
                    if (parsedData == null) {
                        Log.e(TAG, "cannot parse json:" + json);
                    } else if (parsedData.isEligibleToSave()) {
                        data.add(parsedData);
                    }
                }

                // The count is the text after '/', so "records 0-99/250" gives "250". A missing
                // header, or a value without exactly one '/', gives an empty string.
                String countOfItems = "";
                String rangeFromHeader = headers.get("Content-Range");
                if (rangeFromHeader != null) {
                    String[] rangeSplits = rangeFromHeader.split("/");
                    countOfItems = rangeSplits.length == 2 ? rangeSplits[1] : "";
                }

                return new HttpActionResponse(HttpActionResponse.Status.OK, headers, new String[]{countOfItems}, data);
            } else if ("[]".equals(response)) {
                // An empty array counts as success but carries no count and no data.
                return new HttpActionResponse(HttpActionResponse.Status.OK, headers, null, null);
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing key anywhere in the array fails the whole download, and
            // no partial data is returned.
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException(e));
        }
        // Reached on short bodies other than "[]".
        final String errMsg = "Failed to fetch data";
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, errMsg, new IllegalArgumentException());
    }

    @Override
    public StringEntity getRequestBody() {
        StringEntity result = null;

        try {
            final List<NameValuePair> offerParams = new ArrayList<>(2);
            offerParams.add(new BasicNameValuePair(METHOD, mMethod));
            if (mParams != null) {
                offerParams.add(new BasicNameValuePair(PARAMS, mParams.toString()));
            }
            // On a first sync a "pm" pair holding {"th":true} is added after the "cm" pair.
            if (mIsFirstSync) {
                JSONObject params = new JSONObject();
                params.put("th", true);
                offerParams.add(new BasicNameValuePair(PARAMS, params.toString()));
            }
            // Encodes as a UTF-8 form. If encoding or JSON building throws, the method returns
            // null.
            result = new UrlEncodedFormEntity(offerParams, HTTP.UTF_8);
        } catch (final UnsupportedEncodingException e) {
            //ignore
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        // Starts from the base Authorization header and adds only the conditional headers.
        Map<String, String> headers = super.getHeaders(context);

        if (!TextUtils.isEmpty(lastModDate)) {
            headers.put(HEADER_REQUEST_IF_MODIFIED_SINCE, lastModDate);
        }

        // Set only outside a first sync. For example, setRange(0, 99) gives "records=0-99".
        if (!mIsFirstSync) {
            headers.put(HEADER_REQUEST_RANGE, "records=" + from + "-" + to);
        }

        return headers;
    }

    /**
     * Must be called before getHeaders, or the Range header carries 0-0.
     */
    public void setRange(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public void setLastModDate(String lastModDate) {
        this.lastModDate = lastModDate;
    }

}
