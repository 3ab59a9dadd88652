/*
 * A registry of live calls keyed by call id that forwards every change to SignalingEvents. add,
 * updateState and relocateCallId keep the map and the listener in step. When a call reaches state
 * 6, it is removed and, unless its user starts with "950msg", saved to the call log with its type,
 * duration and byte total. endCalls logs every remaining call without removing any of them or
 * notifying the listener.
 */
package com.jalvatra.calling;

import android.content.Context;
import android.util.Log;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.HashMap;

import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.thread.ThreadData;

public class SipCallHolder {
    /**
     * Adding a call whose id is already present replaces the earlier entry.
     */
    private HashMap<Integer,ISipCall> mCalls = new HashMap<Integer,ISipCall>();
    private AppRTCClient.SignalingEvents mEvents;

    public enum MediaType {
        AUDIO,
        VIDEO_LOCAL,
        VIDEO_REMOTE
    }

    public SipCallHolder(AppRTCClient.SignalingEvents events) {
        mEvents = events;
    }

    public void add(ISipCall call) {
        // The listener gets onCallAdded and then a state change from -1. multipleCalls is computed
        // after the insertion, so it counts the new call.
        mCalls.put(call.getId(), call);
        mEvents.onCallAdded(call);
        mEvents.onCallStateChanged(call, -1, call.getState(), mCalls.size() > 1);
    }

    public ISipCall get(int id) {
        return mCalls.get(id);
    }

    public ISipCall get(SipUri uri) {
        // A linear scan that returns the first call whose URI equals the given one. HashMap order
        // is unspecified, so with duplicate URIs either call may be returned. Returns null when
        // none matches.
        for (ISipCall call : mCalls.values()) {
            if (call.getUri().equals(uri)) {
                return call;
            }
        }
        return null;
    }

    public HashMap<Integer,ISipCall> getCallMap() {
        return mCalls;
    }

    public void updateState(int callId, int state, int lastStatus, Context context) {
        // State and last status are set before the listener is told. Removal happens after that,
        // so multipleCalls still counts the ending call. An unknown id only logs a warning.
        ISipCall call = mCalls.get(callId);

        if (call != null) {
            int oldState = call.getState();
            call.setState(state);
            call.setLastStatus(lastStatus);
            mEvents.onCallStateChanged(call, oldState, state, mCalls.size() > 1);
            if (6 == state) {
                mCalls.remove(callId);
                mEvents.onCallRemoved(call);

                if (!ifVoicemail(call.getUri().getUser())) {
                    saveToCallLog(call, getCallType(call), context);
                }
            }
        } else {
            Log.w("SipRTCClient", "Call not found id:" + callId);
        }
    }

    public void updateMediaState(SipUri uri, MediaType type, boolean status) {
        ISipCall call = get(uri);
        if (call != null) {
            // AUDIO changes no flag, but the listener is still notified. An unknown URI does
            // nothing.
            switch (type) {
                case VIDEO_REMOTE:
                    call.setVideoRemoteEnable(status);
                    break;
                case VIDEO_LOCAL:
                    call.setVideoLocalEnable(status);
                    break;
            }
            mEvents.onCallMediaStateChanged(call);
        }
    }

    public void relocateCallId(int callId, int newCallId) {
        // Moves the entry to the new key. The listener is notified only when the old id was
        // present.
        ISipCall call = mCalls.remove(callId);
        if (call != null) {
            mCalls.put(newCallId, call);
            mEvents.onCallRelocated(callId, newCallId);
        } else {
            Log.w("SipRTCClient", "relocateCallId failed! from old:" + callId + " newCallId:" + newCallId);
        }
    }

    public boolean contains(int callId) {
        return mCalls.containsKey(callId);
    }

    // call log type: 2 missed, 1 incoming, 0 outgoing
    private int getCallType(ISipCall call) {
        // For example, an incoming call that was never confirmed gives 2, and one that was
        // confirmed gives 1, because hasBeenConfimed stays true after the call ends. Type 1 gives
        // 0.
        int type;
        boolean incoming = call.isIncomingCall();

        if (incoming && !call.hasBeenConfimed()) {
            type = 2;
        } else if (incoming) {
            type = 1;
        } else {
            type = 0;
        }
        return type;
    }

    private void saveToCallLog(ISipCall call, int type, Context context) {
        // Users starting with "88881" are never logged. Only type 2 passes true to CallEventData,
        // an external URI marks the event as paid, and the byte total is received plus sent.
        if (!call.getUri().getUser().startsWith("88881")) {
            CallEventData eventData;
            if (type == 2) {
                eventData = new CallEventData(call.getUri(), type, call.getCallDuration(), true);
            } else {
                eventData = new CallEventData(call.getUri(), type, call.getCallDuration(), false);
            }

            // attach the thread from the contact, if known
            if (call.getContact() != null) {
                eventData.setThread(ThreadData.newInstanceFromContact(eventData, call.getContact()));
            } else {
                // otherwise create a thread from the display name
                eventData.setThread(new ThreadData(eventData, eventData.getDisplayName()));
            }

            if ((call.getUri().isExternal()))
                eventData.setPay(true);

            eventData.setTransferredBytes(call.getReceivedBytes() + call.getSentBytes());
            eventData.saveAndFinishProcessing(context);
        }
    }

    private boolean ifVoicemail(String number) {
        //950msg - voicemail
        return number.startsWith("950msg");
    }

    public void endCalls(Context context) {
        // Calls stay in the map and no events fire, so calling this twice logs each call twice.
        for (ISipCall call : mCalls.values()) {
            if (!ifVoicemail(call.getUri().getUser())) {
                saveToCallLog(call, getCallType(call), context);
            }
        }
    }
}
