/*
 * Told true when the SCO audio link comes up and false when it goes down.
 */
package com.jalvatra.media.audio.bluetooth;

public interface IBluetoothListener {
	void onBluetoothConnected(boolean connected);
}
