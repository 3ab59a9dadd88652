/*
 * Base media manager that builds a media backend when constructed and listens to SIP manager
 * events. Only onReady does work: it pushes the Wi-Fi state and the configured camera, video size,
 * frame rate and bitrate into the backend's audio and video handlers. Camera preview, render
 * listener and camera switching calls are forwarded to the video handler.
 */
package com.jalvatra.sip;

import android.view.SurfaceView;

import com.jalvatra.media.IMediaBackend;
import com.jalvatra.media.MediaBackendFactory;
import com.jalvatra.media.video.renderer.IVideoRendererListener;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;

public abstract class AbstractSipMediaManager implements ISipManager.SipManagerListener, ISipMediaManager {
	protected IMediaBackend mMediaBackend;
	
	public AbstractSipMediaManager() {
		super();
		// Built during construction, so VippieApplication.getContext() must already return a
		// context when a subclass is created.
		mMediaBackend = MediaBackendFactory.createMediaBackend(VippieApplication.getContext());
	}
	
	@Override
	public void onOpen(ISipManager sipManager) {
	}

	@Override
	public void onReady(ISipManager sipManager) {
		// The one Wi-Fi reading is given to both the audio handler and the video handler, so both
		// see the same connection state.
		boolean isWifiEnable = VippieApplication.isWifiConectionActive();
		mMediaBackend.getAudioMediaHandler().setInternetConnectionInfo(isWifiEnable);
		Settings settings = VippieApplication.getSettings();
		boolean defaultCamera = false;

		// Only FRONT makes the front camera the default. The other VideoCamera codes pass false.
		if(settings.getVideoCamera() == Settings.VideoCamera.FRONT) {
			defaultCamera = true;
		}

		Settings.VideoSize videoSize = settings.getVideoSize();
		int fps = settings.getVideoFPS();
		int bps = settings.getVideoBPS();

		mMediaBackend.getVideoMediaHandler().setVideoSettings(videoSize.width, videoSize.height, fps, bps);
		mMediaBackend.getVideoMediaHandler().setDefaultCamera(defaultCamera);
		mMediaBackend.getVideoMediaHandler().setDefaultDeviceOrientation(true);
		mMediaBackend.getVideoMediaHandler().setInternetConnectionType(isWifiEnable);
	}

	@Override
	public void onClose(ISipManager sipManager) {
	}
	
	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int code, int lastCode, String extraInfo) {
	}
	
	public void setVideoRenderListener(IVideoRendererListener listener) {
        // When the backend is null, the listener is dropped and only a warning is logged.
        if (mMediaBackend != null) {
            mMediaBackend.getVideoMediaHandler().setVideoRenderListener(listener);
        } else {
            Log.w("AbstractSipMediaManager error setting VideoRendererListener, mMediaBackend is null");
        }
	}
	
	@Override
	public void setCameraPreview(SurfaceView surfaceView) {
        if (mMediaBackend != null) {
            mMediaBackend.getVideoMediaHandler().setCameraPreview(surfaceView);
        } else {
            Log.w("AbstractSipMediaManager error setting CameraPreview, mMediaBackend is null");
        }
	}
	
	@Override
	public void switchCamera() {
		mMediaBackend.getVideoMediaHandler().switchCamera();
	}
	
	@Override
	public boolean isCameraSwitchAvailable() {
		return mMediaBackend.getVideoMediaHandler().isCameraSwitchAvailable();
	}
}
