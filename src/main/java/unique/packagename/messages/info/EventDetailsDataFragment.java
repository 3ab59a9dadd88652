/*
 * Shows the delivered and read times of a single one-to-one message. onCreateView inflates the
 * layout, keeps the two date views and starts an asynchronous POST built by MessageInfoAction from
 * the message's conf id and number. The action sends a form body with HTTP Basic credentials taken
 * from settings and turns the reply into either an OK status carrying a MessageInfoResponse or a
 * FAIL status carrying an error code. The callback writes dates into the kept views only when the
 * status is OK and the fragment is still attached; the read time also needs read receipts enabled
 * in settings.
 */
package unique.packagename.messages.info;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.util.DateAndTimeFormater;

public class EventDetailsDataFragment extends Fragment
{
	/**
	 * Both views are looked up in onCreateView before the request starts and are written only from
	 * the response callback.
	 */
	private TextView mDeliveredDate;
	private TextView mReadDate;

	private static final String P_EXTRA_MESSAGE = "msg";

	/**
	 * The message travels in the arguments bundle, so onCreateView expects the fragment to have
	 * been made through this factory.
	 */
	public static EventDetailsDataFragment newInstance(EventData data)
	{
		final EventDetailsDataFragment fragmentFirst = new EventDetailsDataFragment();
		Bundle args = new Bundle();
		args.putParcelable(P_EXTRA_MESSAGE, data);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
		View v = inflater.inflate(R.layout.message_info_data, container, false);
		EventData message = getArguments().getParcelable(P_EXTRA_MESSAGE);

		mDeliveredDate = (TextView)v.findViewById(R.id.messages_info_delivered_date);
		mReadDate = (TextView)v.findViewById(R.id.messages_info_read_date);

		downloadMessageInfo(message);

		return v;
	}

    private void downloadMessageInfo(EventData message)
    {
		// The conf id is sent as the message id and the event number as the receiver.
		IHttpAction messageInfoAction = new MessageInfoAction(message.getConfId(), message.getNumber());

		new HttpRequestAsyncTask(getContext())
		{
			@Override
			public void onResponseResult(HttpActionResponse response)
			{
				// The reply can arrive after the fragment has left its activity; isAdded keeps the
				// callback from touching views or getContext in that case.
				if (response.getStatus() == HttpActionResponse.Status.OK && isAdded())
				{
					// The cast holds because getActionResponse attaches a MessageInfoResponse only
					// to OK responses.
					MessageInfoResponse messageInfo = (MessageInfoResponse) response.getObj();
					if (messageInfo.isConfirmed())
					{
						// When a date is missing, its view is left with whatever text the layout
						// gives it.
						mDeliveredDate.setText(getDateString(messageInfo.confirmed));
					}
					// The read time is shown only if the user's read receipts setting is on, even
					// when the server reports a read date.
					if (messageInfo.isRead() && isReadShowAllowed())
					{
						mReadDate.setText(getDateString(messageInfo.read));
					}
				}
			}
		}.execute(messageInfoAction);
    }

