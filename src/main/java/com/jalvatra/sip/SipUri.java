package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Phone;

import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.SipNumberConverter;
import unique.packagename.util.VersionManager;

/**
 * A SIP address: user, host, port, display name and params. It is read from text such as
 * "\"Ann\" <sip:ann@host:5060;transport=tcp>", "sip:ann@host" or a bare number, and written back
 * in the forms the SIP engine takes. Two uris are equal when their users are.
 */
public class SipUri implements Parcelable, Cloneable {

	public static final Parcelable.Creator<SipUri> CREATOR = new Parcelable.Creator<SipUri>() {

		@Override
		public final SipUri createFromParcel(Parcel p) {
			return new SipUri(p);
		}

		@Override
		public final SipUri[] newArray(int size) {
			return new SipUri[size];
		}
	};

	private String mUser;
	private String mHost;
	private int mPort;
	private String mDisplayName;
	private String mParams;
	private boolean mIsExternal;
	protected String mNormalizedNumber;

	/**
	 * Text without "@" is all user, so a bare number gives a uri with that number and no host. A
	 * user starting with the off-net prefix "00" makes the uri external.
	 */
	public SipUri(String uriString) {
		String s = uriString == null ? "" : uriString.trim();
		int lt = s.indexOf('<');
		int gt = s.lastIndexOf('>');
		if (lt >= 0 && gt > lt) {
			String name = s.substring(0, lt).trim();
			if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1);
			}
			mDisplayName = name.length() > 0 ? name : null;
			s = s.substring(lt + 1, gt);
		}
		s = s.replaceFirst("^(?i)(sips?|tel):", "");
		int semicolon = s.indexOf(';');
		if (semicolon >= 0) {
			mParams = s.substring(semicolon);
			s = s.substring(0, semicolon);
		}
		int at = s.lastIndexOf('@');
		if (at >= 0) {
			mUser = s.substring(0, at);
			setHostAndPort(s.substring(at + 1));
		} else {
			mUser = s;
		}
		mIsExternal = SipNumberConverter.isExternal(mUser);
		mNormalizedNumber = PhoneNumberVippie.normalizeNumber(mUser);
	}

	/**
	 * The third argument is the number or name shown for the uri. A host written as "host:port"
	 * is split.
	 */
	public SipUri(String login, String host, String number, String params) {
		mUser = login;
		setHostAndPort(host);
		mDisplayName = number;
		mParams = params;
		mNormalizedNumber = PhoneNumberVippie.normalizeNumber(mUser);
	}

	public SipUri(String user, String server, int port, String displayName, String params) {
		this(user, server, displayName, params);
		mPort = port;
	}

	public SipUri(SipUri other) {
		mUser = other.mUser;
		mHost = other.mHost;
		mPort = other.mPort;
		mDisplayName = other.mDisplayName;
		mParams = other.mParams;
		mIsExternal = other.mIsExternal;
		mNormalizedNumber = other.mNormalizedNumber;
	}

	protected SipUri(Parcel p) {
		mUser = p.readString();
		mHost = p.readString();
		mPort = p.readInt();
		mDisplayName = p.readString();
		mParams = p.readString();
		mIsExternal = p.readInt() == 1;
		mNormalizedNumber = p.readString();
	}

	public static SipUri parse(String uriString) {
		return uriString == null ? null : new SipUri(uriString);
	}

	private void setHostAndPort(String hostPort) {
		mHost = hostPort;
		int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
		if (colon > 0 && hostPort.substring(colon + 1).matches("\\d+")) {
			mHost = hostPort.substring(0, colon);
			mPort = Integer.parseInt(hostPort.substring(colon + 1));
		}
	}

	public String getUser() {
		return mUser;
	}

	public String getHost() {
		return mHost;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getParams() {
		return mParams;
	}

	public void setParams(String params) {
		mParams = params;
	}

	public void setPort(int port) {
		mPort = port;
	}

	public boolean isExternal() {
		return mIsExternal;
	}

	public void setExternal(boolean isExternal) {
		mIsExternal = isExternal;
	}

	public String getNormalizedNumber() {
		return mNormalizedNumber;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(mUser);
	}

	/**
	 * Whether the user is a phone number, which a phone can also dial.
	 */
	public boolean isGsmCallable() {
		return mUser != null && mUser.replaceAll("[\\s()-]", "").matches("\\+?\\d+");
	}

	/**
	 * The short form for showing: "user", or "user@host[:port]" when there is a host.
	 */
	public String getUriString() {
		return TextUtils.isEmpty(mHost) ? mUser : mUser + "@" + hostPort(mHost);
	}

	/**
	 * The form the engine takes for accounts: "sip:user@host[:port]params", wrapped as
	 * "\"name\" <…>" when there is a display name. A uri without host gets the server that serves
	 * its user (SipServersManager), which falls back to the configured SIP server.
	 */
	public String getFullUriString() {
		return format(mUser, defaultHost());
	}

	/**
	 * As getFullUriString, but an external number is dialled as the off-net prefix plus its
	 * normalized form, e.g. "0048123456789".
	 */
	public String getFullUriWithPrefix() {
		return format(mIsExternal ? VersionManager.PREFIX_OFFNET + mNormalizedNumber : mUser, defaultHost());
	}

	/**
	 * 1 for an external number, else 0, as the events' pay column holds it.
	 */
	public int getExternal() {
		return mIsExternal ? 1 : 0;
	}

	/**
	 * The number the events of this uri are stored under: the user without a dialling prefix. A
	 * phone that is not external is sent to under its formatted uri (its login, where it has one).
	 */
	public String getSearchEventReference() {
		String user = this instanceof Phone && !mIsExternal ? buildFormattedUri().getUser() : mUser;
		return SipNumberConverter.truncatePrefixesFromNumber(user);
	}

	/**
	 * A group chat's uri has the group id as its user.
	 */
	public String getGroupChatId() {
		return mUser;
	}

	public SipFormattedUri buildFormattedUri() {
		return SipFormattedUri.getFormattedUri(this);
	}

	public SipFormattedUri buildFormattedUri(boolean isExternal) {
		return SipFormattedUri.getFormattedUri(this, isExternal);
	}

	private String defaultHost() {
		return TextUtils.isEmpty(mHost) ? SipServersManager.getInstance().getHostForLogin(mUser) : mHost;
	}

	private String hostPort(String host) {
		String h = host == null ? "" : host;
		return mPort > 0 ? h + ":" + mPort : h;
	}

	private String format(String user, String host) {
		String uri = "sip:" + user + "@" + hostPort(host) + (mParams == null ? "" : mParams);
		return TextUtils.isEmpty(mDisplayName) ? uri : "\"" + mDisplayName + "\" <" + uri + ">";
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return format(mUser, mHost);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || (o instanceof SipUri && TextUtils.equals(mUser, ((SipUri) o).mUser));
	}

	@Override
	public int hashCode() {
		return mUser == null ? 0 : mUser.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUser);
		dest.writeString(mHost);
		dest.writeInt(mPort);
		dest.writeString(mDisplayName);
		dest.writeString(mParams);
		dest.writeInt(mIsExternal ? 1 : 0);
		dest.writeString(mNormalizedNumber);
	}
}
