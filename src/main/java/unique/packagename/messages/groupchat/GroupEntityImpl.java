package unique.packagename.messages.groupchat;

import android.content.Context;
import android.database.Cursor;

import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.thread.GroupChatThreadData;

/**
 * Process-wide singleton for storing, loading and removing group chat threads by their thread
 * number. The public methods synchronize on this one instance, so they never overlap.
 */
public class GroupEntityImpl implements IGroupEntity {

    private static GroupEntityImpl instance = null;

    protected GroupEntityImpl() {}

    /**
     * Creation happens under the class lock, so threads racing on the first call still get the
     * same instance.
     */
    public static IGroupEntity getInstance() {
        synchronized(GroupEntityImpl.class) {
            if (instance == null) {
                instance = new GroupEntityImpl();
            }
        }
        return instance;
    }

    /**
     * save the specified GroupChatThreadData under the given groupThreadNumber.
     *
     * @param context
     */
    @Override
	public synchronized void saveGroup(Context context, String groupThreadNumber, GroupChatThreadData d) {
        // The number is set before saving so the record is stored under groupThreadNumber,
        // whatever number d carried before.
        d.setNumber(groupThreadNumber);
        d.save(context, false);
    }

    /**
     * Fetches the {@link GroupChatThreadData} for the given groupThreadNumber.
     *
     * @param context
     * @return The already existing {@link GroupChatThreadData} or null if none was found.
     */
    @Override
	public synchronized GroupChatThreadData fetchGroup(Context context, String groupThreadNumber) {
        GroupChatThreadData d = null;
        Cursor c = context.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI,
                ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER,
                "th_number=?", new String[]{groupThreadNumber}, null);
        // A null cursor and a cursor with no matching row both lead to a null return. The
        // thread and its members are read whole, so the cursor is closed here.
        if (c != null) {
            if (c.moveToFirst()) {
                d = new GroupChatThreadData(c);
            }
            c.close();
        }
        return d;
    }

    /**
     * remove the group (thread) with the given groupThreadNumber by saving
     * its {@link GroupChatThreadData} in removal mode.
     *
     * @param context
     * @param groupThreadNumber
     */
    @Override
	public synchronized void remove(Context context, String groupThreadNumber) {
    	Cursor c = context.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI,
    			ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER,
    			"th_number=?", new String[]{groupThreadNumber}, null);
    	if (c != null) {
			// Only the first matching row is removed. Nothing is written when no row matches.
			if (c.moveToFirst() && c.moveToFirst()) {
				GroupChatThreadData d = new GroupChatThreadData(c);
				d.save(context, true);
			}
    		c.close();
    	}
    }
}
