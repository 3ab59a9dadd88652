package com.jalvatra.media.video.renderer;

/**
 * Receives the remote video the media backend renders. The app only hands it over.
 */
public interface IVideoRendererListener {
}
