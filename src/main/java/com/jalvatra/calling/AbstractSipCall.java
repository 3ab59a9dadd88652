/*
 * Holds the state shared by every call object: the type, a numeric state, the hold flag, timing,
 * the video flags, the byte counters and the URI. setState stamps the confirm and end times and
 * then passes the change to an optional SipCallListener. Subclasses implement make, accept, end,
 * transfer, reinvite and sendInfo against a SipService. The Parcel form carries only the id,
 * state, URI, type and video-requested flag, and the Parcel constructor reads them back in the
 * same order.
 */
package com.jalvatra.calling;

import android.os.Parcel;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Calendar;

import unique.packagename.service.SipService;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class AbstractSipCall implements ISipCall {
    private boolean mIsVideoLocalEnable;
    private boolean mIsVideoRemoteEnable;

    protected interface SipCallListener {
        void onStateChanged(AbstractSipCall call, int oldState, int newState);
        void onDTMFSend(AbstractSipCall call, String tones);
        void onNotifyRemoteVideoOffer(AbstractSipCall call);
    }

    // basic parameters
    private int mId;
    private int mType;

    // state
    private int mState;
    private boolean mHold;
    private boolean mConfirmed;
    private SipCallListener mListener;

    // timing related
    private long mStartTime;
    private long mConfirmTime;
    private long mEndTime;
    private boolean mIsVideoRequested;
    private long lastSentBytes = 0;
    private long lastReceivedBytes = 0;
    private long allSentBytes = 0;
    private long allReceivedBytes = 0;

    protected int mLastStatus;

    private SipFormattedUri mUri;

    // Type 0 starts in state 3 (EARLY in getStateDescription) and every other type starts in state
    // 0 (IDLE). A confirm or end time of 0 means that event has not happened yet.
    protected AbstractSipCall(int type) {
        if (type == 0)
            mState = 3;
        else
            mState = 0;
        this.mType = type;
        this.mHold = false;
        this.mStartTime = Calendar.getInstance().getTimeInMillis();
        this.mConfirmTime = 0;
        this.mEndTime = 0;
    }

    // Reads fields in the exact order writeToParcel writes them. Hold, times, byte counters,
    // video-enable flags and the listener keep their defaults, so a restored call reports a
    // duration of 0.
    protected AbstractSipCall(Parcel in) {
        mId = in.readInt();
        mState = in.readInt();
        mUri = in.readParcelable(SipFormattedUri.class.getClassLoader());
        mType = in.readInt();
        mIsVideoRequested = in.readByte() != 0;
    }

    public abstract int make(SipService service) throws SipCallException;
    public abstract int accept(SipService service, boolean withVideo);
    public abstract void end(SipService service);

    public abstract void transfer(SipService service, AbstractSipCall dest);
    abstract void transfer(SipService service, SipFormattedUri dest) throws SipCallException;
    abstract void reinvite(SipService service) throws SipCallException;
    abstract void sendInfo(SipService service, String type, String body);

    @Override
    public int getType() {
        return mType;
    }

    /**
     * Get call state.
     */
    @Override
    public int getState() {
        return mState;
    }

    @Override
    public void setLastStatus(int lastStatus) {
        mLastStatus = lastStatus;
    }

    // Only failure statuses are reported: a last status of 486 returns 486, while 200 or 180
    // returns 0.
    @Override
    public int getLastError() {
        return (mLastStatus >= 400) ? mLastStatus : 0;
    }

    /**
     * Returns true if call is held by client.
     */
    @Override
    public boolean isLocalHeld() {
        return mHold;
    }

    /**
     * Returns true once call has been confirmed.
     */
    @Override
    public boolean hasBeenConfimed() {
        return mConfirmed;
    }

    /**
     * Get the confirm time of a call.
     */
    @Override
    public long getConfirmTime() {
        return mConfirmTime;
    }

    /**
     * Return the call duration.
     */
    @Override
    public int getCallDuration() {
        // Whole seconds from confirm to end, or from confirm to now while the call has not ended,
        // truncated and cast to int. For example, confirmed at 10000 ms and ended at 72500 ms
        // gives 62. A call that was never confirmed gives 0.
        int duration = 0;

        if (mConfirmTime == 0) {
            return duration;
        }

        if (mEndTime != 0) {
            duration = (int) ((mEndTime - mConfirmTime) / 1000L);
        } else {
            long now = Calendar.getInstance().getTimeInMillis();
            duration = (int) ((now - mConfirmTime) / 1000L);
        }

        return duration;
    }

    @Override
    public boolean isIncoming() {
        // Checks the state (2), unlike isIncomingCall, which checks the type.
        return (mState == 2);
    }

    @Override
    public boolean isDialing() {
        return (mState == 1);
    }

    @Override
    public boolean isRinging() {
        return (mState == 3);
    }

    @Override
    public boolean isConfirmed() {
        return (mState == 5);
    }

    @Override
    public boolean isEnded() {
        return (mState == 6);
    }

    @Override
    public SipFormattedUri getUri() {
        return mUri;
    }

    /**
     * Returns true for an outgoing call
     */
    @Override
    public boolean isOutgoingCall() {
        return (mType == 1);
    }

    /**
     * Returns true for an incoming call
     */
    @Override
    public boolean isIncomingCall() {
        // Types 0 and 2 both count as incoming, and only type 1 counts as outgoing.
        return (mType == 0 || mType == 2);
    }

    protected void setListener(SipCallListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setState(int state) {
        // Setting the current state again does nothing, so the listener is not notified and the
        // timestamps are kept. Entering 5 stamps the confirm time and sets mConfirmed, which stays
        // true afterwards. Entering 6 stamps the end time. The listener runs after the stamps, so
        // it already sees the updated duration.
        int oldState = mState;
        if (oldState != state) {
            mState = state;
            if (mState == 5) {
                mConfirmTime = Calendar.getInstance().getTimeInMillis();
                mConfirmed = true;
            } else if (mState == 6) {
                mEndTime = Calendar.getInstance().getTimeInMillis();
            }
            onStateChanged(oldState, mState);
        }
    }

    public void setHold(SipService service, boolean hold) throws SipCallException {
        // The base class only records the flag. SipCall overrides this method to tell the service
        // first.
        if (mHold != hold) {
            mHold = hold;
        }
    }

    protected void notifyRemoteVideoOffer() {
        onNotifyRemoteVideoOffer();
    }

    protected void setUri(SipUri uri) {
        // Type 0 wraps the raw URI together with its external flag. Any other type takes the URI's
        // own formatted form.
        if (getType() != 0) {
            mUri = uri.buildFormattedUri();
        } else {
            mUri = new SipFormattedUri(uri, uri.isExternal());
        }
    }

    public void sendDTMF(String tones, SipService service) throws SipCallException {
        // The base class only notifies the listener. SipCall sends the tones through the service
        // before calling this.
        onDTMFSend(tones);
    }

    protected void onStateChanged(int oldState, int newState) {
        Log.d(String.format("AbstractSipCall onStateChanged %s->%s", getStateDescription(oldState), getStateDescription(newState)));
        if (mListener != null) {
            mListener.onStateChanged(this, oldState, newState);
        }
    }

    protected void onNotifyRemoteVideoOffer() {
        if (mListener != null) {
            mListener.onNotifyRemoteVideoOffer(this);
        }
    }

    protected void onDTMFSend(String tones) {
        if (mListener != null) {
            mListener.onDTMFSend(this, tones);
        }
    }

    @Override
    public String toString() {
        return "SipCall(number=" + mUri + " state=" + getStateDescription(mState) + ")";
    }

    // Maps state numbers to labels for logs and toString. Any number outside 0 to 7 gives
    // "INVALID!!!".
    public static String getStateDescription(int state) {
        switch(state) {
            case 0:
                return "IDLE";
            case 7:
                return "TRANSFERING";
            case 1:
                return "CALLING";
            case 2:
                return "INCOMING";
            case 3:
                return "EARLY";
            case 4:
                return "CONNECTING";
            case 5:
                return "CONFIRMED";
            case 6:
                return "DISCONNECTED";
            default:
                return "INVALID!!!";
        }
    }

    @Override
    public boolean isVideoRequested() {
        return mIsVideoRequested;
    }

    protected void setVideoRequested(boolean videoRequested) {
        mIsVideoRequested = videoRequested;
    }

    @Override
    public int getId() {
        return mId;
    }

    protected void setId(int id) {
        mId = id;
    }

    void setConfirmed(boolean confirmed) {
        mConfirmed = confirmed;
    }

    @Override
    public void setVideoRemoteEnable(boolean videoRemoteEnable) {
        mIsVideoRemoteEnable = videoRemoteEnable;
    }

    @Override
    public boolean isVideoRemoteEnable() {
        return mIsVideoRemoteEnable;
    }

    @Override
    public void setVideoLocalEnable(boolean videoLocalEnable) {
        mIsVideoLocalEnable = videoLocalEnable;
    }

    @Override
    public boolean isVideoLocalEnable() {
        return mIsVideoLocalEnable;
    }

    // A reading lower than the previous one is taken as a counter restart, and the previous
    // counter is added to allSentBytes. Any other reading only replaces the last one.
    @Override
    public void setSentBytes(long sentBytes) {
        if (sentBytes < lastSentBytes) {
            allSentBytes += lastSentBytes;
        }
        lastSentBytes = sentBytes;
    }

    @Override
    public void setReceivedBytes(long receivedBytes) {
        if (receivedBytes < lastReceivedBytes) {
            allReceivedBytes += lastReceivedBytes;
        }
        lastReceivedBytes = receivedBytes;
    }

    @Override
    public long getSentBytes() {
        // Adds the totals from earlier counter runs to the current reading. For example, readings
        // of 500, 800 and then 100 leave allSentBytes at 800 and lastSentBytes at 100, so this
        // returns 900.
        return allSentBytes + lastSentBytes;
    }

    @Override
    public long getReceivedBytes() {
        return allReceivedBytes + lastReceivedBytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor. Subclasses append their own fields after
        // these five.
        dest.writeInt(mId);
        dest.writeInt(mState);
        dest.writeParcelable(mUri, flags);
        dest.writeInt(mType);
        dest.writeByte((byte) (mIsVideoRequested ? 1 : 0));
    }
}
