/*
 * Base for notification builders that gather incoming events and turn them into one notification.
 * addEvent keeps only events whose policy for the sender's number and event type allows
 * notifications, and records each one's number and type as a thread key in an insertion-ordered
 * set. getNotificationBuilder sets the common options and asks the subclass for the title, text,
 * icon, inbox style, content intent and actions. The large icon is a contact photo only when all
 * gathered events share one thread. clear empties both the event list and the thread set.
 */
package unique.packagename.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.util.imageloader.AppImageLoader;

abstract class EventNotificationBuilder {
	protected static final SimpleDateFormat DF = new SimpleDateFormat("HH:mm", Locale.US);
	protected Context mContext; 
    /**
     * Holds the distinct number and type pairs of the added events; its size tells whether all
     * events belong to one thread.
     */
    Set<Pair<String, Integer>> mThreadsSet = new LinkedHashSet<Pair<String, Integer>>();
    NotificationManager mNotificationManager;
	private List<EventData> mEvents = new ArrayList<EventData>();
	/**
	 * Caches the last thread key that resolved to a thumbnail, together with that thumbnail's URI,
	 * so a repeat for the same thread skips the contact lookup. It starts with an empty key and no
	 * URI.
	 */
	protected Pair<String, Uri> currentRemotePartyPair = new Pair<String, Uri>("", null);
	protected IContactsDAO mContactsRepository;
	protected PoliciesRepository policiesRepository = new PoliciesRepository();
	
	EventNotificationBuilder(Context mContext, NotificationManager notificationManager) {
		this.mContext = mContext;
		this.mNotificationManager = notificationManager;
		mContactsRepository = ContactsDAOProvider.getProvider();
	}
	
	public int count() {
		return mEvents.size();
	}
	
	public Notification build() {
		return getNotificationBuilder().build();
	}
	
	protected NotificationCompat.Builder getNotificationBuilder() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setContentTitle(getContentTitle());
        builder.setContentText(getContentText());
        builder.setSmallIcon(getSmallIcon());
        builder.setLargeIcon(getLargeIcon());
        builder.setStyle(getInboxStyle());
        // Auto-cancel removes the notification when the user taps it.
        builder.setAutoCancel(true);
        builder.setOngoing(false);
 		builder.setColor(mContext.getResources().getColor(R.color.vippie_violet));
    
		builder.setContentIntent(getContentIntent());
		
        List<NotificationCompat.Action> actions = getActions();
        // A subclass may return null to add no actions.
        if (actions != null) {
	        for (NotificationCompat.Action action : actions) {
	        	builder.addAction(action);
	        }
        }
        return builder;
	}

	abstract List<NotificationCompat.Action> getActions();
	abstract String getContentText();
	abstract String getContentTitle();

	abstract NotificationCompat.Style getInboxStyle();
	abstract int getSmallIcon();
	
	abstract PendingIntent getContentIntent();
	
	abstract void notifyEvent();
	
	// Contact photo is only shown when all events come from a single thread
	protected Bitmap getLargeIcon() {
		Bitmap contactPic = null;
	    // With zero threads or several threads no photo is loaded, and null is returned as the
	    // large icon.
	    final boolean isOneThread = (mThreadsSet.size() == 1);
	    if (isOneThread) {
	        final Pair<String, Integer> threadId = mThreadsSet.iterator().next();
			Uri uri = null;
			String displayName = "";
	        // On a cache hit only the URI is reused, and displayName stays empty.
	        if (threadId.first.equals(currentRemotePartyPair.first)) {
				uri = currentRemotePartyPair.second;
	        } else {
				// On a cache miss the contact is found from the first event, and only a non-empty
				// thumbnail updates the cache.
				Contact contact = mContactsRepository.fetchByEvent(getFirstEvent(), false);
				if (contact != null) {
					displayName = contact.getDisplayName();
					if (!TextUtils.isEmpty(contact.getThumbnailUri())) {
						uri = Uri.parse(contact.getThumbnailUri());
						currentRemotePartyPair = new Pair<String, Uri>(threadId.first, uri);
					}
				}
	        }
			if (uri != null) {
	            contactPic = AppImageLoader.getInstance().loadPhotoSync(uri.toString(), mContext, displayName, false);
			} else {
				// Without a URI the loader is still called, with the display name, which may be
				// empty here.
				contactPic = AppImageLoader.getInstance().loadPhotoSync(null, mContext, displayName, false);
			}
		}
		return contactPic;
	}

    private EventData getFirstEvent() {
		// This is reached only when mThreadsSet has one entry, and addEvent adds to that set only
		// while appending an event to the list.
		return getEvents().get(0);
	}
	
	protected String getDisplayName(EventData event) {
		String displayName = null;
		
		// The name comes from the matching contact, then the event's thread name, then the event's
		// own display name.
		Contact contact = mContactsRepository.fetchByEvent(event, false);
		
		if (contact != null) {
			displayName = contact.getDisplayName();
		} else if (event.getThread() != null) {
			displayName = event.getThread().getName();
		} else {
			displayName = event.getDisplayName();
		}
		
		return displayName;
	}

	public void clear() {
		mThreadsSet.clear();
 		mEvents.clear();
	}
	
	void addEvent(EventData event) {
		if (isAddEventAllowed(event)) {
			mEvents.add(event);
			// Events with the same number and type collapse into one set entry, while each event
			// is still appended to the list.
			mThreadsSet.add(new Pair<String, Integer>(event.getNumber(), event.getType()));
		}
	}
	
	private boolean isAddEventAllowed(EventData event) {
		// The event type is mapped to a policy type through EVENT_TYPE_MAP before the policy is
		// fetched.
		return policiesRepository.fetch(event.getNumber(), Policy.EVENT_TYPE_MAP.get(event.getType())).isShowNotifications();
	}
	
	public List<EventData> getEvents() {
		return mEvents;
	}
	
	public Set<Pair<String, Integer>> getThreadsSet() {
		return mThreadsSet;
	}
	
}
