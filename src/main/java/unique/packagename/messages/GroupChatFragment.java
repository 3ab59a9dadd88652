package unique.packagename.messages;

import android.net.Uri;
import android.os.Bundle;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.messages.groupchat.GroupEntityImpl;

/**
 * The conversation of a group (type 4), whose receiver's user part is the group id. Messages go to
 * the group through the web API; typing notices go to each joined member over SIP INFO.
 */
public class GroupChatFragment extends MessagesFragment {

    public static GroupChatFragment newInstance(SipUri groupUri) {
        GroupChatFragment fragment = new GroupChatFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_URI", groupUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The user's login, the name the group knows the user by.
     */
    public static String getLocalName() {
        return getVippieLogin();
    }

    public static String getVippieLogin() {
        return VippieApplication.getSettings().getUserName();
    }

    @Override
    protected void sendTyping(boolean isTyping) {
        String gcId = getReceiverUri().getUser();
        GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(getActivity(), gcId);
        if (group == null) {
            return;
        }
        String info = getTypingInfo(isTyping) + "<group_id>" + gcId + "</group_id>";
        for (GroupChatMemberData member : group.getMembers()) {
            if (member.getStatus() == GroupChatMemberData.Status.JOINED && !member.getLogin().equals(getVippieLogin())) {
                sendInfo(info, new SipUri(member.getLogin()).buildFormattedUri());
            }
        }
    }

    @Override
    protected EventData newOutgoingMessage(String message) {
        return GroupChatEventData.newOutgoingMessage(getReceiverUri(), message);
    }

    @Override
    protected int getMessagesType() {
        return 4;
    }

    @Override
    protected IEntryTypeProvider getEntryTypeProvider() {
        return new InThreadTypeProvider(EntryProvider.Type.GROUP_CHAT);
    }

    @Override
    protected Contact getCurrentContact() {
        return null;
    }

    @Override
    protected boolean checkIsBlocked() {
        return false;
    }

    /**
     * The group's rows without their thread: in a conversation the notices name their sender,
     * not the group (EventEntry.getDisplayName takes the thread's name when it has one).
     */
    @Override
    protected Uri getConversationUri() {
        return EventsContract.GroupChat.CONTENT_URI;
    }

    @Override
    protected String getConversationSelection() {
        return "number=?";
    }

    @Override
    protected List<String> getConversationArgs() {
        List<String> args = new ArrayList<String>();
        args.add(getReceiverUri().getGroupChatId());
        return args;
    }
}
