package unique.packagename.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.jalvatra.util.Log;

import java.util.ArrayList;

/**
 * Collects contacts provider operations and applies them in one batch.
 */
public class BatchOperation {

    private final ContentResolver mResolver;
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, ContentResolver resolver) {
        mResolver = resolver;
    }

    public int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation operation) {
        mOperations.add(operation);
    }

    /**
     * Applies the collected operations and starts a new batch, whether or not the provider
     * accepted them; a failure is logged.
     */
    public void execute() {
        if (mOperations.isEmpty()) {
            return;
        }
        try {
            mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
        } catch (RemoteException e) {
            Log.e("BatchOperation: cannot apply batch", e);
        } catch (OperationApplicationException e) {
            Log.e("BatchOperation: cannot apply batch", e);
        }
        mOperations.clear();
    }
}
