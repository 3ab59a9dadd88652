package unique.packagename.contacts;

import android.app.Activity;
import android.os.Handler;
import android.widget.ImageView;

import com.jalvatra.contacts.Contact;

import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Shows the photo of the contact behind a number in an ImageView, looking the contact up in the
 * background when it is not given. After destroy() pending lookups show nothing.
 */
public class ContactAvatarRetriever {

    private volatile boolean mDestroyed;

    public void loadAvatar(final String number, Contact contact, final ImageView view, final Activity activity,
                           final Handler handler) {
        if (contact != null) {
            show(contact, number, view);
            return;
        }
        ContactsDAOProvider.getProvider().fetchByPhoneNumber(number, false, new IContactLoaderCallback() {
            @Override
            public void onContactLoaded(final Contact found) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDestroyed && !activity.isFinishing()) {
                            show(found, number, view);
                        }
                    }
                });
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
    }

    /**
     * Without a contact the placeholder carries the number's initials.
     */
    private void show(Contact contact, String number, ImageView view) {
        AppImageLoader.getInstance().displayPhoto(contact == null ? null : contact.getThumbnailUri(), view,
                contact == null ? number : contact.getDisplayName());
    }
}
