/*
 * Keeps one shared contacts repository, a NewContactsRepository made on the first getInstance,
 * which caches a snapshot of the contacts store. getCache builds the Cache on first use through
 * the subclass's androidCache and keeps it. A change reported by the ContentObserver on the main
 * looper clears it in onContactsChanged, and the registered listeners are then told. Subclasses
 * supply the store itself: its URI, the id and key mapping, single fetches, photos, searches and
 * writes.
 */
package unique.packagename.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.contacts.Phone;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.VippieApplication;
import unique.packagename.util.IImageRepository.IImageRepositoryCallback;

/**
 * Base of the contacts repository over a contacts store: a lazily built cache of all contacts,
 * rebuilt after the store reports a change, and the listeners told of each change.
 */
public abstract class ContactsRepositoryImpl implements ContactsRepository {

    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static ContactsRepositoryImpl sInstance;

    protected ContentResolver resolver;
    private Cache mCache;
    /**
     * CopyOnWriteArrayList lets onContactsChanged iterate without a lock while other threads
     * register listeners.
     */
    private final List<ContactsListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Contents of one pass over the store, filled by androidCache.
     */
    protected static class Cache {
        HashMap<Long, Contact> map;
        HashMap<String, Contact> lookupMap;
        Contact[] contacts;
        HashMap numberContact;
        HashMap<String, String> lookupMapVippie;
    }

    /**
     * synchronized, so two first callers cannot build two repositories, each with its own
     * observer.
     */
    public static synchronized ContactsRepository getInstance() {
        if (sInstance == null) {
            sInstance = new NewContactsRepository();
        }
        return sInstance;
    }

    protected ContactsRepositoryImpl() {
        // Registered for the lifetime of the instance; the true flag also reports changes under
        // descendant URIs of the contacts URI.
        resolver = VippieApplication.getContentResolverStatic();
        resolver.registerContentObserver(getAndroidContactsUri(), true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        onContactsChanged();
                    }
                });
    }

    public abstract Uri getAndroidContactsUri();

    protected abstract long getAndroidIdForKey(String key);

    protected abstract String getAndroidKeyForId(long id);

    protected abstract Contact andoridFetch(long id, Contact contact);

    public abstract Bitmap getContactPhoto(Contact contact, IImageRepositoryCallback<Contact> callback);

    public abstract Bitmap getContactPhoto(Phone phone, IImageRepositoryCallback<Phone> callback);

    public abstract long[] fetchByNumber(String number);

    public abstract long[] fetchByName(String query);

    protected abstract void androidCache(Cache cache);

    public abstract long getLastId();

    public abstract boolean delete(Contact contact);

    public abstract String getIntentInsertIdentifier(String key);

    public abstract int getCommonDataKindsValues(String key);

    public abstract int saveFavoriteToAndroidDB(Contact contact, boolean isFavorite);

    /**
     * All contacts, sorted as androidCache reads them.
     */
    public Contact[] fetch() {
        // May build the cache on the calling thread, which costs a full androidCache pass on first
        // use and after each change.
        return getCache().contacts;
    }

    private synchronized Cache getCache() {
        if (mCache == null) {
            // Filled in a local and assigned only after androidCache returns, so if it throws,
            // mCache stays null and the next call tries again.
            Cache cache = new Cache();
            androidCache(cache);
            mCache = cache;
        }
        return mCache;
    }

    /**
     * The system editor for a new contact.
     */
    public Intent requestAddNew() {
        return new Intent(Intent.ACTION_INSERT, getAndroidContactsUri());
    }

    public void registerListener(ContactsListener listener) {
        // A listener already registered is not added twice, so it is told once per change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Drops the cache, so the next fetch reads the store again, and tells every listener.
     */
    protected void onContactsChanged() {
        // Only the clearing holds the lock; listeners run outside it, so a slow listener does not
        // block getCache callers on other threads.
        synchronized (this) {
            mCache = null;
        }
        for (ContactsListener listener : mListeners) {
            listener.onContacsChanged();
        }
    }

    /**
     * True for null and for the empty string.
     */
    boolean isEmptyOrNull(String value) {
        return TextUtils.isEmpty(value);
    }
}
