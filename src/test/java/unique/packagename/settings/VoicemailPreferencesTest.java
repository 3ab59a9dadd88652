/*
 * Exercises the Voicemail settings screen against the test server that AppHost serves. The first
 * test sets the e-mail address and toggles voicemail, then reads the user's /vm.ashx answer
 * through SettingsUser.get to see both stored. The second test fakes a microphone and a media
 * player with Robolectric shadows and records a greeting by holding the mic, then sends it by
 * dragging. It checks that the server and the local temporary file hold the same WAV bytes, then
 * plays the greeting and deletes it. The shadows are configured before AppHost starts, so the
 * screen's recorder and player are built on them.
 */
package unique.packagename.settings;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.util.StorageUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class VoicemailPreferencesTest {

    @Test
    public void voicemailOnOffAndItsEmailAreTheServersSettings() {
        AppHost host = new AppHost();
        SettingsUser.openSettings(host, "fay");
        Activity screen = SettingsUser.tap(host, "Voicemail");
        // describe(screen) supplies the failure message when the text is not found.
        assertTrue(AppHost.describe(screen), AppHost.texts(screen.getWindow().getDecorView()).contains("Set e-mail address"));
        SettingsUser.tap(host, "Send voicemails by e-mail");
        SettingsUser.type(host, "fay@example.com");
        host.settle(1000);
        // After the e-mail dialog is confirmed and the save settles, the server holds the address
        // with vm "0".
        assertEquals("{\"vm\":\"0\",\"em\":\"fay@example.com\"}", new String(SettingsUser.get("fay", "/vm.ashx")));
        SettingsUser.tap(host, "Voicemail");
        host.settle(1000);
        // Tapping the Voicemail row again switches vm to "-1" and keeps the e-mail, and the
        // greeting mic is then disabled.
        assertEquals("{\"vm\":\"-1\",\"em\":\"fay@example.com\"}", new String(SettingsUser.get("fay", "/vm.ashx")));
        assertFalse(screen.findViewById(R.id.greeting_voicemail_mic).isEnabled());
    }

    @Test
    public void aGreetingIsRecordedUploadedPlayedAndDeleted() throws Exception {
        // External storage is reported as mounted so the temporary greeting file under
        // StorageUtils' folder can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // a microphone: 16-bit samples at 8 kHz, in real time
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // At 8000 samples per second and 2 bytes each, the mic yields 16 bytes per
                // millisecond. A 3200-byte read therefore sleeps 200 ms, and every byte delivered
                // is 7.
                sleep(size / 16);
                Arrays.fill(buffer, offset, offset + size, (byte) 7);
                return size;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // the player streams what the server serves to the signed-in user
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The DataSource keeps its URL in a private field. Stripping the server's base URL
                // leaves the path that SettingsUser.get requests as gil.
                String url = ReflectionHelpers.<String>getField(source, "dataSource");
                // A refused download yields no media info. Otherwise the shadow plays a 500 ms
                // clip with no preparation delay.
                return SettingsUser.get("gil", url.substring(AppHost.server().getBaseUrl().length())) == null ? null
                        : new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        // A one-slot array lets the anonymous listener hand back the shadow of the player the
        // screen creates; the last player created wins.
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(android.media.MediaPlayer created, ShadowMediaPlayer shadow) {
                player[0] = shadow;
            }
        });
        AppHost host = new AppHost();
        SettingsUser.openSettings(host, "gil");
        Activity screen = SettingsUser.tap(host, "Voicemail");
        assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains("Hold to record a greeting"));

        View mic = screen.findViewById(R.id.greeting_voicemail_mic);
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Ten rounds of 200 ms sleep plus 50 ms settle hold the mic for about 2.5 s of real time.
        // That is enough for the timer to read at least 0:01 and to stay under 0:10.
        for (int i = 0; i < 10; i++) {
            sleep(200);
            host.settle(50);
        }
        String time = ((TextView) screen.findViewById(R.id.greeting_voicemail_time)).getText().toString();
        assertTrue(time, time.matches("0:0[1-9]"));
        // the mic is dragged to the right before it is let go: that sends the greeting
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 510, 10, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 510, 10, 0));
        final View play = screen.findViewById(R.id.greeting_voicemail_play);
        // Polls for up to 10 s until the play button shows, which is when the test reads the
        // upload from the server.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return play.isShown();
            }
        }, 10000);
        byte[] recorded = SettingsUser.get("gil", "/voicemail/greeting");
        // The server's copy must equal the local temporary WAV byte for byte.
        assertArrayEquals(recorded, read(new File(StorageUtils.getFolder("temp/"), "greeting_voicemail_temporary.wav")));
        // The greeting must exceed a 44-byte header plus 16000 bytes, one second of 16-bit 8 kHz
        // audio, and start with the RIFF tag of a WAV file.
        assertTrue(recorded.length > 44 + 16000);
        assertEquals("RIFF", new String(recorded, 0, 4));

        play.performClick();
        host.settle(100);
        // The shadow only really plays when the media info above is non-null, that is, when the
        // server served the greeting.
        assertTrue(player[0].isReallyPlaying());
        host.settle(1000);
        screen.findViewById(R.id.greeting_voicemail_delete).performClick();
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return !play.isShown();
            }
        }, 10000);
        assertTrue(screen.findViewById(R.id.greeting_voicemail_mic).isShown());
        // Deleting succeeded only if no server-error toast was shown and the server now refuses
        // the greeting, so get returns null.
        assertFalse(ShadowToast.showedToast(screen.getString(R.string.voicemail_server_error)));
        assertNull(SettingsUser.get("gil", "/voicemail/greeting"));
    }

    /**
     * Reads the whole file into memory for the byte-for-byte comparison.
     */
    private static byte[] read(File file) throws java.io.IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /**
     * Restores the interrupt flag instead of dropping it, so the calling thread can still see the
     * interruption.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
