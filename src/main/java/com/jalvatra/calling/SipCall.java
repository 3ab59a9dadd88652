/*
 * A concrete call that drives SipService by call id. make takes the id from the service, and the
 * other operations pass getId() through. It keeps the phone-book contact next to the base state
 * and parcels it after the base fields. Service exceptions are wrapped in SipCallException, except
 * in sendInfo, which only logs them.
 */
package com.jalvatra.calling;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.service.SipService;
import unique.packagename.service.SipServiceCallbacks;

public class SipCall extends AbstractSipCall {

    /**
     * holds the contact from the phone book corresponding to the "uri"
     */
    private Contact mContact;

    /**
     * Used until make or a caller assigns a real id. A negative id sends end down its broadcast
     * branch.
     */
    public static final int ID_UNKNOWN = -1;

    public static final Parcelable.Creator<SipCall> CREATOR = new Parcelable.Creator<SipCall>() {

        @Override
        public final SipCall createFromParcel(Parcel source) {
            return new SipCall(source);
        }

        @Override
        public final SipCall[] newArray(int size) {
            return new SipCall[size];
        }
    };

    public SipCall(SipUri uri, int type, boolean videoRequested) {
        this(ID_UNKNOWN, uri, null, type, videoRequested);
    }

    public SipCall(SipUri uri, Contact contact, int type, boolean videoRequested) {
        this(ID_UNKNOWN, uri, contact, type, videoRequested);
    }


    /**
     * this constructor gets also the phone book contact
     */
    public SipCall(int callId, SipUri uri, Contact contact, int type, boolean videoRequested) {
        // super(type) must run before setUri, because setUri chooses the URI form by type. For an
        // outgoing call (type 1), local video starts enabled only when video was requested.
        super(type);
        mContact = contact;
        setId(callId);
        setUri(uri);
        setVideoRequested(videoRequested);
        if (type == 1) {
            setVideoLocalEnable(videoRequested);
        }
    }

    @Override
    public String toString() {
        return String.format("SipCall uri: %s id: %d state: %s type: %d, isVideoRequested: %b", getUri(),
                getId(), getStateDescription(getState()), getType(), isVideoRequested());
    }

    @Override
    public int make(SipService service) throws ISipCall.SipCallException {
        // The id from the service is stored before it is checked, so a negative id stays on the
        // call even though SipCallException is thrown. Any exception from the service is also
        // wrapped.
        int callId = ID_UNKNOWN;
        try {
            Log.d("SipCall making " + this.toString());
            callId = service.makeCall(getUri(), isVideoRequested(), false);
            setId(callId);
            Log.i("SipCall - makeCall - assigned call id: " + callId);

        } catch (Exception e) {
            throw new SipCallException(e);
        }
        if (callId < 0) {
            throw new SipCallException("PJSipCall: id < 0");
        }
        return callId;
    }

    @Override
    public int accept(SipService service, boolean withVideo) {

        Log.d("SipCall accepting with video:" + withVideo + " call:" + this);

        // An ended call is left untouched. Both video directions are enabled only when video was
        // requested and is also accepted. The service is asked to accept only for incoming types,
        // and the id is returned in every case.
        if (!isEnded()) {
            if (isVideoRequested() && withVideo) {
                // enable video in both directions
                setVideoLocalEnable(true);
                setVideoRemoteEnable(true);
            }

            if (isIncomingCall()) {
                service.acceptCall(getId(), withVideo);
            }
        }
        return this.getId();
    }

    @Override
    public void end(SipService service) {

        Log.d("SipCall ending " + this.toString());

        // A call the engine does not have (a pushed call before its parked call is placed) has
        // its end reported as the engine reports one. An incoming call that is not yet ended or
        // confirmed is rejected. Any other call is marked disconnected and released.
        if (getId() < 0) {
            VippieApplication.getContext().sendBroadcast(new Intent(SipServiceCallbacks.INTENT_CALLSTATE_CHANGED)
                    .putExtra(SipServiceCallbacks.EXTRA_CALL_ID, getId()).putExtra(SipServiceCallbacks.EXTRA_CALLSTATE, 6));
        } else if (isIncomingCall() && !isEnded() && !isConfirmed()) {
            service.rejectCall(getId());
        } else {
            setState(6);
            // The listener was already notified by setState, and this sends a second notification
            // reported as state 5 to the current state.
            onStateChanged(5, getState());
            service.releaseCall(getId());
        }

    }

    @Override
    public void transfer(SipService service, SipFormattedUri dest) throws ISipCall.SipCallException {
        try {
            Log.d("SipCall transfer to:" + dest);

            service.transferCall(getId(), dest);

        } catch (Exception e) {
            throw new ISipCall.SipCallException(e);
        }
    }

    @Override
    public void transfer(SipService service, AbstractSipCall dest) {
        service.transferCalls(getId(), dest.getId());
    }

    @Override
    public void setHold(SipService service, boolean hold) throws ISipCall.SipCallException {

        // Does nothing when the call is already in the requested hold state. The service is called
        // first, so if it throws, the local hold flag stays unchanged.
        if (isLocalHeld() != hold) {
            try {
                service.setCallHold(getId(), hold);
                super.setHold(service, hold);
            } catch (Exception e) {
                throw new ISipCall.SipCallException(e);
            }
        }
    }

    @Override
    public void reinvite(SipService service) throws ISipCall.SipCallException {
        try {
            service.setCallReinvite(getId());
        } catch (Exception e) {
            Log.e(e);
            throw new ISipCall.SipCallException(e);
        }
    }

    @Override
    void sendInfo(SipService service, String type, String body) {
        // Failures are logged and swallowed, and the call id travels as a decimal string.
        try {
            service.sendInfo(type, getUri(), body, Integer.toString(getId()));
        } catch (Exception ex) {
            Log.e(ex);
        }
    }


    @Override
    public void sendDTMF(String tones, SipService service) throws ISipCall.SipCallException {
        try {
            // The DTMF mode comes from the application settings. The listener hears about the
            // tones only after the service call returns without throwing.
            int dtmfMode = VippieApplication.getSettings().getDtmfMode();
            service.sendDTMF(getId(), tones, dtmfMode);
            super.sendDTMF(tones, service);
        } catch (Exception e) {
            throw new ISipCall.SipCallException(e);
        }
    }

    @Override
    protected void notifyRemoteVideoOffer() {
        super.notifyRemoteVideoOffer();
    }

    @Override
    public Contact getContact() {
        return mContact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The contact is written after the base fields, and the Parcel constructor reads it back
        // in that position.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mContact, flags);
    }

    protected SipCall(Parcel in) {
        super(in);
        mContact = in.readParcelable(Contact.class.getClassLoader());
    }

}
