/*
 * Shows, for one group chat message, which members have read it and which have received it but not
 * read it. onCreateView loads the group's member map using the message number and sends a
 * GcMessageInfoAction request. On an OK reply the JSON array is parsed into RemoteMemberInfo
 * entries and split into a read list and a delivered-only list. Each list fills its own card with
 * one row per member, and the card is hidden when the list is empty. Rows show dates, display
 * name, avatar and a looked-up name for members who are not contacts, and tapping a row toggles
 * which dates and labels are visible. The member map and the root view are fields set in
 * onCreateView and used later by the response callback.
 */
package unique.packagename.messages.info;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.events.NonContactNameManager;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcMessageInfoAction;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;

@SuppressWarnings("ALL")
public class GcEventDetailsDataFragment extends Fragment
{
    private static final String TAG = "GcEventDetailsDataFragm";

    private static final String P_EXTRA_MESSAGE = "msg";

    /**
     * Keyed by member login. Rows look up each login from the reply here and call bindContact on
     * the result, so the reply's logins are expected to be present in this map.
     */
    private Map<String, GroupChatMemberData>  mGroupChatMembersMap;
    /**
     * Kept so the response callback, which runs after onCreateView has returned, can find the
     * cards to fill.
     */
    private View inflatedView;

    public static GcEventDetailsDataFragment newInstance(EventData data)
    {
        final GcEventDetailsDataFragment fragmentFirst = new GcEventDetailsDataFragment();
        Bundle args = new Bundle();
        args.putParcelable(P_EXTRA_MESSAGE, data);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        inflatedView = inflater.inflate(R.layout.message_info_gc_data, container, false);
        EventData message = getArguments().getParcelable(P_EXTRA_MESSAGE);
        // The group is fetched by the message's number, and only its logged-in members' map is
        // kept.
        mGroupChatMembersMap = GroupEntityImpl.getInstance().fetchGroup(getContext(), message.getNumber())
                .getLoginMembersMap();

        downloadGcMessageInfo(message);

        return inflatedView;
    }

    private void downloadGcMessageInfo(EventData message)
    {
        // The group number goes first and the conf id second.
        IHttpAction messageInfoAction = new GcMessageInfoAction(message.getNumber(), message.getConfId());

        new HttpRequestAsyncTask(getContext())
        {
            @Override
            public void onResponseResult(HttpActionResponse response)
            {
                if (response.getStatus() == HttpActionResponse.Status.OK && isAdded())
                {
                    GroupMessageInfoResponse groupMessageInfo;
                    try
                    {
                        // GroupMessageInfoResponse treats a null array as an empty list. A
                        // malformed entry or an unparseable date throws, and then only a log line
                        // is written and the cards stay as inflated.
                        groupMessageInfo = new GroupMessageInfoResponse((JSONArray) response.getObj());
                        // With no known members, nothing is rendered and both cards keep their
                        // layout visibility.
                        if (!mGroupChatMembersMap.isEmpty())
                        {
                            // The two lists never overlap, because delivered-only excludes every
                            // member with a read date.
                            setupReadBy(groupMessageInfo.getReadOnly());
                            setupDeliveredTo(groupMessageInfo.getDeliveredOnly());
                        }
                    }
                    catch (JSONException | ParseException e)
                    {
                        Log.e(TAG, "Parse groupchat message info failed", e);
                    }
                }
            }
        }.execute(messageInfoAction);
    }

    private void setupDeliveredTo(List<RemoteMemberInfo> deliveredOnly)
    {
        setupInfoList(deliveredOnly, R.id.messages_deliveredto_cardview, R.id.messages_gc_deliveredto_rows);
    }

    private void setupReadBy(List<RemoteMemberInfo> readOnly)
    {
        setupInfoList(readOnly, R.id.messages_readby_cardview, R.id.messages_gc_readby_rows);
    }

    private void setupInfoList(List<RemoteMemberInfo> items, int cardViewId, int layoutIdToPopulate)
    {
        View cardView = inflatedView.findViewById(cardViewId);
        // The card is hidden for an empty list. Its rows are cleared before refilling, so a second
        // call does not duplicate rows.
        cardView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout list = (LinearLayout) cardView.findViewById(layoutIdToPopulate);
        list.removeAllViews();
        for (RemoteMemberInfo item : items)
        {
            final View itemToAdd = getLayoutInflater(null).inflate(R.layout.message_info_gc_row, null);
            updateSingleItem(item, itemToAdd);
            list.addView(itemToAdd);
        }
    }

