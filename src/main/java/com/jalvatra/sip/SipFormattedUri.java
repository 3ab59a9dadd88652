/*
 * SipUri subclass that also carries an external flag, made parcelable through CREATOR, which
 * rebuilds instances with the superclass's parcel constructor. The package-level getFormattedUri
 * factories turn any SipUri into a formatted one, building it from the number, from Phone fields
 * or from a copy, depending on the kind of input.
 */
package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Phone;

public class SipFormattedUri extends SipUri {
	
	public static final Parcelable.Creator<SipFormattedUri> CREATOR = new Parcelable.Creator<SipFormattedUri>() {
		
		@Override
		public final SipFormattedUri[] newArray(int size) {
			return new SipFormattedUri[size];
		}
		
		@Override
		public final SipFormattedUri createFromParcel(Parcel p) {
			return new SipFormattedUri(p);
		}
	};
	
	
	protected SipFormattedUri(String value, boolean isExternal) {
		super(value);
		
		setExternal(isExternal);
	}
	
	protected SipFormattedUri(String login, String host, String number, String params, boolean isExternal) {
		super(login, host, number, params);
		
		setExternal(isExternal);
	}

	/**
	 * Keeps the external flag that the source URI already has.
	 */
	static SipFormattedUri getFormattedUri(SipUri uri) {
	    return getFormattedUri(uri, uri.isExternal());
	}

	/**
	 * An existing SipFormattedUri is returned as is, and isExternal is ignored. When external, a
	 * new URI is built with the normalized number in the login position, no host, and the display
	 * name in the number position. A Phone with an empty login is copied whole. A Phone with a
	 * login is rebuilt from its own parts and takes phone.isExternal() instead of the argument.
	 * Any other SipUri is copied with the given flag.
	 */
	static SipFormattedUri getFormattedUri(SipUri uri, boolean isExternal) {
		SipFormattedUri result;
		
		if(uri instanceof SipFormattedUri) {
			result = (SipFormattedUri)uri;
		} else if(isExternal) {
			result = new SipFormattedUri(uri.getNormalizedNumber(), null, uri.getDisplayName(), null, true);
		} else if(uri instanceof Phone) {
			Phone phone = (Phone)uri;
			
			if(TextUtils.isEmpty(phone.getLogin())) {
				result = new SipFormattedUri(phone, isExternal);
			} else {
				result = new SipFormattedUri(phone.getLogin(), phone.getHost(), phone.getNumber(), phone.getParams(), phone.isExternal());
			}
		} else {
			result = new SipFormattedUri(uri, isExternal);
		}
		return result;
	}

	public SipFormattedUri(SipUri other, boolean isExternal) {
		super(other);
		
		setExternal(isExternal);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
	
	protected SipFormattedUri(Parcel p) {
		super(p);
	}
}
