/*
 * Opens the file, leaves a blank 44-byte header and starts the microphone, then hands reading to a
 * background thread that appends PCM while the shared volatile state stays RECORDING. Once the
 * state changes, that thread fills in the header with the final data length and closes the file.
 * stopRecording changes the state, waits for the thread, and only then stops and releases the
 * AudioRecord, so the file is complete when it returns.
 */
package unique.packagename.settings.preference;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file (16-bit mono PCM at 8 kHz, as a voicemail greeting is
 * played), from startRecording until stopRecording.
 */
public class AudioRecordWav {

	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORDING = 1;
	public static final int STATE_STOPPED = 2;
	public static final int STATE_ERROR = 3;

	private static final int SAMPLE_RATE = 8000;
	private static final int HEADER_SIZE = 44;

	private final File mFile;
	private volatile int mState = STATE_IDLE;
	private AudioRecord mRecord;
	private Thread mThread;
	private long mStartTime;
	private long mStopTime;

	public AudioRecordWav(File file) {
		mFile = file;
	}

	public void startRecording() {
		// The buffer is at least SAMPLE_RATE / 5 = 1600 bytes, which at 2 bytes per sample is 100
		// ms of audio.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
		final RandomAccessFile out;
		RandomAccessFile opened = null;
		try {
			mFile.getParentFile().mkdirs();
			out = opened = new RandomAccessFile(mFile, "rw");
			// Truncates any earlier recording before the placeholder header is written.
			out.setLength(0);
			out.write(new byte[HEADER_SIZE]);
			mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			mRecord.startRecording();
		} catch (Exception e) {
			Log.e("AudioRecordWav: cannot start recording to " + mFile, e);
			if (mRecord != null) {
				mRecord.release();
				mRecord = null;
			}
			if (opened != null) {
				try {
					opened.close();
				} catch (IOException ce) {
					Log.w(ce);
				}
			}
			// mRecord is null here, so a later stopRecording returns at once and never reaches the
			// thread that was not made.
			mState = STATE_ERROR;
			return;
		}
		mState = STATE_RECORDING;
		mStartTime = System.currentTimeMillis();
		final byte[] buffer = new byte[bufferSize];
		mThread = new Thread("AudioRecordWav") {
			@Override
			public void run() {
				try {
					while (mState == STATE_RECORDING) {
						int read = mRecord.read(buffer, 0, buffer.length);
						if (read > 0) {
							out.write(buffer, 0, read);
						}
					}
					// The data length is the file size less the header; 3 s at 16000 bytes/s gives
					// 48000.
					writeHeader(out, (int) out.length() - HEADER_SIZE);
				} catch (IOException e) {
					Log.e("AudioRecordWav: writing " + mFile + " failed", e);
					mState = STATE_ERROR;
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						Log.w(e);
					}
				}
			}
		};
		mThread.start();
	}

	/**
	 * Stops the microphone and finishes the file; returns once the file is complete.
	 */
	public void stopRecording() {
		if (mRecord == null) {
			return;
		}
		if (mState == STATE_RECORDING) {
			mState = STATE_STOPPED;
			mStopTime = System.currentTimeMillis();
		}
		try {
			// Waiting first lets the thread's last read and the header write finish before the
			// AudioRecord is stopped and released.
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mRecord.stop();
		mRecord.release();
		mRecord = null;
	}

	public int getState() {
		return mState;
	}

	/**
	 * @return the seconds recorded so far (the whole length once stopped)
	 */
	public long progress() {
		if (mStartTime == 0) {
			return 0;
		}
		long end = mState == STATE_RECORDING ? System.currentTimeMillis() : mStopTime;
		// If the state left RECORDING without stopRecording setting mStopTime, as after a write
		// error, the span is negative and clamps to 0.
		return Math.max(0, end - mStartTime) / 1000;
	}

	private static void writeHeader(RandomAccessFile out, int dataLength) throws IOException {
		int byteRate = SAMPLE_RATE * 2;
		out.seek(0);
		out.writeBytes("RIFF");
		// RandomAccessFile writes big-endian, so each field is byte-reversed into the
		// little-endian order WAV uses. 36 plus the data length is the RIFF size, the whole file
		// less its first 8 bytes.
		out.writeInt(Integer.reverseBytes(36 + dataLength));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		// Format 1 is PCM, followed by a channel count of 1.
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		out.writeInt(Integer.reverseBytes(byteRate));
		// Block align of 2 bytes per frame and 16 bits per sample, matching 16-bit mono.
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(dataLength));
	}
}
