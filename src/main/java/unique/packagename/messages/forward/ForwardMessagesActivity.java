package unique.packagename.messages.forward;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

import com.jalvatra.contacts.Contact;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.messages.ShareForwardActivityAbstract;

/**
 * Sends copies of the chosen messages to the conversations and contacts picked in the tabs. A copy
 * of an uploaded attachment keeps its attachment id, so only the new receivers are granted it.
 */
public class ForwardMessagesActivity extends ShareForwardActivityAbstract {

    private static final String EXTRA_EVENTS = "EXTRA_EVENTS";

    private ArrayList<EventData> mEvents;

    public static Intent newInstance(Activity activity, ArrayList<EventData> events) {
        Intent intent = new Intent(activity, ForwardMessagesActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_EVENTS, events);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEvents = getIntent().getParcelableArrayListExtra(EXTRA_EVENTS);
    }

    @Override
    public void processItems(Collection<ItemReceiver> receivers) {
        String owner = VippieApplication.getSettings().getUserName();
        for (ItemReceiver receiver : receivers) {
            for (EventData event : mEvents) {
                // The receiver's factory gives the event back as the data class of its kind (a
                // parcel may have lost the class, and a text copied into a group chat is a group
                // message), so that class copies its files and is stored as the receiver's type.
                IEventFactory factory = EventFactoryProvider.getFactoryByType(receiver.getType(), event.getSubtype());
                EventData source = factory != null ? factory.newData(event) : event;
                EventData forward = source.cloneDataToForward(receiver.getUri().getUser(), owner, receiver.getType());
                forward.setPay(receiver.getUri().isExternal());
                Contact contact = receiver.getType() == 3 ? ContactsDAOProvider.getProvider().fetchBySipUri(receiver.getUri()) : null;
                if (contact != null && contact.getFirstBuddyPhone() != null && contact.getFirstBuddyPhone().isContactBlockedYou()) {
                    forward.setState(-2);
                }
                forward.saveForProcessing(this);
            }
        }
        finish();
    }
}
