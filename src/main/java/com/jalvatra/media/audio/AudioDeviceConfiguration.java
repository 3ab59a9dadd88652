package com.jalvatra.media.audio;

import android.media.AudioManager;

/**
 * Audio quirks per device. Hack flags: 1 set MODE_IN_CALL before the mode (Galaxy), 2 play a short
 * tone when the call audio starts, 8 leave microphone and stream mutes alone.
 */
public class AudioDeviceConfiguration {

	public static class Configuration {
		private final int mHacks;
		private final boolean mAudioFocus;
		private final int mAudioMode;

		public Configuration(int hacks, boolean audioFocus, int audioMode) {
			mHacks = hacks;
			mAudioFocus = audioFocus;
			mAudioMode = audioMode;
		}

		public boolean isHackEnabled(int hack) {
			return (mHacks & hack) != 0;
		}

		public boolean isAudioFocusEnabled() {
			return mAudioFocus;
		}

		public int getAudioMode() {
			return mAudioMode;
		}

		@Override
		public String toString() {
			return "Configuration{hacks=" + mHacks + ", audioFocus=" + mAudioFocus + ", audioMode=" + mAudioMode + "}";
		}
	}

	private static final Configuration DEFAULT = new Configuration(0, true, AudioManager.MODE_IN_COMMUNICATION);

	/**
	 * No device in use needs a quirk, so every one gets the default: no hacks, audio focus, and
	 * MODE_IN_COMMUNICATION.
	 */
	public static Configuration getConfigurationForThisDevice() {
		return DEFAULT;
	}
}
