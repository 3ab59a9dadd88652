package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * One step of the contacts sync; failures are counted in the SyncResult.
 */
public interface IContactSyncProvider {

    void contactSync(Context context, Account account, Bundle bundle, SyncResult syncResult);
}