	private String getDateString(Date date)
	{
		return DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getContext(), date);
	}

	public boolean isReadShowAllowed()
	{
		// The setting is read on each call, so a change takes effect with the next response
		// handled.
		Settings settings = VippieApplication.getSettings();
		return settings.isReadReceiptsEnabled();
	}

	/**
	 * Holds the three optional timestamps of one message, under the keys "st", "cf" and "rd"; a
	 * missing or empty key gives null, which is what the is methods test.
	 */
	private class MessageInfoResponse
	{
		public final Date sent;
		public final Date confirmed;
		public final Date read;

		MessageInfoResponse(JSONObject object) throws ParseException
		{
			sent = extractDate(object.optString("st"));
			confirmed = extractDate(object.optString("cf"));
			read = extractDate(object.optString("rd"));
		}

		public boolean isSend()
		{
			return sent != null;
		}

		public boolean isConfirmed()
		{
			return confirmed != null;
		}

		public boolean isRead()
		{
			return read != null;
		}

		/**
		 * optString yields an empty string for a missing key, which maps to null. Otherwise the
		 * first "T" is replaced by a space, so a date and time joined by T become one
		 * space-separated string before UTC parsing. An unparseable value throws ParseException,
		 * which getActionResponse turns into a FAIL response.
		 */
		private Date extractDate(String jsonObjectData) throws ParseException
		{
			Date resultDate = null;
			if (!TextUtils.isEmpty(jsonObjectData))
			{
				String dateString = jsonObjectData.replaceFirst("T", " ");
				resultDate = DateAndTimeFormater.parseToDateFromUTC(dateString);
			}
			return resultDate;
		}

		@Override
		public String toString()
		{
			final StringBuilder sb = new StringBuilder("MessageInfoResponse{");
			sb.append("sent=").append(sent);
			sb.append(", confirmed=").append(confirmed);
			sb.append(", read=").append(read);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Describes the message info request: a POST to the history path, a form body naming the
	 * server method and its JSON parameters, and a Basic authorization header.
	 */
	private class MessageInfoAction implements IHttpAction
    {
        private static final String TAG = "MessageInfoAction";

        private static final String METHOD = "cm";
        private static final String PARAMETERS = "pm";
        private static final String MESSAGE_DETAILS_LINK = "/history";

        private static final String MSG_ID_PARAM = "mid";
        private static final String RS_PARAM = "rs";


        private final String messageId;
        private final String receiver;

        MessageInfoAction(String messageId, String receiver)
        {
            this.messageId = messageId;
            this.receiver = receiver;
        }

        @Override
        public String getUrl()
        {
            // The server provider builds the full address from the history path.
            return VippieApplication.getWAServersProvider().createUri(MESSAGE_DETAILS_LINK);
        }

        @Override
        public HttpActionResponse getActionResponse(String response, Map<String, String> headers)
        {
            // A JSON object body gives OK. Any other body that is a plain integer gives FAIL with
            // that number as the code, so a body of "12" yields FAIL with code 12. Anything else,
            // including JSON whose dates fail to parse, gives FAIL with UNKNOWN_EXCEPTION.
            HttpActionResponse httpResp;
            try
            {
                JSONObject jsonResponse = new JSONObject(response);
                httpResp = new HttpActionResponse(HttpActionResponse.Status.OK, new MessageInfoResponse(jsonResponse));
            }
            catch (ParseException | JSONException ignored)
            {
				try
				{
					int errorCode = Integer.parseInt(response);
					httpResp = new HttpActionResponse(HttpActionResponse.Status.FAIL, errorCode);
				}
				catch (NumberFormatException ignored2)
				{
					httpResp = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.UNKNOWN_EXCEPTION);
				}
            }
            return httpResp;
        }

        @Override
        public HttpEntity getRequestBody()
        {
            // If building the JSON parameters or encoding the form fails, null is returned as the
            // body.
            HttpEntity entity = null;

            try
            {
                // Two form fields: cm names the server method and pm carries the JSON text of the
                // message id and receiver, URL-encoded as UTF-8.
                List<NameValuePair> nameValues = new ArrayList<NameValuePair>(2);

                nameValues.add(new BasicNameValuePair(METHOD, "getMessageInfo"));
                nameValues.add(new BasicNameValuePair(PARAMETERS, getRequestParams().toString()));

                StringBuilder sd = new StringBuilder();
                sd.append("request body:").append(nameValues);
                entity = new UrlEncodedFormEntity(nameValues, "UTF-8");
            }
            catch (UnsupportedEncodingException | JSONException e)
            {
            }
            return entity;
        }

        // Request parameters: message id and receiver
        private JSONObject getRequestParams() throws JSONException
        {
            JSONObject request = new JSONObject();
            request.put(MSG_ID_PARAM, messageId);
            request.put(RS_PARAM, receiver);
            return request;
        }

        @Override
        public HttpMethod getHttpMethod()
        {
            return HttpMethod.POST;
        }

        @Override
        public Map<String, String> getHeaders(Context context)
        {
            Map<String, String> headers = new HashMap<String, String>();
            Settings settings = VippieApplication.getSettings();
            // The user name and password are joined as "user:password" and Base64-encoded with
            // NO_WRAP, so no line break ends up inside the header value.
            String credentials = String.format("%s:%s", settings.getUserName(), settings.getPassword());
            String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", auth);
            return headers;
        }
    }
}
