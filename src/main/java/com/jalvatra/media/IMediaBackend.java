package com.jalvatra.media;

import android.view.SurfaceView;

import com.jalvatra.media.video.renderer.IVideoRendererListener;

/**
 * The call media settings the SIP manager hands over: network type for audio, and the size, rate,
 * camera and surfaces for video.
 */
public interface IMediaBackend {

	interface IAudioMediaHandler {
		void setInternetConnectionInfo(boolean isWifi);
	}

	interface IVideoMediaHandler {
		void setVideoSettings(int width, int height, int fps, int bps);
		void setDefaultCamera(boolean front);
		void setDefaultDeviceOrientation(boolean portrait);
		void setInternetConnectionType(boolean isWifi);
		void setVideoRenderListener(IVideoRendererListener listener);
		void setCameraPreview(SurfaceView preview);
		void switchCamera();
		boolean isCameraSwitchAvailable();
	}

	IAudioMediaHandler getAudioMediaHandler();

	IVideoMediaHandler getVideoMediaHandler();
}
