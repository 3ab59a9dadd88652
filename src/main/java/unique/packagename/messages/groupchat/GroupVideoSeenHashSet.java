/*
 * Tracks, across the whole process, which group video file ids are marked not seen. Whenever that
 * mark flips, it posts a GroupVideoSeenChange on the default EventBus.
 */
package unique.packagename.messages.groupchat;

import android.text.TextUtils;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class GroupVideoSeenHashSet {
    /**
     * Holds the ids marked not seen; any id absent from the set counts as seen.
     */
    private HashSet<String> seenVideoFileIdsSet;
    private static GroupVideoSeenHashSet instance;
    public static GroupVideoSeenHashSet getInstance(){
        if(instance==null){
            instance=new GroupVideoSeenHashSet();
        }
        return instance;
    }

    private GroupVideoSeenHashSet() {
        // will only contain values if user
        // sets it to be explicitly not
        // visible again
        seenVideoFileIdsSet = new HashSet<>();
    }

    public void setVideoSeenAndPublish(String videoFileId, boolean value) {
        // Null or empty ids are ignored, and so is a call that would not change the current state,
        // so only real changes are published.
        if (!TextUtils.isEmpty(videoFileId) && isVideoSeen(videoFileId)!=value) {
            if (value) {
                seenVideoFileIdsSet.remove(videoFileId);
            } else {
                seenVideoFileIdsSet.add(videoFileId);
            }
            publish(videoFileId);
        }
    }

    public boolean isVideoSeen(String fileId) {
        return !seenVideoFileIdsSet.contains(fileId);
    }

    public void publish(String videoFileId) {
        GroupVideoSeenChange groupVideoSeenChange = new GroupVideoSeenChange(videoFileId);
        EventBus.getDefault().post(groupVideoSeenChange);
    }

}
