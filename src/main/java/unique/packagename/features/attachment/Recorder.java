package unique.packagename.features.attachment;

import android.content.Context;

import java.io.File;

import unique.packagename.settings.preference.AudioRecordWav;

/**
 * Records a voice note from the microphone into the file it was made with, as a WAV file. State 1
 * means recording, 0 idle; times are in seconds.
 */
public class Recorder {

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;

    /**
     * Error codes given to onError.
     */
    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;

    public interface OnStateChangedListener {
        void onStateChanged(int state);

        void onError(int error);
    }

    private final File mSampleFile;
    private AudioRecordWav mRecord;
    private long mSampleLength;
    private OnStateChangedListener mListener;

    public Recorder(String filePath) {
        mSampleFile = new File(filePath);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    /**
     * Starts recording into the file, replacing what it held. The output format and extension
     * are those of a WAV file, which is what this recorder writes.
     */
    public void startRecording(int outputFormat, String extension, Context context) {
        stop();
        mSampleLength = 0;
        mRecord = new AudioRecordWav(mSampleFile);
        mRecord.startRecording();
        if (mRecord.getState() == AudioRecordWav.STATE_ERROR) {
            mRecord = null;
            if (mListener != null) {
                mListener.onError(mSampleFile.getParentFile() != null && mSampleFile.getParentFile().canWrite()
                        ? INTERNAL_ERROR : SDCARD_ACCESS_ERROR);
            }
            return;
        }
        notifyState();
    }

    /**
     * Ends a recording in progress and keeps its length; does nothing when idle.
     */
    public void stop() {
        if (mRecord != null) {
            mRecord.stopRecording();
            mSampleLength = mRecord.progress();
            mRecord = null;
            notifyState();
        }
    }

    public int state() {
        return mRecord != null ? RECORDING_STATE : IDLE_STATE;
    }

    /**
     * Seconds recorded so far in the recording in progress.
     */
    public long progress() {
        return mRecord != null ? mRecord.progress() : 0;
    }

    /**
     * Seconds of the last finished recording.
     */
    public long sampleLength() {
        return mSampleLength;
    }

    public File sampleFile() {
        return mSampleFile;
    }

    private void notifyState() {
        if (mListener != null) {
            mListener.onStateChanged(state());
        }
    }
}
