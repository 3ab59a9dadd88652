/*
 * A SipCall subclass that adds no state. Its own CREATOR lets a Parcel be rebuilt as a
 * ConferenceCall, and parceling defers entirely to SipCall, so the layout matches a plain SipCall.
 */
package com.jalvatra.calling;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

public class ConferenceCall extends SipCall {

    /**
     * Needed so that unparceling returns this type rather than a plain SipCall.
     */
    public final static Parcelable.Creator<ConferenceCall> CREATOR = new Parcelable.Creator<ConferenceCall>() {

        @Override
        public final ConferenceCall createFromParcel(Parcel source) {
            return new ConferenceCall(source);
        }

        @Override
        public final ConferenceCall[] newArray(int size) {
            return new ConferenceCall[size];
        }
    };

    public ConferenceCall(int id, SipUri uri, Contact contact, int type, boolean videoRequested) {
        super(id, uri, contact, type, videoRequested);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ConferenceCall(Parcel in) {
        super(in);
    }

}
