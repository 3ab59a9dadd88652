/*
 * Downloads the event history of one thread, identified by login and type. Type "4" is looked up
 * as a group chat by number; other types are looked up by number and type. The request body is
 * built from the local thread row: a group id, or a resource with an "sn" flag set from
 * isExternal, plus the row's stored "sdt" value when one exists. Headers drop the inherited Range,
 * so no record range is requested. After a download, the last item's "sdt" is saved on the thread
 * row. The thread is marked finished when fewer than 100 items arrive or the reply is "[]". Items
 * are then parsed as in the parent, with first sync always false.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.database.Cursor;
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

import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.IEventParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;

public class EventsPerThreadDownloadHttpAction extends EventsDownloadHttpAction {
    private static final String TAG = "EventPerThreadHtpAction";
    /**
     * Bound with the login first and the type second.
     */
    private static final String SELECTION_THREADS = "th_number=? AND th_type=?";

    private final String mLogin;
    private final String mType;
    private final boolean mIsExternal;
    public EventsPerThreadDownloadHttpAction(String login, Context context, String type, boolean isExternal) {
        // First sync is always false here, so the parent always adds a Range header, which
        // getHeaders then strips.
        super(context,false);
        mLogin = login;
        mType = type;
        mIsExternal = isExternal;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = super.getHeaders(context);

        // Removing Range leaves Authorization and, when a date was set, If-Modified-Since.
        if (headers.containsKey(HEADER_REQUEST_RANGE)) {
            headers.remove(HEADER_REQUEST_RANGE);
        }

        return headers;
    }

    @Override
    public HttpActionResponse getActionResponse(String response, Map<String, String> headers) {
        try {
            Log.e("PastSynchronization", "finish download for: " + mLogin + "response length: " + response.length());
            // A body such as "[ ]" passes this length test but parses to zero items. Nothing is
            // then saved on the thread row, and an OK response with an empty map is returned.
            if (response.length() > 2) {

                JSONArray allItems = new JSONArray(response);

                final int count = allItems.length();
                Log.e("PastSynchronization", "finish download for: " + mLogin + " response length: " + response.length() + " counts of events: " + count);
                EventDataMap data = new EventDataMap();

                if (count!=0){
                    // The new last-modify date comes from the last array element only, so it
                    // follows the order in which the server lists the items.
                    JSONObject lastItem = (JSONObject) allItems.get(count-1);
                    if (mType.equals("4")){
                        // Group chats are matched by number alone, not by type.
                        Cursor cursor = mContext.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI,
                                ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER,
                                "th_number=?",
                                new String[]{mLogin},
                                null);
                        // A null cursor is skipped, and an empty one is only closed. If a row is
                        // found, it gets the date and, when count is below 100, the finished flag.
                        // For example, 42 items marks the thread finished, while 100 leaves the
                        // flag as it was.
                        if(cursor!=null && !cursor.moveToFirst()) {
                            cursor.close();
                        } else if(cursor!=null) {
                            GroupChatThreadData threadData = new GroupChatThreadData(cursor);
                            threadData.setLastModifyDate(lastItem.getString("sdt"));
                            if (count<100){
                                threadData.setSyncFinished(true);
                            }
                            threadData.save(mContext, false);
                            cursor.close();
                        }
                    } else {
                        // Other thread types are matched on both number and type, using the
                        // selection above.
                        Cursor cursor = mContext.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                                ThreadsContract.DataColumns.PROJECTION,
                                SELECTION_THREADS,
                                new String[]{mLogin,mType},
                                null);
                        if(cursor!=null && !cursor.moveToFirst()) {
                            cursor.close();
                        } else if(cursor!=null) {
                            ThreadData threadData = new ThreadData(cursor);
                            threadData.setLastModifyDate(lastItem.getString("sdt"));
                            if (count<100){
                                threadData.setSyncFinished(true);
                            }
                            threadData.save(mContext, false);
                            cursor.close();
                        }
                    }

                }

                // Same parsing pipeline as the parent, except that false is passed as the
                // first-sync flag to every parser.
                for (int i = 0; i < count; ++i) {
                    final JSONObject json = allItems.getJSONObject(i);

                    EventData parsedData = null;

                    //try to parse custom entries
                    for (IEventParser parser : EventFactoryProvider.getPreEventSyncParsers()) {
                        if (parser.matchTo(json, false)) {
                            parsedData = parser.parse(json, false);
                            break;
                        }
                    }
                    // Ineligible pre-parsed items are dropped, and commands skip the SIP
                    // sub-parsers.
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
                        // First match wins among the regular sync parsers.
                        for (IEventParser parser : EventFactoryProvider.getEventSyncParsers()) {
                            if (parser.matchTo(json, false)) {
                                parsedData = parser.parse(json, false);
                                break;
                            }
                        }
                    } else {
                        // The message body is read before the data object is replaced by the
                        // factory's new one.
                        for (IEventFactory factory : EventFactoryProvider.getSipFactorySubParsers()) {
                            ISipMessageEventParser parser = factory.getParser();
                            if (parser.matchTo(json, false)) {
                                String msg = parsedData.getMessageBody();
                                EventData sipData = factory.newData(parsedData);
                                parsedData = sipData;
                                parser.parseBody(parsedData, msg, null, false);
                                break;
                            }
                        }
                    }

                    // Unmatched items are logged, and only eligible ones are added.
                    if (parsedData == null) {
                        Log.e(TAG, "cannot parse json:" + json);
                    } else if (parsedData.isEligibleToSave()) {
                        data.add(parsedData);
                    }
                }

                // Same count extraction as the parent: the part after '/' in Content-Range, or an
                // empty string.
                String countOfItems = "";
                String rangeFromHeader = headers.get("Content-Range");
                if (rangeFromHeader != null) {
                    String[] rangeSplits = rangeFromHeader.split("/");
                    countOfItems = rangeSplits.length == 2 ? rangeSplits[1] : "";
                }

                return new HttpActionResponse(HttpActionResponse.Status.OK, headers, new String[]{countOfItems}, data);
            } else if ("[]".equals(response)) {
                // An empty reply marks the thread row finished without changing its last-modify
                // date.
                if (mType.equals("4")){
                    Cursor cursor = mContext.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI,
                            ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER,
                            "th_number=?",
                            new String[]{mLogin},
                            null);
                    // The cursor is closed whether or not a row was found.
                    if(cursor!=null) {
                        if(cursor.moveToFirst()) {
                            GroupChatThreadData threadData = new GroupChatThreadData(cursor);
                            threadData.setSyncFinished(true);
                            threadData.save(mContext, false);
                        }
                        cursor.close();
                    }
                } else {
                    Cursor cursor = mContext.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                            ThreadsContract.DataColumns.PROJECTION,
                            SELECTION_THREADS,
                            new String[]{mLogin,mType},
                            null);
                    if(cursor!=null) {
                        if(cursor.moveToFirst()) {
                            ThreadData threadData = new ThreadData(cursor);
                            threadData.setSyncFinished(true);
                            threadData.save(mContext, false);
                        }
                        cursor.close();
                    }

                }

                // Success with no count and no data, matching the parent's empty case.
                return new HttpActionResponse(HttpActionResponse.Status.OK, headers, null, null);
            }
        } catch (JSONException e) {
            // Any JSON error, including one raised while reading the last item's "sdt", fails the
            // whole download.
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
            // Every thread parameter goes into this one JSON object, sent as a single "pm" pair.
            JSONObject js = new JSONObject();

            if (mType.equals("4")){
                Log.e("PastSynchronization", "download events for group with groupId: " + mLogin);
                Cursor cursor = mContext.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI,
                        ThreadsContract.GroupChatThread.PROJECTION,
                        "th_number=?",
                        new String[]{mLogin},
                        null);

                // gid is set even when no thread row exists, so the request still goes out without
                // "sdt".
                js.put("gid",mLogin);
                if(cursor!=null){
                    // Projection column 7 is sent as "sdt". It is omitted when the query returns
                    // no cursor or no row.
                    if(cursor.moveToFirst()){
                        js.put("sdt",cursor.getString(7));
                    }
                    cursor.close();
                }
            }else {
                Log.e("PastSynchronization", "download events for contact with login: " + mLogin);
                Cursor cursor = mContext.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                        ThreadsContract.DataColumns.PROJECTION,
                        SELECTION_THREADS,
                        new String[]{mLogin,mType},
                        null);
                // rs is the login in both cases; only the "sn" value depends on isExternal.
                if(mIsExternal){
                    js.put("sn","off");
                    js.put(P_RESOURCE,mLogin);
                }else {
                    js.put("sn","on");
                    js.put(P_RESOURCE,mLogin);
                }

                if(cursor!=null){
                    if(cursor.moveToFirst()){
                        // As in the group branch, column 7 is sent as "sdt" only when a row was
                        // found.
                        js.put("sdt",cursor.getString(7));
                    }
                    cursor.close();
                }
            }
            offerParams.add(new BasicNameValuePair(PARAMS, js.toString()));
            // Returns null if encoding or JSON building throws, since both exceptions are caught
            // together.
            result = new UrlEncodedFormEntity(offerParams, HTTP.UTF_8);
        } catch (final UnsupportedEncodingException | JSONException e) {
            //ignore
        }

        return result;
    }
}
