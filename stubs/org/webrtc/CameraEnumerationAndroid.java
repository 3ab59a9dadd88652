package org.webrtc;

import android.hardware.Camera;

/**
 * Stands in for org.webrtc.CameraEnumerationAndroid of the app's customised WebRTC build: the
 * device's cameras, named "Camera <index>, Facing <front|back>, Orientation <degrees>".
 */
public class CameraEnumerationAndroid {

	public static int getDeviceCount() {
		return Camera.getNumberOfCameras();
	}

	public static String getDeviceName(int index) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(index, info);
		String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
		return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
	}

	public static String getNameOfFrontFacingDevice() {
		for (int i = 0; i < getDeviceCount(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return getDeviceName(i);
			}
		}
		return null;
	}
}
