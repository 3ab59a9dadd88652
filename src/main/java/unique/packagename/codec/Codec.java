package unique.packagename.codec;

import unique.packagename.R;

/**
 * The codecs offered in calls, by type. A constant's name in lower case is the codec's name in the
 * SDP. Whether it is offered and its place in the offer (lowest priority first) are kept by
 * CodecStorage.
 */
public enum Codec {
	OPUS(TYPE.AUDIO, R.string.codec_opus, 1),
	G722(TYPE.AUDIO, R.string.codec_g722, 2),
	PCMU(TYPE.AUDIO, R.string.codec_pcmu, 3),
	PCMA(TYPE.AUDIO, R.string.codec_pcma, 4),
	VP8(TYPE.VIDEO, R.string.codec_vp8, 5),
	VP9(TYPE.VIDEO, R.string.codec_vp9, 6),
	H264(TYPE.VIDEO, R.string.codec_h264, 7);

	public enum TYPE {
		AUDIO, VIDEO
	}

	private final TYPE mType;
	private final int mTitleId;
	private int mPriority;
	private boolean mEnable = true;

	Codec(TYPE type, int titleId, int priority) {
		mType = type;
		mTitleId = titleId;
		mPriority = priority;
	}

	public TYPE getType() {
		return mType;
	}

	public int getTitleId() {
		return mTitleId;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public boolean isEnable() {
		return mEnable;
	}

	public void setEnable(boolean enable) {
		mEnable = enable;
	}
}
