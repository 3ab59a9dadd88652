/*
 * Camera helpers for video capture. They list capabilities and pick the one closest to a request,
 * open and set up a camera for it, compute display and frame rotations, and build an
 * IVippieCamera.
 */
package com.jalvatra.media.video.camera;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.List;

public interface IVippieCameraUtils {
	int calculateImageRotation(int cameraId, int deviceOrientation);
	Camera openCamera(VippieCameraCapability capability);
	void setupCameraParameters(Camera camera, VippieCameraCapability capability);
	int getCameraDisplayOrientation(int cameraId, int screenRotation);
	List<VippieCameraCapability> getCameraCapabilities();
	VippieCameraCapability getBestMatchedCapability(List<VippieCameraCapability> capabilities, VippieCameraCapability required);
	IVippieCamera createCamera(SurfaceView preview, VippieCameraCapability capability);
	boolean isCameraSwitchAvailable();
}
