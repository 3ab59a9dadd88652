package org.webrtc;

/**
 * Stands in for org.webrtc.StatsObserver of the app's customised WebRTC build.
 */
public interface StatsObserver {
	void onComplete(StatsReport[] reports);
}
