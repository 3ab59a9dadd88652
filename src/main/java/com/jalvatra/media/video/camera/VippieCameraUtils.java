package com.jalvatra.media.video.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera helpers on android.hardware.Camera: capabilities of each camera, the closest match to a
 * request, parameters, and rotations for display and for captured frames.
 */
public class VippieCameraUtils implements IVippieCameraUtils {

	private static Camera.CameraInfo getInfo(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info;
	}

	private static boolean isFront(Camera.CameraInfo info) {
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * The rotation a frame needs to stand upright at this device orientation (degrees).
	 */
	@Override
	public int calculateImageRotation(int cameraId, int deviceOrientation) {
		Camera.CameraInfo info = getInfo(cameraId);
		return isFront(info) ? (info.orientation - deviceOrientation + 360) % 360
				: (info.orientation + deviceOrientation) % 360;
	}

	@Override
	public Camera openCamera(VippieCameraCapability capability) {
		return Camera.open(capability.cameraId);
	}

	@Override
	public void setupCameraParameters(Camera camera, VippieCameraCapability capability) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(capability.width, capability.height);
		parameters.setPreviewFormat(ImageFormat.NV21);
		int fps = capability.fps * 1000;
		for (int[] range : parameters.getSupportedPreviewFpsRange()) {
			if (range[0] <= fps && fps <= range[1]) {
				parameters.setPreviewFpsRange(range[0], range[1]);
				break;
			}
		}
		camera.setParameters(parameters);
	}

	/**
	 * The preview rotation for a screen rotation given as a Surface.ROTATION_* constant; the
	 * front camera's preview is mirrored.
	 */
	@Override
	public int getCameraDisplayOrientation(int cameraId, int screenRotation) {
		int degrees = screenRotation == Surface.ROTATION_90 ? 90 : screenRotation == Surface.ROTATION_180 ? 180
				: screenRotation == Surface.ROTATION_270 ? 270 : 0;
		Camera.CameraInfo info = getInfo(cameraId);
		return isFront(info) ? (360 - (info.orientation + degrees) % 360) % 360
				: (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Each preview size of each camera, at the camera's highest frame rate. A camera that cannot
	 * be opened is left out.
	 */
	@Override
	public List<VippieCameraCapability> getCameraCapabilities() {
		List<VippieCameraCapability> result = new ArrayList<VippieCameraCapability>();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera camera = null;
			try {
				Camera.CameraInfo info = getInfo(id);
				camera = Camera.open(id);
				Camera.Parameters parameters = camera.getParameters();
				int fps = 0;
				for (int[] range : parameters.getSupportedPreviewFpsRange()) {
					fps = Math.max(fps, range[1] / 1000);
				}
				for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
					result.add(new VippieCameraCapability(id, isFront(info), size.width, size.height, fps, info.orientation));
				}
			} catch (Exception e) {
				Log.w("VippieCameraUtils: cannot read camera " + id + ": " + e);
			} finally {
				if (camera != null) {
					camera.release();
				}
			}
		}
		return result;
	}

	/**
	 * The capability of the requested facing whose frame size is nearest the requested one (any
	 * facing when none has it), at no more than the requested frame rate. The request comes back
	 * when there is nothing to choose from. The result is a new object.
	 */
	@Override
	public VippieCameraCapability getBestMatchedCapability(List<VippieCameraCapability> capabilities,
			VippieCameraCapability required) {
		VippieCameraCapability best = null;
		long area = (long) required.width * required.height;
		for (VippieCameraCapability c : capabilities) {
			boolean better = best == null || (c.isFront == required.isFront && best.isFront != required.isFront)
					|| (c.isFront == best.isFront && Math.abs((long) c.width * c.height - area) < Math.abs((long) best.width * best.height - area));
			if (better) {
				best = c;
			}
		}
		if (best == null) {
			return required;
		}
		int fps = required.fps > 0 ? Math.min(required.fps, best.fps) : best.fps;
		return new VippieCameraCapability(best.cameraId, best.isFront, best.width, best.height, fps, best.rotation);
	}

	@Override
	public IVippieCamera createCamera(SurfaceView preview, VippieCameraCapability capability) {
		return new VippieCamera(preview, this, capability);
	}

	@Override
	public boolean isCameraSwitchAvailable() {
		return Camera.getNumberOfCameras() > 1;
	}
}
