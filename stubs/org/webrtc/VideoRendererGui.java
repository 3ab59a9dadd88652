package org.webrtc;

import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;

/**
 * Stands in for org.webrtc.VideoRendererGui of the app's customised WebRTC build: lays out video
 * renderers (position and size in percent of the view, scaling, mirroring) on one GLSurfaceView.
 * No frames flow in this stand-in and no GL context is made, so getEGLContext gives null.
 */
public class VideoRendererGui {

	private static GLSurfaceView sView;

	private static class Renderer implements VideoRenderer.Callbacks {
		int x, y, width, height;
		RendererCommon.ScalingType scalingType;
		boolean mirror;
	}

	public static synchronized void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
		sView = view;
		if (eglContextReadyCallback != null) {
			eglContextReadyCallback.run();
		}
	}

	public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
			RendererCommon.ScalingType scalingType, boolean mirror) {
		Renderer renderer = new Renderer();
		update(renderer, x, y, width, height, scalingType, mirror);
		return renderer;
	}

	public static synchronized void update(VideoRenderer.Callbacks callbacks, int x, int y, int width, int height,
			RendererCommon.ScalingType scalingType, boolean mirror) {
		Renderer renderer = (Renderer) callbacks;
		renderer.x = x;
		renderer.y = y;
		renderer.width = width;
		renderer.height = height;
		renderer.scalingType = scalingType;
		renderer.mirror = mirror;
	}

	public static EGLContext getEGLContext() {
		return null;
	}
}
