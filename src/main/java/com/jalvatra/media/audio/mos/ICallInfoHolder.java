package com.jalvatra.media.audio.mos;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Call quality (MOS) and SRTP state of a call, with the images and text the call screen shows.
 */
public interface ICallInfoHolder {
	boolean isQualityLow();
	Drawable getCallQualityIndicatorImage(Context context);
	Drawable getCallSrtpIndicatorImage(Context context);
	String getCallQualityDescriptionString(Context context);
	Drawable getCallQualityDescriptionBackground(Context context);
	void setInvalidQuality();
	boolean isQualityValid();
	boolean containsSameQuality(ICallInfoHolder qualityHolder);
	boolean isSrtpActive();
}
