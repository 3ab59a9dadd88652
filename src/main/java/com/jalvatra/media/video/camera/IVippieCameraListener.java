/*
 * Hears a camera's recording start and stop, and each captured frame with its bytes, width, height
 * and rotation.
 */
package com.jalvatra.media.video.camera;

public interface IVippieCameraListener {
	void onCameraRecordingStarted(IVippieCamera camera);
	void onCameraRecordingStopped(IVippieCamera camera);
	void onCapturedFrame(IVippieCamera camera, byte[] data, int width, int height, int rotation);
}
