/*
 * Call media controls for the screens: local preview, camera switching and the message-sent sound.
 */
package com.jalvatra.sip;

import android.view.SurfaceView;

public interface ISipMediaManager {
	void setCameraPreview(SurfaceView surfaceView);
	void switchCamera();
	boolean isCameraSwitchAvailable();
	void playMessageSent();
}
