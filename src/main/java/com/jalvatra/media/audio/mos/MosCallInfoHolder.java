/*
 * Parses call-statistics text into a MOS quality score and an SRTP flag, then maps the score onto
 * a fixed table of score bands to pick the call-quality icon. handleCallInfo feeds setQuality and
 * the SRTP flag. The icon, low-quality and comparison methods all look up the band that the stored
 * score falls in. The band table is static and built once when the class loads, so every holder
 * shares the same band objects.
 */
package com.jalvatra.media.audio.mos;

import android.content.Context;
import android.graphics.drawable.Drawable;

import unique.packagename.R;

import java.util.ArrayList;
import java.util.List;

public class MosCallInfoHolder implements ICallInfoHolder {

	/**
	 * Bands are half-open [min, max) and are checked in list order; index 0 is treated as the low
	 * band.
	 */
	private static final List<QualityRange> sRanges = new ArrayList<QualityRange>();
	
	private Quality mQuality;
	private boolean mValid;
	private boolean mSrtpActive;
	
	private static class QualityRange {
		private float mMin;
		private float mMax;
		private int mIcon;
		
		public QualityRange(float min, float max, int icon) {
			mMin = min;
			mMax = max;
			mIcon = icon;
		}
		
		public boolean isIn(Quality quality) {
			float rawQuality = quality.getValue();
			// Because the bounds are half-open, a score of exactly 3.1 falls in the second band,
			// and 4.5 or more matches no band at all.
			return rawQuality >= mMin && rawQuality < mMax;
		}
		
	}
	
	private static class Quality {
		
		private float mVal;
		
		public Quality(float val) {
			mVal = val;
		}
		
		public boolean isInRange(QualityRange range) {
			return range.isIn(this);
		}
		
		public float getValue() {
			return mVal;
		}
	}
	
	static {
		initRanges();
	}
	
	private static void initRanges()  {
		sRanges.add(new QualityRange(0.0f, 3.1f, R.drawable.ic_call_quality_mos_poor));
		sRanges.add(new QualityRange(3.1f, 4.5f, R.drawable.ic_call_quality_mos_very_good));
  	}

	@Override
	public boolean isQualityLow() {
		QualityRange low = sRanges.get(0);
		for (int i = 0; i <= 0; i++) {
			if (mQuality.isInRange(low)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Drawable getCallQualityIndicatorImage(Context context) {
		// A missing score, or one outside every band (e.g. 4.7), gives no range and so a null
		// drawable.
		final QualityRange range = getRange();
		if (range != null) {
			return context.getResources().getDrawable(range.mIcon);
		}
		return null;
	}

	@Override
	public Drawable getCallSrtpIndicatorImage(Context context) {
		return isSrtpActive() ? context.getResources().getDrawable(
				R.drawable.call_encrypted) : context.getResources().getDrawable(
				R.drawable.call_unencrypted);
	}
	
	private QualityRange getRange() {
		if (mQuality != null) {
			for (QualityRange range : sRanges) {
				if (mQuality.isInRange(range)) {
					return range;
				}
			}			
		}
		return null;
	}

	@Override
	public String getCallQualityDescriptionString(Context context) {
		return null;
	}

	@Override
	public Drawable getCallQualityDescriptionBackground(Context context) {
		return null;
	}

	@Override
	public void setInvalidQuality() {
		mValid = false;
	}

	@Override
	public boolean isQualityValid() {
		return mValid;
	}

	@Override
	public boolean containsSameQuality(ICallInfoHolder qualityHolder) {
		boolean result = false;
		if (qualityHolder instanceof MosCallInfoHolder) {
			MosCallInfoHolder holderCasted = (MosCallInfoHolder) qualityHolder;
			boolean validEquals = holderCasted.isQualityValid() == isQualityValid();
			boolean rangeEquals = false;
			QualityRange range = getRange();
			if (range != null) {
				// QualityRange keeps Object equality, so this is true only when both scores land
				// in the same shared band instance. Two holders with no band compare unequal.
				rangeEquals = range.equals(holderCasted.getRange());
			}
			result = validEquals && rangeEquals;
		}
		return result;
	}

	public void setQuality(float quality) {
		mQuality = new Quality(quality);
		// A score within 0.001 of zero, e.g. 0.0005, counts as invalid.
		mValid = (!isEqual(quality, 0.0f));
	}

	private boolean isEqual(float a, float b) {
		float delta = 0.001F;
		return Math.abs(a - b) < delta; 
	}

	public void handleCallInfo(String callInfo) {
		// Splits on any run of CR/LF, so blank lines between entries disappear. A line containing
		// both keywords is handled by both checks.
		final String[] lines = callInfo.split("[\r\n]+");
		for (String line: lines) {
			if (line.contains("MOS")) {
				// Parses the text after the first '='. A line with no '=' is parsed whole, and
				// unparseable text throws NumberFormatException out of this method.
				setQuality(Float.parseFloat(line.substring(line.indexOf("=") + 1)));
			}
			if (line.contains("SRTP")) {
				mSrtpActive = line.contains("Active");
			}
		}
	}

	@Override
	public boolean isSrtpActive() {
		return mSrtpActive;
	}

}
