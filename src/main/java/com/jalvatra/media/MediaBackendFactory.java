/*
 * Holds the media settings for calls. One object is the backend, its audio handler and its video
 * handler, so values set through either handler land in the same fields. Network type, video size,
 * rate and bitrate, camera facing, orientation and render listener are only stored, apart from one
 * log line. The local preview is passed to the shared CameraPreviewHolder, and camera-switch
 * availability comes from VippieCameraUtils.
 */
package com.jalvatra.media;

import android.content.Context;
import android.view.SurfaceView;

import com.jalvatra.media.video.camera.CameraPreviewHolder;
import com.jalvatra.media.video.camera.VippieCameraUtils;
import com.jalvatra.media.video.renderer.IVideoRendererListener;
import com.jalvatra.util.Log;

public class MediaBackendFactory {

	/**
	 * Each call returns a new backend with field defaults: no wifi, zero sizes and the back
	 * camera. The context is not used.
	 */
	public static IMediaBackend createMediaBackend(Context context) {
		return new MediaBackend();
	}

	/**
	 * Keeps the settings for the engine's next call. The local preview goes to the
	 * CameraPreviewHolder, where the camera controller picks it up; switching the camera flips the
	 * kept camera choice, for the engine, which is not here.
	 */
	private static class MediaBackend implements IMediaBackend, IMediaBackend.IAudioMediaHandler,
			IMediaBackend.IVideoMediaHandler {
		private boolean mWifi;
		private int mWidth, mHeight, mFps, mBps;
		private boolean mFrontCamera;
		private boolean mPortrait;
		private IVideoRendererListener mRendererListener;

		@Override
		public IAudioMediaHandler getAudioMediaHandler() {
			return this;
		}

		@Override
		public IVideoMediaHandler getVideoMediaHandler() {
			return this;
		}

		@Override
		public void setInternetConnectionInfo(boolean isWifi) {
			mWifi = isWifi;
		}

		/**
		 * Writes the same flag as setInternetConnectionInfo, so whichever of the two runs last
		 * wins.
		 */
		@Override
		public void setInternetConnectionType(boolean isWifi) {
			mWifi = isWifi;
		}

		@Override
		public void setVideoSettings(int width, int height, int fps, int bps) {
			mWidth = width;
			mHeight = height;
			mFps = fps;
			mBps = bps;
			// The log shows the network flag set so far, so it reports wifi only if a connection
			// setter ran first.
			Log.d(String.format("MediaBackend video %dx%d %d fps %d bps wifi:%b", width, height, fps, bps, mWifi));
		}

		@Override
		public void setDefaultCamera(boolean front) {
			mFrontCamera = front;
		}

		@Override
		public void setDefaultDeviceOrientation(boolean portrait) {
			mPortrait = portrait;
		}

		@Override
		public void setVideoRenderListener(IVideoRendererListener listener) {
			mRendererListener = listener;
		}

		@Override
		public void setCameraPreview(SurfaceView preview) {
			CameraPreviewHolder.getInstance().setCameraPreview(preview);
		}

		@Override
		public void switchCamera() {
			// Only flips the kept choice, so true becomes false; no camera is opened or closed
			// here.
			mFrontCamera = !mFrontCamera;
		}

		@Override
		public boolean isCameraSwitchAvailable() {
			// True only when the device reports more than one camera.
			return new VippieCameraUtils().isCameraSwitchAvailable();
		}
	}
}
