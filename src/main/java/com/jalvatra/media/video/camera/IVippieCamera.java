/*
 * A capture camera that starts and stops recording, reports to a listener and is released when
 * done.
 */
package com.jalvatra.media.video.camera;

public interface IVippieCamera {
	void setVippieCameraListener(IVippieCameraListener listener);
	void startRecording();
	void stopRecording();
	boolean isRecording();
	boolean isFrontCamera();
	void release();
}
