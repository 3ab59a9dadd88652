/*
 * Extends Contact with sync profile fields: first and last name, email, country code, city, login,
 * avatar state and group ids. It redefines identity so that two instances are equal when their
 * logins match, whatever their contact ids.
 */
package com.jalvatra.contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactForSync extends Contact {

	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private String mCountry;
	private String mCity;
	private String mLogin;
	private boolean mAvatarExist;
	private long mAvatarTimestamp;
	/**
	 * Keeps group ids in the order they are added, duplicates included.
	 */
	private List<Integer> mGroupIds = new ArrayList<Integer>();
	private String thumbnailUri;

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	/**
	 * Stores the country ISO code in mCountry, which getCountry returns.
	 */
	public void setCountyIso(String countyIso_2c) {
		mCountry = countyIso_2c;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getCity() {
		return mCity;
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String login) {
		mLogin = login;
	}

	public void addGroupId(int id) {
		mGroupIds.add(id);
	}

	public List<Integer> getGroupIds() {
		return mGroupIds;
	}

	public void setAvatarExist(boolean avatarExist) {
		mAvatarExist = avatarExist;
	}

	public boolean isAvatarExist() {
		return mAvatarExist;
	}

	public void setAvatarTimestamp(long avatarTimestamp) {
		mAvatarTimestamp = avatarTimestamp;
	}

	public long getAvatarTimestamp() {
		return mAvatarTimestamp;
	}

	@Override
	public String toString() {
		return "ContactForSync{" + "mLogin='" + mLogin + '\'' + ", mAvatarExist=" + mAvatarExist + ", mAvatarTimestamp=" + mAvatarTimestamp + "} " + super.toString();
	}

	@Override
	public int hashCode() {
		// Matches equals: the login's hash plus 31, or just 31 when the login is null. The contact
		// id plays no part.
		return (mLogin == null ? 0 : mLogin.hashCode()) + 31;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		if (object == null) {
			return false;
		}

		// Requires the exact class, so a plain Contact or another subclass never matches here.
		if (getClass() != object.getClass()) {
			return false;
		}

		ContactForSync other = (ContactForSync) object;
		// Two null logins count as equal.
		if (mLogin == null) {
			if (other.mLogin != null) {
				return false;
			}
		} else if (!mLogin.equals(other.mLogin)) {
			return false;
		}
		return true;
	}

	/**
	 * These overrides use this class's own thumbnailUri field; the setter also passes the value to Contact.
	 */
	@Override
	public void setThumbnailUri(String value) {
		thumbnailUri = value;
		super.setThumbnailUri(value);
	}

	@Override
	public String getThumbnailUri() {
		return thumbnailUri;
	}
}
