/*
 * Wraps one android.hardware.Camera: opens it on construction, tracks device orientation to work
 * out the rotation tagged on each frame, and streams preview frames to a listener through reused
 * callback buffers. startRecording configures and starts the preview and stopRecording halts it,
 * both under mLock. release stops recording and then frees the camera and listeners. The listener
 * must be set before startRecording, since start, stop and every frame call it without a null
 * check. The preview surface's lifecycle callbacks re-point the camera's preview display as the
 * surface comes and goes.
 */
package com.jalvatra.media.video.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvatra.util.Log;

public class VippieCamera implements SurfaceHolder.Callback, IVippieCamera {

	protected Camera mCamera;
	protected SurfaceView mCameraPreview;
	protected VippieCameraCapability mCameraCapability;
	protected Context mContext;

	private int mDefaultRotation = 0;
	private int mDefaultCameraRotation = 0;
	/**
	 * Rotation passed with each captured frame; it is updated by the orientation listener and by
	 * startRecording.
	 */
	private int mCameraRotation = 0;
	/**
	 * Last snapped device orientation: 0, 90 or 270.
	 */
	private int mOrientation = 0;
	private int mBufferSize;
	private boolean mStarted;
	private IVippieCameraListener mVippieCameraListener;
	private OrientationEventListener mOrientationEventListener;
	private IVippieCameraUtils mVippieCameraUtils;
	private final Object mLock = new Object();

	protected VippieCamera(SurfaceView cameraPreview,
			IVippieCameraUtils vippieCameraUtils,
			VippieCameraCapability cameraCapability) {
		mCameraPreview = cameraPreview;
		mContext = cameraPreview.getContext();
		mCameraCapability = cameraCapability;
		mVippieCameraUtils = vippieCameraUtils;

		// Registered before open() so surface creation is not missed; it is removed again in
		// release.
		mCameraPreview.getHolder().addCallback(this);

		open();
	}

