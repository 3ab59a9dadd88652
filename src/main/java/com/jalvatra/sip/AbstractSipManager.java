/*
 * Base SIP manager that keeps a set of lifecycle listeners and the registration state: the
 * registered flag, the pending flag and the last status code. Subclasses report events through the
 * protected on* hooks, and each hook updates state before or after notifying every listener.
 * register() resets the last status to 0 and announces the start. onRegistrationResult sets the
 * flags from the status, passes each listener both the new and the previous status, then stores
 * the new one. A 408 result also calls networkChanged.
 */
package com.jalvatra.sip;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;

public abstract class AbstractSipManager implements ISipManager {
	
	private static final String TAG = "AbstractSipManager";
	
	/**
	 * Copy-on-write, so each notification loop walks a snapshot. A listener can register or
	 * unregister from inside a callback without a ConcurrentModificationException, and adding the
	 * same listener twice keeps one entry.
	 */
	private CopyOnWriteArraySet<SipManagerListener> mListeners = new CopyOnWriteArraySet<SipManagerListener>();
	private boolean mRegistered;
	private boolean mRegistractionPending;
	/**
	 * Holds 0 after register(), and otherwise the status of the last completed result.
	 */
	private int mLastRestStatus;
	
	protected AbstractSipManager() {
		super();
	}
	
	public void registerListener(SipManagerListener listener) {
		if(listener == null) return;
		mListeners.add(listener);
	}
	
	public void unregisterListener(SipManagerListener listener) {
		if(listener == null) return;
		mListeners.remove(listener);
	}
	
	public void open(boolean force) {
	}
	
	public void close() {
	}
	
	public abstract ISipMediaManager getMediaManager();

	public boolean isRegistered() {
		return mRegistered;
	}

	protected void setRegistered(boolean registered) {
		mRegistered = registered;
	}
	
	@Override
	public boolean isRegistering() {
		return mRegistractionPending;
	}

	protected void setRegistering(boolean registered) {
		mRegistractionPending = registered;
	}
	
	@Override
	public int getLastRegistrationStatus() {
		return mLastRestStatus;
	}
	
	/**
	 * The status is reset before listeners are told, so the first result after this call reports 0
	 * as its previous status.
	 */
	public void register() throws SipManagerException {
		mLastRestStatus = 0;
		for(SipManagerListener listener : mListeners) {
			listener.onRegistrationStarted(this);
		}
	}
	
	public void unregister() throws SipManagerException {
		setRegistering(false);
	}
	
	public void networkChanged() throws SipManagerException {
		setRegistering(false);
	}
	
	protected void onRegistrationResult(int status, String extraInfo) {
		String.format("onRegistrationResult: %d |Extra info: %s, last status: %d ", status, extraInfo, mLastRestStatus);
		setRegistering(false);
		// Only 200 counts as registered. Any other code, including 408, clears the flag.
		setRegistered(status == 200);
		
		if (mRegistered)
			VippieApplication.getSettings().setWasRegistered(true);
		
		// mLastRestStatus is still the old value inside this loop. For example, if a 408 follows a
		// 200, each listener receives code 408 and lastCode 200.
		for(SipManagerListener listener : mListeners) {
			listener.onRegistrationResult(this, status, mLastRestStatus, extraInfo);
		}
		mLastRestStatus = status;
		// A 408 timeout calls networkChanged. Here that only clears the pending flag, but a
		// subclass override runs instead; a failure is logged, not thrown.
		if (status == 408) {
			try {
				networkChanged();
			} catch (SipManagerException e) {
				Log.e(TAG, "cannot restart transport");
			}
		}
		
	}
	

	protected void onRegistrationResult(int status) {
		onRegistrationResult(status, null);
	}
	
	public void onOpen() {
		for(SipManagerListener listener : mListeners) {
			listener.onOpen(this);
		}
	}
	
	
	protected void onReady() {
		for(SipManagerListener listener : mListeners) {
			listener.onReady(this);
		}
	}
	
	protected void onAccounts() {
		for(SipManagerListener listener : mListeners) {
			listener.onAccounts(this);
		}
	}
	
	/**
	 * Clears only the pending flag. isRegistered keeps its last value until a new result arrives.
	 */
	protected void onClose() {
		setRegistering(false);
		
		for(SipManagerListener listener : mListeners) {
			listener.onClose(this);
		}
	}
}
