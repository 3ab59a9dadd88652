/*
 * Process-wide holder for the local camera preview surface, which tells one listener whenever the
 * preview is set or cleared. Registering a listener replays the current state at once, so a late
 * subscriber still learns whether a preview exists.
 */
package com.jalvatra.media.video.camera;

import android.view.SurfaceView;

public class CameraPreviewHolder {
	
	public interface ICameraPreviewProviderListener {
		void onCameraPreviewProvided(SurfaceView preview);
		void onCameraPreviewDisabled();
	}
	
	private static CameraPreviewHolder sInstance;
	
	protected ICameraPreviewProviderListener mCameraPreviewListener = null;
	protected SurfaceView mLocalCameraPreview = null;
	
	public static synchronized CameraPreviewHolder getInstance() {
		if (sInstance == null) {
			sInstance = new CameraPreviewHolder();
		} 
		return sInstance;
	}
	
	public void setCameraPreview(SurfaceView preview) {
		// Every set, including re-setting the same view, notifies the listener; null is reported
		// as the preview being disabled.
		mLocalCameraPreview = preview;
		if (mCameraPreviewListener != null) {
			if (mLocalCameraPreview != null) {
				mCameraPreviewListener.onCameraPreviewProvided(mLocalCameraPreview);
			} else {
				mCameraPreviewListener.onCameraPreviewDisabled();
			}
		}
	}
	
	public SurfaceView getCameraPreview() {
		return mLocalCameraPreview;
	}
	
	public void setCameraPreviewListener(ICameraPreviewProviderListener listener) {
		// Only one listener is kept: a new one replaces the old, and null just unsubscribes
		// without a callback.
		mCameraPreviewListener = listener;
		if (mCameraPreviewListener != null) {
			if (mLocalCameraPreview != null) {
				mCameraPreviewListener.onCameraPreviewProvided(mLocalCameraPreview);
			} else {
				mCameraPreviewListener.onCameraPreviewDisabled();
			}
		}
	}
	
}
