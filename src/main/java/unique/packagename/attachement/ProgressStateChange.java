package unique.packagename.attachement;

import unique.packagename.events.data.EventData;

/**
 * The end state of a transfer (done or failed with a code), or UNKNOWN for one only requested.
 * Posted on the EventBus as its Progress base is.
 */
public class ProgressStateChange extends Progress {

    private ProgressStateChange(AttachmentSizeType type, EventData event, State state) {
        super(event.getId(), event.getType(), event.getSubtype(), event.getNumber());
        this.type = type;
        this.state = state;
    }

    /**
     * A finished transfer of size bytes, with no size type.
     */
    public static ProgressStateChange newInstance(EventData event, long size) {
        return newInstance(null, event, size);
    }

    public static ProgressStateChange newInstance(AttachmentSizeType type, EventData event, long size) {
        ProgressStateChange progress = new ProgressStateChange(type, event, State.SUCCESSFUL);
        progress.sentBytes = size;
        progress.sizeInBytes = size;
        progress.percentProgress = 100;
        return progress;
    }

    /**
     * A transfer requested and not yet reported on.
     */
    public static ProgressStateChange newInstance(AttachmentSizeType type, EventData event) {
        return new ProgressStateChange(type, event, State.UNKNOWN);
    }

    public static ProgressStateChange newErrorInstance(EventData event, String code) {
        return newErrorInstance(null, event, code);
    }

    public static ProgressStateChange newErrorInstance(AttachmentSizeType type, EventData event, String code) {
        ProgressStateChange progress = new ProgressStateChange(type, event, State.FAILED);
        progress.failCode = code;
        return progress;
    }
}