    private void updateSingleItem(RemoteMemberInfo item, View itemView)
    {
        // The date and name steps fill the row first. setupLayoutMorph then adjusts visibility
        // after updateSingleItemReadSection has already hidden the read views of unread members.
        updateSingleItemDeliveredSections(item, itemView);
        updateSingleItemReadSection(item, itemView);
        updateSingleItemDisplayName(item, itemView);
        updateSingleItemAvatar(item, itemView);
        setupLayoutMorph(item, itemView);
        updateSingleItemFirstLastName(item, itemView);
    }

    /**
     * Trace for a read member: the delivered date and label and the read label start hidden,
     * leaving only the read date. The first tap finds the read label hidden and shows all four
     * views, and the next tap hides them again. A delivered-only member keeps its delivered date,
     * with its label toggled by taps. A member with neither date gets no click listener.
     */
    private void setupLayoutMorph(RemoteMemberInfo item, final View itemView)
    {
        if (item.isRead())
        {
            hideDelivered(itemView);
            hideReadLabel(itemView);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The read label's visibility alone decides which way the tap toggles the row.
                    if (isReadLabelVisible(itemView))
                    {
                        hideDelivered(itemView);
                        hideReadLabel(itemView);
                    }
                    else
                    {
                        showRead(itemView);
                        showDelivered(itemView);
                    }
                }
            });
        }
        else if (item.isConfirmed())
        {
            // The read date and label were already hidden by updateSingleItemReadSection, so only
            // the delivered date stays visible.
            hideDeliveredLabel(itemView);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (isDeliveredLabelVisible(itemView))
                    {
                        hideDeliveredLabel(itemView);
                    }
                    else
                    {
                        showDelivered(itemView);
                    }
                }
            });
        }
    }

    private void updateSingleItemDeliveredSections(RemoteMemberInfo item, View itemView)
    {
        // Without a delivered date, the delivered date view keeps the text from the layout.
        if (item.isConfirmed())
        {
            findTvAndSetDate(R.id.message_info_gc_delivered_date, item.confirmed, itemView);
        }
    }

    private void updateSingleItemReadSection(RemoteMemberInfo item, View itemView)
    {
        if (item.isRead())
        {
            findTvAndSetDate(R.id.message_info_gc_read_date, item.read, itemView);
        }
        else
        {
            hideRead(itemView);
        }
    }

    private void updateSingleItemFirstLastName(RemoteMemberInfo item, View itemView)
    {
        final TextView name = (TextView) itemView.findViewById(R.id.message_info_gc_name);
        // The contact is bound before it is read. When there is none, the name view is filled
        // asynchronously by NonContactNameManager, prefixed with "~ ", and made visible only for a
        // non-empty name.
        GroupChatMemberData gcMember = mGroupChatMembersMap.get(item.login).bindContact();
        final Contact contact = gcMember.getContact();

        if (contact == null)
        {
            NonContactNameManager manager = new NonContactNameManager(getContext(),
                    new NonContactNameManager.IUnknownNumbers()
                    {
                        @Override
                        public void onName(String number, String name1)
                        {
                            if (!TextUtils.isEmpty(name1))
                            {
                                name.setText("~" + " " + name1);
                                name.setVisibility(View.VISIBLE);
                            }
                        }
                    });
            manager.loadName(gcMember.getDisplayName(), item.login);
        }
    }

    private void updateSingleItemDisplayName(RemoteMemberInfo item, View itemView)
    {
        TextView displayNameTv = (TextView) itemView.findViewById(R.id.message_info_gc_displayname);
        GroupChatMemberData gcMember = mGroupChatMembersMap.get(item.login).bindContact();
        displayNameTv.setText(gcMember.getDisplayName());
    }

    private void updateSingleItemAvatar(RemoteMemberInfo item, View itemView)
    {
        ImageView memberAvatar = (ImageView) itemView.findViewById(R.id.avatar_image);
        GroupChatMemberData gcMember = mGroupChatMembersMap.get(item.login).bindContact();
        Contact contact = gcMember.getContact();
        // A contact supplies both the thumbnail and the name used by the image loader; otherwise
        // no photo URI is passed and the member's display name is used.
        if (contact != null)
        {
            AppImageLoader.getInstance().displayPhoto(contact.getThumbnailUri(), memberAvatar, contact.getDisplayName());
        }
        else
        {
            AppImageLoader.getInstance().displayPhoto(null, memberAvatar, gcMember.getDisplayName());
        }
    }

    private void hideReadLabel(View itemView)
    {
        setReadLabelVisibility(itemView, false);
    }

    private void showReadLabel(View itemView)
    {
        setReadLabelVisibility(itemView, true);
    }

    /**
     * Changes the read label only; setReadVisibility changes both the read date and its label.
     */
    private void setReadLabelVisibility(View itemView, boolean visible)
    {
        itemView.findViewById(R.id.message_info_gc_read_label).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isReadLabelVisible(View itemView)
    {
        return itemView.findViewById(R.id.message_info_gc_read_label).getVisibility() == View.VISIBLE;
    }

    private void hideRead(View itemView)
    {
        setReadVisibility(itemView, false);
    }

    private void showRead(View itemView)
    {
        setReadVisibility(itemView, true);
    }

    /**
     * Keeps the read date and its label in the same state.
     */
    private void setReadVisibility(View itemView,boolean visible)
    {
        itemView.findViewById(R.id.message_info_gc_read_date).setVisibility(visible ? View.VISIBLE : View.GONE);
        setReadLabelVisibility(itemView,visible);
    }

    private void hideDelivered(View itemView)
    {
        setDeliveredVisibility(itemView, false);
    }

    private void showDelivered(View itemView)
    {
        setDeliveredVisibility(itemView, true);
    }

    private void setDeliveredLabelVisibility(View itemView, boolean visible)
    {
        itemView.findViewById(R.id.message_info_gc_delivered_label).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isDeliveredLabelVisible(View itemView)
    {
        return itemView.findViewById(R.id.message_info_gc_delivered_label).getVisibility() == View.VISIBLE;
    }

    private void hideDeliveredLabel(View itemView)
    {
        setDeliveredLabelVisibility(itemView, false);
    }
    private void showDeliveredLabel(View itemView)
    {
        setDeliveredLabelVisibility(itemView, true);
    }

    /**
     * Keeps the delivered date and its label in the same state.
     */
    private void setDeliveredVisibility(View itemView,boolean visible)
    {
        itemView.findViewById(R.id.message_info_gc_delivered_date).setVisibility(visible ? View.VISIBLE : View.GONE);
        setDeliveredLabelVisibility(itemView,visible);
    }

    private void findTvAndSetDate(int tvId, Date date, View itemView)
    {
        // Callers pass a date only after checking isConfirmed or isRead, so the formatter receives
        // a non-null date.
        if (itemView != null)
        {
            TextView tv = (TextView) itemView.findViewById(tvId);
            tv.setText(DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getContext(), date));
        }
    }

    /**
     * Wraps the server's array of per-member states and splits it into the lists the two cards
     * show.
     */
    private class GroupMessageInfoResponse
    {
        public final List<RemoteMemberInfo> list = new ArrayList<>();

        GroupMessageInfoResponse(JSONArray array) throws ParseException, JSONException
        {
            if (array != null)
            {
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject data = array.getJSONObject(i);
                    list.add(new RemoteMemberInfo(data));
                }
            }
        }

        /**
         * Confirmed but not read. A member with neither date appears in neither list.
         */
        List<RemoteMemberInfo> getDeliveredOnly()
        {
            List<RemoteMemberInfo> deliveredOnly = new ArrayList<>();
            for (RemoteMemberInfo item : list)
            {
                if (item.isConfirmed() && !item.isRead())
                {
                    deliveredOnly.add(item);
                }
            }
            return deliveredOnly;
        }


        List<RemoteMemberInfo> getReadOnly()
        {
            List<RemoteMemberInfo> readOnly = new ArrayList<>();
            for (RemoteMemberInfo item : list)
            {
                if (item.isRead())
                {
                    readOnly.add(item);
                }
            }
            return readOnly;
        }


        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("GroupMessageInfoResponse{");
            sb.append(", list=").append(list);
            sb.append('}');
            return sb.toString();
        }
    }

    private class RemoteMemberInfo
    {
        final String login;
        final Date confirmed;
        final Date read;

        /**
         * The login "l" is required, and a missing one throws JSONException, which aborts the
         * whole parse. "cf" and "rd" are optional and become null when they are absent or empty.
         */
        RemoteMemberInfo(JSONObject data) throws ParseException, JSONException
        {
            login = data.getString("l");
            confirmed = extractDate(data.optString("cf"));
            read = extractDate(data.optString("rd"));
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
         * Replaces the first "T" with a space before UTC parsing, and maps an empty or missing
         * value to null.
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
            final StringBuilder sb = new StringBuilder("MemberInfo{");
            sb.append("login='").append(login).append('\'');
            sb.append(", confirmed=").append(confirmed);
            sb.append(", read=").append(read);
            sb.append('}');
            return sb.toString();
        }
    }
}
