/*
 * Turns the SCO audio link to a Bluetooth headset on and off through AudioManager, and tracks
 * whether it is up. init registers a receiver for SCO state broadcasts and release removes it.
 * connect only asks the system to start or stop SCO. The result arrives later through the
 * receiver, which updates the connected flag, the SCO route and the listener.
 */
package com.jalvatra.media.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.jalvatra.util.Log;

/**
 * Routes call audio to a Bluetooth headset over SCO. The listener hears when the SCO link comes
 * up or goes down.
 */
public class Bluetooth {

	private final Context mContext;
	private final AudioManager mAudioManager;
	private IBluetoothListener mListener;
	private boolean mConnected;

	private final BroadcastReceiver mScoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the state extra counts as an error, which is treated as
			// disconnected.
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
			boolean connected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
			// CONNECTING is a passing state and is skipped. Only a real change fires the listener,
			// so repeated DISCONNECTED or ERROR broadcasts after a stop do nothing.
			if (state != AudioManager.SCO_AUDIO_STATE_CONNECTING && connected != mConnected) {
				mConnected = connected;
				mAudioManager.setBluetoothScoOn(connected);
				if (mListener != null) {
					mListener.onBluetoothConnected(connected);
				}
			}
		}
	};

	public Bluetooth(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static boolean isBluetoothSupported() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public void init() {
		mContext.registerReceiver(mScoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
	}

	public void release() {
		// Unregistering a receiver that was never registered throws. That is logged and swallowed,
		// so release can run without init.
		try {
			mContext.unregisterReceiver(mScoReceiver);
		} catch (Exception e) {
			Log.w("Bluetooth receiver was not registered");
		}
	}

	public void setListener(IBluetoothListener listener) {
		mListener = listener;
	}

	public boolean connected() {
		return mConnected;
	}

	public void connect(boolean connect) {
		Log.d("Bluetooth connect: " + connect);
		if (connect) {
			mAudioManager.startBluetoothSco();
		} else {
			// Stopping clears the SCO route at once instead of waiting for the broadcast.
			mAudioManager.stopBluetoothSco();
			mAudioManager.setBluetoothScoOn(false);
		}
	}
}
