package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Stands in for org.webrtc.MediaCodecVideoEncoder of the app's customised WebRTC build: whether
 * the device has a hardware VP8 encoder.
 */
public class MediaCodecVideoEncoder {

	public static boolean isVp8HwSupported() {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (info.isEncoder() && !info.getName().startsWith("OMX.google.") && !info.getName().startsWith("c2.android.")) {
				for (String type : info.getSupportedTypes()) {
					if ("video/x-vnd.on2.vp8".equalsIgnoreCase(type)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
