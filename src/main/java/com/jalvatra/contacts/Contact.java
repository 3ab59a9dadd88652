/*
 * Holds one address-book contact for the app: its id, lookup key, display name, favourite flag,
 * photo URIs, a sorted set of phones, extra raw ids, and a profile video referenced by file id.
 * Phones live in a TreeSet ordered by Phone.compareTo, so addPhone, getFirstPhone and
 * getFirstBuddyPhone depend on that ordering rather than on insertion order. Whether the video has
 * been seen is kept in the ContactVideoSeenHashSet singleton, keyed by the video file id. Contacts
 * travel as Parcelables, and the constructor must read fields in the exact order writeToParcel
 * writes them.
 */
package com.jalvatra.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;

public class Contact implements Parcelable {
	/**
	 * Marks a contact with no stored row. New contacts start with it, and equals compares ids
	 * only, so any two such contacts are equal.
	 */
	public static final int ID_INVALID = -1;

	private String videoFileId;
	private String videoUri;
	private String videoThumbUri;
	private long videoTimestamp;

	private long mId;
	/**
	 * Phone.compareTo puts non-external phones before external ones, with numbers in descending
	 * order inside each group. Two phones with the same normalized number count as one element.
	 */
	private Set<Phone> mPhones = new TreeSet<Phone>();
	private String mDisplayName = "";

	private String photoUri;
	private String thumbnailUri;

	/**
	 * Builds a placeholder for a number with no matching contact: one external phone of type 0,
	 * and the ID_INVALID id.
	 */
	public static Contact newInstanceForNoContact(String number, String displayName) {
		Contact contact = new Contact();
		contact.mPhones.add(Phone.newNativePhone(number, 0));
		contact.mDisplayName = displayName;
		contact.mId = ID_INVALID;

		return contact;
	}

	/**
	 * Buddy raw id.
	 */
	private long mBuddyRawId;

	/**
	 * Drops duplicate ids and keeps insertion order, which writeToParcel and the Parcel
	 * constructor preserve.
	 */
	private Set<Long> mForeignRawId = new LinkedHashSet<Long>();

	private boolean isFavorite = false;

	private String mLookupKey;

	public Contact() {
		mId = ID_INVALID;
	}

	public void setBuddyRawId(long buddyRawId) {
		mBuddyRawId = buddyRawId;
	}

	public long getBuddyRawId() {
		return mBuddyRawId;
	}

	public void addForeignRawId(long rawId) {
		mForeignRawId.add(rawId);
	}

