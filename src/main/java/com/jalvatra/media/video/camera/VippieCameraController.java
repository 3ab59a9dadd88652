/*
 * Drives camera capture for a call: picks the best supported capability for a request, waits for
 * the shared preview surface if needed, and forwards captured frames to a native capturer when one
 * was given. All camera creation and teardown run on one single-thread executor, so start, stop
 * and switch requests execute in the order they were issued, off the caller's thread. Public
 * methods synchronize on the controller; the queued work and the preview listener callbacks do
 * not.
 */
package com.jalvatra.media.video.camera;

import android.view.SurfaceView;

import com.jalvatra.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VippieCameraController implements CameraPreviewHolder.ICameraPreviewProviderListener,
		IVippieCameraListener {

	private IVippieCamera mVippieCamera;
	private IVippieCameraUtils mVippieCameraUtils;
	private ExecutorService mExecutor;
	private VippieCameraCapability mLastRequestedCapability;
	private List<VippieCameraCapability> mCameraCapabilities;
	private boolean mHasNativeCapturer;
	/**
	 * Native handle passed back unchanged with every frame; it is used only when
	 * mHasNativeCapturer is set.
	 */
	private long mNativeCapturer;

	public VippieCameraController() {
		mHasNativeCapturer = false;
		init();
	}

	public VippieCameraController(long nativeCapturer) {
		Log.v("VippieCameraController(): nativeCapturer:" + nativeCapturer);

		mNativeCapturer = nativeCapturer;
		mHasNativeCapturer = true;
		init();
	}

	private void init() {
		Log.v("VippieCameraController(): init()");

		mVippieCameraUtils = new VippieCameraUtils();
		// Default request used until startCapture runs: front camera, 352x288 at 10 fps.
		mLastRequestedCapability = new VippieCameraCapability(-1,
				true, 352, 288, 10, 270);
		mCameraCapabilities = mVippieCameraUtils.getCameraCapabilities();
		mExecutor = Executors.newSingleThreadExecutor();
	}

	public synchronized void release() {
		Log.v("VippieCameraController(): release()");

		// Queues the stop before shutdown. Shutdown still runs tasks that are already queued, so
		// the camera is released.
		stopCapture();

		CameraPreviewHolder.getInstance().setCameraPreviewListener(null);

		if (mExecutor != null) {
			mExecutor.shutdown();
			mExecutor = null;
		}

		mVippieCameraUtils = null;
		mLastRequestedCapability = null;

	}

	public synchronized void startCapture(final boolean useFront,
			final int width, final int height, final int framerate) {
		Log.v("VippieCameraController(): startCapture() useFront: " + useFront
				+ " width: " + width + " height: " + height + " fps: "
				+ framerate);

		final VippieCameraCapability requiredCapability = new VippieCameraCapability(
				-1, useFront, width, height, framerate, -1);

		mLastRequestedCapability = mVippieCameraUtils
				.getBestMatchedCapability(mCameraCapabilities,
						requiredCapability);

		final SurfaceView preview = CameraPreviewHolder.getInstance()
				.getCameraPreview();
		if (preview != null) {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					handleStartCamera(preview);
				}
			});
		} else {
			// With no preview yet, registering replays the current state, which queues a stop now.
			// The camera starts later from onCameraPreviewProvided.
			CameraPreviewHolder.getInstance().setCameraPreviewListener(this);
		}
	}

	public synchronized void stopCapture() {
		Log.v("VippieCameraController(): stopCapture()");

		// Unsubscribing first keeps a later preview change from restarting the camera after this
		// stop.
		CameraPreviewHolder.getInstance().setCameraPreviewListener(null);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				handleStopCamera();
			}
		});
	}

	public synchronized void switchCamera() {
		Log.v("VippieCameraController(): switchCamera()");

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handleStopCamera();

					// invert recording camera facing 
					mLastRequestedCapability.isFront = !mLastRequestedCapability.isFront;

					mLastRequestedCapability = mVippieCameraUtils
							.getBestMatchedCapability(mCameraCapabilities,
									mLastRequestedCapability);

					SurfaceView preview = CameraPreviewHolder.getInstance()
							.getCameraPreview();
					if (preview != null) {
						handleStartCamera(preview);
					} else {
						CameraPreviewHolder.getInstance()
								.setCameraPreviewListener(
										VippieCameraController.this);
					}
				} catch (Exception e) {
					// catch exception and prevent crash
					Log.v("VippieCameraController(): switchCamera() failed: " + e);
				}
			}
		});
	}

	protected void handleStartCamera(SurfaceView preview) {
		// A no-op while a camera exists, so repeated preview notifications never open a second
		// camera.
		if (mVippieCamera == null) {
			mVippieCamera = mVippieCameraUtils.createCamera(preview,
					mLastRequestedCapability);
			mVippieCamera.setVippieCameraListener(this);
			mVippieCamera.startRecording();
		}
	}

	private void handleStopCamera() {
		if (mVippieCamera != null) {
			mVippieCamera.stopRecording();
			mVippieCamera.release();
			mVippieCamera = null;
		}
	}

	public synchronized boolean isCameraSwitchAvailable() {
		Log.v("VippieCameraController(): isCameraSwitchAvailable: "
				+ mVippieCameraUtils.isCameraSwitchAvailable());
		return mVippieCameraUtils.isCameraSwitchAvailable();
	}

	@Override
	public void onCameraRecordingStarted(IVippieCamera camera) {
	}

	@Override
	public void onCameraRecordingStopped(IVippieCamera camera) {
	}

	@Override
	public void onCapturedFrame(IVippieCamera camera, byte[] data, int width,
			int height, int rotation) {
		if (mHasNativeCapturer) {
			// Called on the camera's preview-callback thread for every frame; without a native
			// capturer the frames are dropped.
			ProvideCameraFrame(data, data.length, width, height, rotation,
					mNativeCapturer);
		}
	}

	@Override
	public void onCameraPreviewProvided(final SurfaceView preview) {
		Log.v("VippieCameraController: onCameraPreviewProvided() preview: "
				+ preview);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				handleStartCamera(preview);
			}
		});
	}

	@Override
	public void onCameraPreviewDisabled() {
		Log.v("VippieCameraController(): onCameraPreviewDisabled()");

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				handleStopCamera();
			}
		});
	}

	private native void ProvideCameraFrame(byte[] data, int length, int width,
			int height, int rotation, long nativeCapturer);
}
