/*
 * The contract between a call-signaling layer and its users. Implementations drive calls by int
 * call id (make, accept, hold, transfer, reinvite, end) and report back through a SignalingEvents
 * listener. SignalingParameters bundles the values handed to onConnectedToRoom.
 */
package com.jalvatra.calling;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

public interface AppRTCClient {

    /**
     * Struct holding the signaling parameters of an AppRTC room.
     */
    class SignalingParameters {
        /**
         * All fields are public final and set once by the constructor. The ICE server list is
         * stored as the reference passed in.
         */
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final int callType;
        public final int callId;
        public final boolean videoRequested;
        public final SessionDescriptionParser offerSdp;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers,
                                   boolean initiator, int callType, int callId, boolean videoRequested, SessionDescriptionParser offerSdp) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.callType = callType;
            this.callId = callId;
            this.videoRequested = videoRequested;
            this.offerSdp = offerSdp;
        }
    }

    /**
     * Local SDP is ready for the given call.
     */
    void onLocalSdpReady(int callId, PeerConnection.CallState state, SessionDescription sdp);

    void setLocalSdpFailed();
    void closeCalls();
    void createCall(ISipCall call);

    void makeCall(int callId);

    void endCall(int callId);

    void answerCallReady(int callId);

    /**
     * hold call.
     */
    void holdCall(int callId);

    /**
     * transfer call to an uri
     */
    void transferCallTo(int callId, SipUri uri);

    List<SipUri> getCallsUri();

    Map<SipUri, Integer> getCallsMapUri();

    /**
     * reInvite call.
     */
    void reInvite(int callId);

    /**
     * answer call.
     */
    void acceptCall(int callId, boolean videoCall);

    void acceptPushCall(int callId, boolean videoCall);

    boolean isOnHold(int callId);

    /**
     * get call state.
     */
    int getCallState(int callId);

    void onVideoRemoteChange(int callId, boolean status);

    boolean isCallAllowed(int callType, int callId);

    void onVideoLocalChange(int callId, boolean status);

    boolean hasRejectIncomingCall(SipUri uri);

    /**
     * Callbacks for signaling and call events.
     */
    interface SignalingEvents {

        /**
         * Callback fired once the call is connected.
         */
        void onConnectedToRoom(final SignalingParameters params);

        /**
         * Callback fired once remote SDP is received.
         */
        boolean onRemoteDescription(int callId, SessionDescriptionParser sdp);

        /**
         * The overload with a call id refers to a single call, and the no-argument overload takes
         * no call id.
         */
        void onChannelClose(int callId);

        void onChannelClose();

        void onChannelError(final String description);

        /**
         * SipCallHolder fires onCallAdded, onCallStateChanged, onCallRemoved, onCallRelocated and
         * onCallMediaStateChanged on this listener.
         */
        void onCallAdded(ISipCall call);

        void onCallRemoved(ISipCall call);

        /**
         * SipCallHolder.add passes -1 as oldCallState for a new call. multipleCalls is true while
         * the holder tracks more than one call.
         */
        void onCallStateChanged(ISipCall call, int oldCallState, int callState, boolean multipleCalls);

        void onCallRelocated(int oldCallId, int newCallId);

        void noAllowedCalls();

        void onCallMediaStateChanged(ISipCall call);

        void onTransferFailed();

        void onConferenceStatusChanged(JSONObject data);
    }
}
