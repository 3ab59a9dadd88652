/*
 * A Progress is a snapshot of an attachment transfer for one event, identified by the event's id,
 * type, subtype and number, and broadcast on the default EventBus. newInstance copies those fields
 * from the EventData, marks the snapshot as UPDATE and computes a whole-number percentage from
 * bytes sent and total bytes. Subscribers read it through getters, including kilobyte values
 * truncated toward zero.
 */
package unique.packagename.attachement;

import android.support.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import unique.packagename.events.data.EventData;

public class Progress {

    public static final String TAG = "Progress";

    public enum State {
        SUCCESSFUL, FAILED, UPDATE, UNKNOWN
    }

    public enum AttachmentSizeType {
        THUMBNAIL, FULL
    }

    protected long eventId;
    protected String eventNumber;
    protected int eventType;
    protected int eventSubType;
    protected int percentProgress;
    protected long sentBytes;
    protected long sizeInBytes;
    protected State state;
    protected String failCode;
    protected AttachmentSizeType type;

    public static Progress newInstance(EventData event, long byteWritten, long size) {
        // Leaves the size type null, which is why getAttachmentSizeType is marked @Nullable.
        return newInstance(null, event, byteWritten, size);
    }

    public static Progress newInstance(AttachmentSizeType type, EventData event, long byteSent, long totalByte) {
        // The event must be non-null, since its fields are read straight away.
        Progress progress = new Progress(event.getId(), event.getType(), event.getSubtype(), event.getNumber());
        progress.type = type;
        progress.state = State.UPDATE;
        progress.updateProgress(byteSent, totalByte);
        return progress;
    }

    public Progress(long eventId, int eventType, int eventSubType, String eventNumber) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.eventType = eventType;
        this.eventSubType = eventSubType;
    }

    private void updateProgress(long byteSent, long totalByte) {
        this.sizeInBytes = totalByte;
        this.sentBytes = byteSent;
        // A total of zero gives 0% instead of dividing by zero.
        if (totalByte == 0) {
            percentProgress = 0;
        } else {
            // The multiplication is done in double so large byte counts do not overflow a long,
            // and the cast truncates: 999 of 1000 bytes gives 99, and 262144 of 1048576 gives 25.
            percentProgress = (int) (sentBytes * 100d / totalByte);
        }
    }

    @Nullable
    public AttachmentSizeType getAttachmentSizeType() {
        return type;
    }

    public long getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventSubType() {
        return eventSubType;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public int getPercentProgress() {
        return percentProgress;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    /**
     * Truncates to whole kilobytes, so 1536 bytes gives 1 and 1023 bytes gives 0.
     */
    public int getSentKBytes() {
        return (int) (sentBytes / 1024d);
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public int getSizeInKBytes() {
        return (int) (sizeInBytes / 1024d);
    }

    public String getFailCode() {
        return failCode;
    }

    public State getState() {
        return state;
    }

    public void publish() {
        // Subscribers receive this same object, so changing it after publishing affects what they
        // see.
        EventBus.getDefault().post(this);
    }

}
