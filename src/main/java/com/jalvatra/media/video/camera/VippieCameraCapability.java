package com.jalvatra.media.video.camera;

/**
 * One way to capture: a camera (id and facing) with a preview size, frame rate and sensor
 * rotation. A cameraId of -1 asks for any camera of that facing.
 */
public class VippieCameraCapability {
	public final int cameraId;
	public boolean isFront;
	public final int width;
	public final int height;
	public final int fps;
	public final int rotation;

	public VippieCameraCapability(int cameraId, boolean isFront, int width, int height, int fps, int rotation) {
		this.cameraId = cameraId;
		this.isFront = isFront;
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.rotation = rotation;
	}

	@Override
	public String toString() {
		return "VippieCameraCapability{id=" + cameraId + " front=" + isFront + " " + width + "x" + height + " fps=" + fps + "}";
	}
}
