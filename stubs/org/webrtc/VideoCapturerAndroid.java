package org.webrtc;

/**
 * Stands in for org.webrtc.VideoCapturerAndroid of the app's customised WebRTC build: captures
 * from one of the cameras CameraEnumerationAndroid names, and switches between them.
 */
public class VideoCapturerAndroid {
	private int mIndex;

	private VideoCapturerAndroid(int index) {
		mIndex = index;
	}

	/**
	 * Null when no camera has that name.
	 */
	public static VideoCapturerAndroid create(String deviceName, Object eventsHandler) {
		for (int i = 0; i < CameraEnumerationAndroid.getDeviceCount(); i++) {
			if (CameraEnumerationAndroid.getDeviceName(i).equals(deviceName)) {
				return new VideoCapturerAndroid(i);
			}
		}
		return null;
	}

	public boolean switchCamera(Runnable switchDoneEvent) {
		int count = CameraEnumerationAndroid.getDeviceCount();
		if (count < 2) {
			return false;
		}
		mIndex = (mIndex + 1) % count;
		if (switchDoneEvent != null) {
			switchDoneEvent.run();
		}
		return true;
	}
}
