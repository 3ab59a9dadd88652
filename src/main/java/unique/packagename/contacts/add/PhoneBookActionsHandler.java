/*
 * Launches the platform contacts app to create, pick, edit or view contacts, and deletes contacts
 * through a batch on the contacts provider. Callers build one of the nested action classes,
 * optionally prefill a name and number with setData, and then call perform with an activity or
 * fragment. perform starts the intent and returns the handler, which the caller must keep and feed
 * results to through handleActivityResult. A pick result chains into an edit request. After an add
 * or edit, an expedited contacts sync is requested when no number was preset or the saved contact
 * holds that number.
 */
package unique.packagename.contacts.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.data.EventData;
import unique.packagename.features.search.FoundUser;
import unique.packagename.sip.PhoneNumberVippie;

public class PhoneBookActionsHandler {

    private static final String TAG = "PhoneBookActionsHandler";

    /**
     * Request codes passed to startActivityForResult; handleActivityResult branches on them, so
     * they must not clash with other request codes the hosting screen uses.
     */
    public static final int REQUEST_CONTACT_PICK = 10;
    public static final int REQUEST_CONTACT_ADD  = 11;
    public static final int REQUEST_CONTACT_EDIT = 12;

    /**
     * Prefilled into the create and edit intents; mNativeNumber also decides whether a sync is
     * requested after saving.
     */
    private String mDisplayName;
    private String mNativeNumber;

    /**
     * Instances come only from AbstractContactAction, which creates one handler per action.
     */
    private PhoneBookActionsHandler() {}

    /**
     * Takes the first phone the contact marks external, or empty when there is none; an empty
     * number makes shouldSyncContacts return true.
     */
    private void setData(Contact contact){
        mNativeNumber = getNumber(contact);
        mDisplayName = contact.getDisplayName();
    }

    /**
     * The event's display name is stored as the number, and the name stays unset when the event
     * has no thread.
     */
    private void setData(EventData data){
        mNativeNumber = data.getDisplayName();
        if(null != data.getThread()){
            mDisplayName = data.getThread().getName();
        }
    }

    /**
     * Prefers the user name and otherwise joins the first and last names with a space.
     */
    private void setData(FoundUser user){
        mNativeNumber = user.getPhoneNumber();
        if(!TextUtils.isEmpty(user.getUserName())){
            mDisplayName = user.getUserName();
        }else{
            mDisplayName = user.getFirstName() + " " + user.getLastName();
        }
    }

    private String getNumber(Contact contact){
        for(Phone number : contact.getPhones()){
            if(number.isExternal()){
                return number.getNumber();
            }
        }
        return "";
    }

