package unique.packagename.features.archive;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.messages.MsgThreadsFragment;

/**
 * The archived conversations, in the thread list's archive mode.
 */
public class ArchivedEventsActivity extends InnerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list names itself only once created, after InnerActivity has asked it.
        setActionBarTitle(getName());
    }

    @Override
    public Fragment getFragment() {
        return MsgThreadsFragment.newInstance(true);
    }

    @Override
    public String getName() {
        return getString(R.string.archive_chat_tittle);
    }
}
