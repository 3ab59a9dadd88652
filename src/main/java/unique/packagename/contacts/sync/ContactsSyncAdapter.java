/*
 * Runs a contact sync on the system sync thread and reports its progress by broadcast.
 * onPerformSync first broadcasts the start state, then runs the buddy upload provider, which
 * records failures in the shared SyncResult. It then broadcasts either the fail or the ok state,
 * depending on whether that SyncResult holds errors. Only the ok state also writes a finished flag
 * into the account's user data, and it does so before the broadcast is sent.
 */
package unique.packagename.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import unique.packagename.contacts.sync.provider.BuddyContactSyncProvider;
import unique.packagename.contacts.sync.provider.DownloadPbxContactToNativePhoneBookSyncProvider;
import unique.packagename.contacts.sync.provider.PayCallToAllPhoneBookContactSyncProvider;

public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "ContactsSyncAdapter";

    /**
     * Serves as both the broadcast action and the extra key, so receivers read the state under
     * this same name. The value is one of the three state strings below.
     */
    public static final String CONTACTS_SYNC_ACTION = "com.ccphone.pbx.CONTACTS_SYNC";
    public static final String SYNC_STARTED = "start";
    public static final String SYNC_RESULT_FAILED = "fail";
    public static final String SYNC_RESULT_OK = "ok";
    
    /**
     * Account user-data key that is set to "true" after each successful sync. Nothing here ever
     * resets it.
     */
    public static final String CONTACTS_FINISHED_SYNC = "com.ccphone.pbx.CONTACTS_FINISHED_SYNC";

    public ContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // Sent before any work starts, so listeners learn of the sync even if a provider blocks
        // for minutes while polling.
        notifySync(account, SYNC_STARTED);

        syncUploadPhones(account, bundle, syncResult);

        // Providers report failures only by bumping syncResult.stats counters such as
        // numIoExceptions. SyncResult counts any of those as a soft error, so one failed request
        // yields the fail broadcast.
        if (syncResult.hasSoftError() || syncResult.hasHardError()) {
            notifySync(account, SYNC_RESULT_FAILED);
        } else {
            notifySync(account, SYNC_RESULT_OK);
        }
    }

    private void syncDownloadContact(Account account, Bundle bundle, SyncResult syncResult) {
        DownloadPbxContactToNativePhoneBookSyncProvider downloadProvider = new DownloadPbxContactToNativePhoneBookSyncProvider();
        downloadProvider.contactSync(getContext(), account, bundle, syncResult);
    }

    /**
     * Turns a state string into a broadcast. On the ok state it first stores the finished flag, so
     * a receiver reacting to the broadcast already sees the flag set.
     */
    private void notifySync(Account account, String syncState) {
        AccountManager accountManager = AccountManager.get(getContext());

        if (syncState.equals(SYNC_RESULT_OK)) {
            accountManager.setUserData(account, CONTACTS_FINISHED_SYNC, "true");
        }

        Intent syncIntent = new Intent(CONTACTS_SYNC_ACTION);
        syncIntent.putExtra(CONTACTS_SYNC_ACTION, syncState);

        getContext().sendBroadcast(syncIntent);
    }

    private void assignPayCallToAllPhoneBookContacts(Account account, Bundle bundle, SyncResult syncResult) {
        PayCallToAllPhoneBookContactSyncProvider payCallSyncProvider = new PayCallToAllPhoneBookContactSyncProvider();
        payCallSyncProvider.contactSync(getContext(), account, bundle, syncResult);
    }

    private void syncUploadPhones(Account account, Bundle bundle, SyncResult syncResult) {
        BuddyContactSyncProvider buddyContactSyncProvider = new BuddyContactSyncProvider();
        buddyContactSyncProvider.contactSync(getContext(), account, bundle, syncResult);
    }
}