	protected void open() {
		try {
			Log.v("VippieCamera: open()");

			mDefaultRotation = detectDefaultScreenRotation();
			// The initial frame rotation is the screen rotation negated into 0..359, e.g. a 90
			// degree screen gives 270.
			mCameraRotation = (-mDefaultRotation + 360) % 360;

			mOrientationEventListener = new OrientationEventListener(mContext,
					SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orientation) {
					int newOrientation = mOrientation;
					// Negative values are the listener's unknown orientation and leave everything
					// unchanged.
					if (orientation >= 0) {
						// Snaps only within 15 degrees of 0, 90 or 270. Any other reading,
						// including around 180, keeps the previous orientation, so small wobbles
						// never flip the rotation.
						if (orientation <= 345 && orientation >= 15) {
							if (orientation > 75 && orientation < 105) {
								newOrientation = 90;
							} else if (orientation > 255 && orientation < 285) {
								newOrientation = 270;
							}
						} else {
							newOrientation = 0;
						}

						if (newOrientation != mOrientation) {
							mOrientation = newOrientation;
							// Recomputed only on an actual snap change, not on every sensor event.
							mCameraRotation = mVippieCameraUtils
									.calculateImageRotation(
											mCameraCapability.cameraId,
											mOrientation);
						}
					}
				}
			};
			if (mOrientationEventListener.canDetectOrientation()) {
				mOrientationEventListener.enable();
			}

			// Any failure here, including a non-Activity context in detectDefaultScreenRotation,
			// is swallowed and can leave mCamera null.
			mCamera = mVippieCameraUtils.openCamera(mCameraCapability);

		} catch (Exception e) {
			// catch exception and prevent video initialization crash
		}
	}

	@Override
	public void release() {
		Log.v("VippieCamera: release()");

		// Must run before the camera is released, since it stops the preview and notifies the
		// listener.
		stopRecording();

		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
			mOrientationEventListener = null;
		}

		mCameraPreview.getHolder().removeCallback(this);
		mCameraPreview = null;

		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		mVippieCameraListener = null;
	}

	private int detectDefaultScreenRotation() {
		Log.v("VippieCamera: detectDefaultScreenRotation()");

		// Requires the preview view's context to be an Activity.
		final Activity activity = (Activity) mContext;
		final int screenRotation = activity.getWindowManager()
				.getDefaultDisplay().getRotation();

		int degrees = 0;
		switch (screenRotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		return degrees;
	}

	@Override
	public void setVippieCameraListener(IVippieCameraListener listener) {
		synchronized (mLock) {
			Log.v("VippieCamera: setVippieCameraListener(): " + listener);
			mVippieCameraListener = listener;
		}
	}

	@Override
	public void startRecording() {
		synchronized (mLock) {
			Log.v("VippieCamera: startRecording(), started: " + mStarted);
			if (!mStarted) {
				try {
					mVippieCameraUtils.setupCameraParameters(mCamera,
							mCameraCapability);
					final Activity activity = (Activity) mContext;
					int rotation = activity.getWindowManager()
							.getDefaultDisplay().getRotation();
					mDefaultCameraRotation = mVippieCameraUtils
							.getCameraDisplayOrientation(
									mCameraCapability.cameraId, rotation);
					mCameraRotation = mVippieCameraUtils
							.calculateImageRotation(mCameraCapability.cameraId,
									mOrientation);

					mCamera.setDisplayOrientation(mDefaultCameraRotation);

					// 12 bits per pixel
					mBufferSize = (mCameraCapability.width * mCameraCapability.height * 12) / 8;
					// Three buffers at 12 bits per pixel (e.g. 352x288 gives 152064 bytes each)
					// let the camera fill one while the others are in use.
					mCamera.addCallbackBuffer(new byte[mBufferSize]);
					mCamera.addCallbackBuffer(new byte[mBufferSize]);
					mCamera.addCallbackBuffer(new byte[mBufferSize]);
					mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							// Frames that arrive after stopRecording are not forwarded, but their
							// buffer is still returned.
							if (mStarted) {
								try {
									mVippieCameraListener.onCapturedFrame(
											VippieCamera.this, data,
											mCameraCapability.width,
											mCameraCapability.height,
											mCameraRotation);
								} catch (Exception e) {

									Log.v(e);
								}
							}
							// Returning the buffer keeps the pool at three; without it the camera
							// runs out of buffers and stops delivering frames.
							mCamera.addCallbackBuffer(data);
						}
					});

					mCamera.setPreviewDisplay(mCameraPreview.getHolder());
					mCamera.startPreview();
					// Set only after startPreview succeeds, so a failure anywhere above leaves the
					// camera not started and a later call retries.
					mStarted = true;
					mVippieCameraListener.onCameraRecordingStarted(this);
				} catch (Exception e) {
					Log.v(e);
				}
			}
		}
	}

	@Override
	public void stopRecording() {
		synchronized (mLock) {
			try {
				Log.v("VippieCamera: stopRecording(), started: " + mStarted);
				if (mStarted) {
					mCamera.stopPreview();
					// Clearing the preview callbacks stops frame delivery. Exceptions are
					// swallowed so that release can proceed.
					mCamera.setErrorCallback(null);
					mCamera.setPreviewCallback(null);
					mCamera.setPreviewCallbackWithBuffer(null);
					mStarted = false;
					mVippieCameraListener.onCameraRecordingStopped(this);
				}
			} catch (Exception e) {
				// catch exception and prevent crash
			}
		}
	}

	@Override
	public boolean isRecording() {
		synchronized (mLock) {
			Log.v("VippieCamera: isRecording(): " + mStarted);
			return mStarted;
		}
	}

	@Override
	public boolean isFrontCamera() {
		Log.v("VippieCamera: isFrontCamera(): " + mCameraCapability.isFront);
		return mCameraCapability.isFront;
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		Log.v("VippieCamera: surfaceChanged ignored: " + format + ": " + width
				+ "x" + height);
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		Log.v("VippieCamera: surfaceCreated");
		if (mCamera != null) {
			try {
				// Attaches the new surface so a preview started earlier draws on it.
				mCamera.setPreviewDisplay(holder);
			} catch (Exception e) {
				// catch exception and prevent crash
			}
		}
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("VippieCamera: surfaceDestroyed");
		if (mCamera != null) {
			try {
				// Detaches the surface before it is destroyed so the camera stops drawing into it.
				mCamera.setPreviewDisplay(null);
			} catch (Exception e) {
				// catch exception and prevent crash
			}
		}
	}

}
