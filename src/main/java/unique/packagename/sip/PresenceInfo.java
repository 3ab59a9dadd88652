/*
 * Holds one contact's presence snapshot: URI, status code, status text, and last-change times for
 * the avatar, the video profile and the presence itself. The no-argument constructor leaves the
 * URI null and every number at zero. Equality compares the URI, status, text, avatar time and
 * video profile time, but not the presence timestamp. The hash uses a subset of those fields, so
 * equal objects always hash alike.
 */
package unique.packagename.sip;

import com.jalvatra.sip.SipUri;

public class PresenceInfo {

	private SipUri mUri;
	private int    mPresenceStatus = 0;
	private String mPresenceText = null;
	private long   mAvatarLastChange = 0L;
	private long   mVideoProfileLastChange = 0L;
	private long   mPresenceLastChanged = 0L;
	
	public PresenceInfo() {
		
	}
	
	public PresenceInfo(
		SipUri uri,
		int status, 
		String presenceText, 
		long avatarLastChange, 
		long presenceTimestamp
	) {
		mUri             = uri;
		mPresenceStatus  = status;
		mPresenceText    = presenceText;
		mAvatarLastChange= avatarLastChange;
		mPresenceLastChanged = presenceTimestamp;
	}
	
	/**
	 * Leaves the presence timestamp at 0 and the video profile time at its default of 0.
	 */
	public PresenceInfo(SipUri uri, int mPresenceStatus, String mPresenceText, long avatarLastChange) {
		this(uri, mPresenceStatus, mPresenceText, avatarLastChange, 0);
	}

	public int getPresenceStatus() {
		return mPresenceStatus;
	}

	public String getPresenceText() {
		return mPresenceText;
	}

	public long getAvatarLastChange() {
		return mAvatarLastChange;
	}
	
	public long getVideoProfileLastChange() {
		return mVideoProfileLastChange;
	}

	public void setPresenceStatus(int mPresenceStatus) {
		this.mPresenceStatus = mPresenceStatus;
	}

	public void setPresenceText(String presenceText) {
		this.mPresenceText = presenceText;
	}

	public void setAvatarLastChange(long avatarLastChange) {
		this.mAvatarLastChange = avatarLastChange;
	}
	
	public void setVideoProfileLastChange(long videoProfileLastChange) {
		this.mVideoProfileLastChange = videoProfileLastChange;
	}
	
	public void setPresenceTimestamp(long last_online) {
		this.mPresenceLastChanged = last_online;
	}
	
	public long getPresenceTimestamp() {
		return mPresenceLastChanged;
	}
	
	@Override
	public String toString() {
		// Omits the URI and the presence timestamp.
		return "PresenceInfo{" +
				"mPresenceStatus=" + mPresenceStatus +
				", mPresenceText='" + mPresenceText + '\'' +
				", mAvatarLastChange=" + mAvatarLastChange +
				", mVideoProfileLastChange=" + mVideoProfileLastChange +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PresenceInfo that = (PresenceInfo) o;

		if (mPresenceStatus != that.mPresenceStatus) return false;
		if (mAvatarLastChange != that.mAvatarLastChange) return false;
		if (mVideoProfileLastChange != that.mVideoProfileLastChange) return false;
		// A null URI equals only a null URI; the same null rule applies to the text on the next
		// line.
		if (mUri != null ? !mUri.equals(that.mUri) : that.mUri != null) return false;
		return mPresenceText != null ? mPresenceText.equals(that.mPresenceText) : that.mPresenceText == null;

	}

	@Override
	public int hashCode() {
		// Uses the usual multiply-by-31 chaining. The long is folded to an int by XORing its high
		// and low 32 bits. The video profile time and the presence timestamp are left out.
		int result = mUri != null ? mUri.hashCode() : 0;
		result = 31 * result + mPresenceStatus;
		result = 31 * result + (mPresenceText != null ? mPresenceText.hashCode() : 0);
		result = 31 * result + (int) (mAvatarLastChange ^ (mAvatarLastChange >>> 32));
		return result;
	}

    public SipUri getUri() {
        return mUri;
    }

}