    /**
     * The dialog indices follow the listItems order in showOptionsDialog: 0 creates a new contact,
     * and 1 picks an existing one to update.
     */
    private void performAddOrUpdate(final Activity activity){
        showOptionsDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case 0:
                                performAddNewContact(activity);
                            break;

                            case 1:
                                performUpdateContact(activity);
                            break;
                        }
                    }
                });
    }

    /**
     * Same choice as the activity variant, but the launched screens report back to the fragment's
     * onActivityResult.
     */
    private void performAddOrUpdate(final Fragment fragment){
        showOptionsDialog(fragment.getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case 0:
                        performAddNewContact(fragment);
                        break;

                    case 1:
                        performUpdateContact(fragment);
                        break;
                }
            }
        });
    }

    /**
     * The listener receives the index of the tapped item.
     */
    private void showOptionsDialog(final Activity activity, DialogInterface.OnClickListener listener){

        final String[] listItems = new String[]{
                activity.getResources().getString(R.string.menu_create_new_contact),
                activity.getResources().getString(R.string.menu_choose_existing_contact)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_add_to_phonebook);
        builder.setItems(listItems, listener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void performAddNewContact(Activity activity){
        activity.startActivityForResult(getCreateContactIntent(), REQUEST_CONTACT_ADD);
    }

    private void performAddNewContact(Fragment fragment){
        fragment.startActivityForResult(getCreateContactIntent(), REQUEST_CONTACT_ADD);
    }

    private void performUpdateContact(Activity activity){
        activity.startActivityForResult(getPickContactIntent(), REQUEST_CONTACT_PICK);
    }

    private void performUpdateContact(Fragment fragment){
        fragment.startActivityForResult(getPickContactIntent(), REQUEST_CONTACT_PICK);
    }

    private void performEditContact(Activity activity, Uri contactUri){
        activity.startActivityForResult(getEditContactIntent(contactUri), REQUEST_CONTACT_EDIT);
    }

    private void performEditContact(Fragment fragment, Uri contactUri){
        fragment.startActivityForResult(getEditContactIntent(contactUri), REQUEST_CONTACT_EDIT);
    }

    /**
     * Deletes every raw contact whose CONTACT_ID matches, which removes the whole aggregated
     * contact; for example, id 42 gives the selection contact_id=? with the argument "42". Logs
     * the error and returns false when the provider call fails.
     */
    public static boolean performDeleteContact(Context context, long id){

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        String selectionArgs = String.valueOf(id);

        ContentProviderOperation.Builder op = ContentProviderOperation
                .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{selectionArgs});

        operations.add(op.build());
        try {
            context.getContentResolver()
                   .applyBatch(ContactsContract.AUTHORITY, operations);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "Error while deleting contact", e);
            return false;
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Error while deleting contact", e);
            return false;
        }
    }

    /**
     * Opens the contacts app's view screen for the contact URI formed by appending the id to
     * Contacts.CONTENT_URI.
     */
    public static void performPreviewContact(Context context, long id){
        Uri previewContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        context.startActivity(getViewContactIntent(previewContactUri));
    }

    /**
     * Non-OK results, such as a cancelled editor, are ignored. For add or edit, the returned URI
     * names the saved contact. For a pick, the chosen contact opens in the editor with the same
     * prefilled data, and its result comes back here as REQUEST_CONTACT_EDIT.
     */
    public void handleActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data){
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode){

                case REQUEST_CONTACT_ADD:
                case REQUEST_CONTACT_EDIT:
                    if(shouldSyncContacts(fragment.getContext(), data.getData())){
                        requestContactsSync(fragment.getContext());
                    }
                break;

                case REQUEST_CONTACT_PICK:
                    fragment.startActivityForResult(getEditContactIntent(data.getData()), REQUEST_CONTACT_EDIT);
                break;
            }
        }
    }

    /**
     * Activity counterpart of the fragment variant, with the same chaining and sync rules.
     */
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode){

                case REQUEST_CONTACT_ADD:
                case REQUEST_CONTACT_EDIT:
                    if(shouldSyncContacts(activity, data.getData())){
                        requestContactsSync(activity);
                    }
                break;

                case REQUEST_CONTACT_PICK:
                    activity.startActivityForResult(getEditContactIntent(data.getData()), REQUEST_CONTACT_EDIT);
                break;
            }
        }
    }

    /**
     * finishActivityOnSaveCompleted asks the contacts editor to close after saving, so control and
     * the result return to the caller.
     */
    private Intent getCreateContactIntent(){
        Intent createContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
        createContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, mDisplayName);
        createContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mNativeNumber);
        createContactIntent.putExtra("finishActivityOnSaveCompleted", true);
        return createContactIntent;
    }

    /**
     * Opens the chosen contact in the editor with the stored name and number added as insert
     * extras.
     */
    private Intent getEditContactIntent(Uri contactUri){
        Intent editContactIntent = new Intent(Intent.ACTION_EDIT, contactUri);
        editContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, mDisplayName);
        editContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mNativeNumber);
        editContactIntent.putExtra("finishActivityOnSaveCompleted", true);
        return editContactIntent;
    }

    private static Intent getViewContactIntent(Uri contactUri){
        Intent viewContactIntent = new Intent(Intent.ACTION_VIEW, contactUri);
        viewContactIntent.putExtra("finishActivityOnSaveCompleted", true);
        return viewContactIntent;
    }

    /**
     * Picks among aggregated contacts; the returned URI ends in the contact id, which
     * shouldSyncContacts later parses.
     */
    private Intent getPickContactIntent(){
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * With no preset number, a sync is always requested. Otherwise the URI's last segment is
     * parsed as the contact id, for example .../contacts/42 gives 42, and a sync happens only if
     * that contact has a matching number. parseInt throws if the segment is not numeric.
     */
    private boolean shouldSyncContacts(Context context, Uri data){
        return TextUtils.isEmpty(mNativeNumber) ?
                true : hasContactNumber(context, Integer.parseInt(data.getLastPathSegment()));
    }

    /**
     * The manual and expedited flags ask the sync framework to run the contacts sync for the
     * Authenticator account promptly rather than on its own schedule.
     */
    private void requestContactsSync(Context context){
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(Authenticator.getAccount(context), ContactsContract.AUTHORITY, settingsBundle);
    }

    /**
     * Reads every phone row of the contact and compares each with mNativeNumber after normalizing
     * both with the configured country code. Returns true on the first match, and the cursor is
     * closed on both the match and no-match paths.
     */
    private boolean hasContactNumber(Context context, int contactId){
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);

        if(null != cursor && cursor.moveToFirst()){
            do{
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String normalizedNumber = PhoneNumberVippie.normalizeNumber(number, VippieApplication.getSettings().getCoutryCode());
                String normalizedNativeNumber = PhoneNumberVippie.normalizeNumber(mNativeNumber, VippieApplication.getSettings().getCoutryCode());
                if(normalizedNumber.equals(normalizedNativeNumber)){
                    cursor.close();
                    return true;
                }

            }while(cursor.moveToNext());
        }
        if(null != cursor){
            cursor.close();
        }

        return false;
    }

    /**
     * The self-referencing type parameter lets the chained setData calls return the concrete
     * action type. Each action owns one fresh handler, which perform hands back.
     */
    public static abstract class AbstractContactAction<T extends AbstractContactAction>{

        PhoneBookActionsHandler handler;

        private AbstractContactAction(){
            this.handler = new PhoneBookActionsHandler();
        }

        public T setData(Contact contact){
            handler.setData(contact);
            return (T)this;
        }

        public T setData(EventData data){
            handler.setData(data);
            return (T)this;
        }

        public T setData(FoundUser user){
            handler.setData(user);
            return (T)this;
        }

        /**
         * Writes both fields directly, overwriting anything set by an earlier setData call.
         */
        public T setData(String number, String displayName){
            handler.mNativeNumber = number;
            handler.mDisplayName = displayName;
            return (T)this;
        }

        public abstract PhoneBookActionsHandler perform(Activity activity);

        public abstract PhoneBookActionsHandler perform(Fragment fragment);

    }

    /**
     * Shows the create-or-choose dialog first and then runs the chosen path.
     */
    public static class AddOrUpdateContactAction extends AbstractContactAction<AddOrUpdateContactAction>{

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performAddOrUpdate(activity);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performAddOrUpdate(fragment);
            return handler;
        }
    }

    /**
     * Goes straight to the contact editor in insert mode.
     */
    public static class AddNewContactAction extends AbstractContactAction<AddNewContactAction>{

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performAddNewContact(activity);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performAddNewContact(fragment);
            return handler;
        }
    }

    /**
     * Goes straight to the contact picker; the edit step follows in handleActivityResult.
     */
    public static class UpdateContactAction extends AbstractContactAction<UpdateContactAction>{

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performUpdateContact(activity);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performUpdateContact(fragment);
            return handler;
        }
    }

    /**
     * Opens the editor for an already known contact and skips the pick step. The URI comes
     * directly from the caller or is built from a contact id.
     */
    public static class EditContactAction extends AbstractContactAction<EditContactAction>{

        private Uri contactUri;

        public EditContactAction(Contact contact){
            contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
        }

        public EditContactAction(Uri contactUri){
            this.contactUri = contactUri;
        }

        public EditContactAction(long contactId){
            contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        }

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performEditContact(activity, contactUri);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performEditContact(fragment, contactUri);
            return handler;
        }
    }
}
