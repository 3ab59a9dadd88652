package unique.packagename.messages.groupchat;

import android.content.Context;

import unique.packagename.events.data.thread.GroupChatThreadData;

/**
 * Store of the group chat threads, keyed by the group's thread number.
 */
public interface IGroupEntity {

    void saveGroup(Context context, String groupThreadNumber, GroupChatThreadData data);

    /**
     * @return the stored group, or null when there is none
     */
    GroupChatThreadData fetchGroup(Context context, String groupThreadNumber);

    void remove(Context context, String groupThreadNumber);
}
