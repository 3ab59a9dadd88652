package unique.packagename.messages.groupchat;

/**
 * EventBus event: the seen state of the group video with this file id changed.
 */
public class GroupVideoSeenChange {

    public final String fileId;

    public GroupVideoSeenChange(String fileId) {
        this.fileId = fileId;
    }
}