	/**
	 * Returns the live set, so changes a caller makes affect this contact.
	 */
	public Set<Long> getForeignRawIds() {
		return mForeignRawId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	@Deprecated
	public List<Phone> getPhoneList() {
		// Copies the phones in set order, so non-external phones come first.
		return new ArrayList<Phone>(mPhones);
	}

	public Set<Phone> getPhones() {
		return mPhones;
	}

	public int getPhonesCount() {
		return mPhones.size();
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public void setLookupKey(String lookupKey) {
		mLookupKey = lookupKey;
	}

	public String getLookupKey() {
		return mLookupKey;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setThumbnailUri(String thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}

	public String getThumbnailUri() {
		return thumbnailUri;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public Phone getFirstPhone() {
		// Because of the set ordering, this is a non-external phone whenever the contact has one.
		// It is null when there are no phones.
		return mPhones.size() > 0 ? mPhones.iterator().next() : null;
	}

	public void addPhone(Phone phone) {
		// contains uses compareTo, so a match means the same normalized number. A non-external
		// phone replaces the matching entry, for example turning an external entry for that number
		// into the buddy phone. In the else branch TreeSet.add ignores an equal phone and keeps
		// the existing one.
		if (!phone.isExternal() && mPhones.contains(phone)) {
			mPhones.remove(phone);
			mPhones.add(phone);

		} else {
			mPhones.add(phone);
		}
	}

	@Nullable
	public Phone getFirstBuddyPhone() {
		for (Phone phone : getPhones()) {
			if (!phone.isExternal()) {
				return phone;
			}
		}
		return null;
	}

	/**
	 * Gives the same answer as getFirstBuddyPhone() != null.
	 */
	public boolean hasVippieId() {
		for (Phone phone : getPhones()) {
			if (!phone.isExternal()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return String.format("id: %d name: %s", mId, getDisplayName());
	}

	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj instanceof Contact) {
			if (obj == this) {
				ret = true;
			} else {
				Contact c = (Contact) obj;
				if (c.mId == mId) {
					ret = true;
				}
			}
		}

		return ret;
	}

	@Override
	public int hashCode() {
		// Casts the long id to int, so ids that differ only in their high 32 bits share a hash but
		// stay unequal.
		return (int) mId;
	}

	/*
	 * Parcelable implementation.
	 */

	protected Contact(Parcel in) {
		// Video fields are not in the parcel, so a contact read back has no video until
		// setVideoFileId is called.
		mId = in.readLong();
		mLookupKey = in.readString();
		mBuddyRawId = in.readLong();
		mDisplayName = in.readString();
		isFavorite = in.readByte() != 0;
		thumbnailUri = in.readString();
		photoUri = in.readString();
		final int phonesNum = in.readInt();
		for (int i = 0; i < phonesNum; i++) {
			// Phones go straight into the TreeSet, not through addPhone, so ordering and
			// same-number merging are redone by compareTo alone.
			mPhones.add((Phone) in.readParcelable(Phone.class.getClassLoader()));
		}

		final int foreignRawIdsNum = in.readInt();
		for (int i = 0; i < foreignRawIdsNum; i++) {
			mForeignRawId.add(in.readLong());
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mLookupKey);
		dest.writeLong(mBuddyRawId);
		dest.writeString(mDisplayName);
		dest.writeByte(isFavorite ? (byte) 1 : (byte) 0);
		dest.writeString(thumbnailUri);
		dest.writeString(photoUri);
		// The count comes before the elements so the reader knows how many to read.
		dest.writeInt(mPhones.size());
		for (Phone phone : mPhones) {
			dest.writeParcelable(phone, flags);
		}

		dest.writeInt(mForeignRawId.size());
		for (Long rawId : mForeignRawId) {
			dest.writeLong(rawId);
		}
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Creator<Contact>() {

		@Override
		public final Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		@Override
		public final Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	// ---------------VIDEO
	// property-----------------------------------------------------------------------------------------------------------

	public String getVideoUri() {
		return videoUri;
	}

	public String getVideoThumbUri() {
		return videoThumbUri;
	}

	public boolean isVideoSeen() {
		// Seen state is global per file id, so it is shared by every Contact with the same video
		// file id.
		return ContactVideoSeenHashSet.getInstance().isVideoSeen(videoFileId);
	}

	public void setVideoSeen(boolean isSeen) {

		ContactVideoSeenHashSet.getInstance().setVideoSeenAndPublish(videoFileId, isSeen);
	}

	public boolean hasVideo() {
		return !TextUtils.isEmpty(videoUri);
	}

	public void setVideoFileId(String fileId) {

		// Null or empty ids are ignored, which leaves any earlier video fields unchanged.
		if (!TextUtils.isEmpty(fileId)) {
			videoUri = AvatarManager.getFileContactVideoPath(fileId);
			// Builds the thumbnail URI by appending the file id to a fixed path on the server
			// provider.
			videoThumbUri = VippieApplication.getWAServersProvider().createUri("/avatar/video/thumbnail/" + fileId);
			videoFileId = fileId;
		}
	}

	public String getVideoFileId() {
		return videoFileId;
	}

	public void setVideoTimestamp(long videoTimestamp) {
		this.videoTimestamp = videoTimestamp;
	}
}
