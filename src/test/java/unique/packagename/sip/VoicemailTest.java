/*
 * Runs the app under Robolectric to check that a message-waiting notice from the SIP layer leads
 * to a voicemail notification and a playable row in the calls log. The test signs a user in and
 * has the test server record a missed call with a voicemail. It then sends a message-waiting body
 * straight into the listener that the SIP wrapper keeps in a static field. After the notification
 * appears, it opens the third tab, filters the log to voicemails, and plays, pauses and resumes
 * the row's audio.
 */
package unique.packagename.sip;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.calling.Calls;
import unique.packagename.callslog.CallsLogCursorFragment;
import unique.packagename.notification.NotificationService;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {

    /**
     * A caller left a voicemail; the server's message-waiting indication reaches the app, which
     * fetches its voicemails: a notification tells of them and the calls log lists them, to be
     * played.
     */
    @Test
    public void aMessageWaitingIndicationBringsTheVoicemails() {
        final AppHost host = new AppHost();
        TabsFragmentActivity tabs = Calls.signedIn(host, "vera");
        AppHost.server().missedCall("vera", "bob", true);
        // The listener is read by reflection, so the test can call it as the native stack would,
        // without a real SIP server.
        PJSIPWrapper.PJSIPListener engine = ReflectionHelpers.getStaticField(PJSIPWrapper.class, "sListener");
        // The body says messages are waiting, with one new voice message and none old.
        engine.onMWI(1, "Messages-Waiting: yes\r\nVoice-Message: 1/0 (0/0)\r\n");
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The voicemails are fetched asynchronously, so this polls for up to 10000 ms; the test
        // takes the voicemail notification as the sign that the fetch has finished.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return shadowOf(notifications).getNotification(NotificationService.VOICEMAIL_ID_NOTIFICATION) != null;
            }
        }, 10000);

        // Child 2 of the tab strip is the calls log tab, matching the page order that
        // TabsFragmentActivityTest checks.
        tabs.getTabsContainer().getChildAt(2).performClick();
        host.settle(500);
        // The fragment manager can hold several pages, so the assertions run only inside the calls
        // log fragment.
        for (android.support.v4.app.Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallsLogCursorFragment) {
                View log = fragment.getView();
                log.findViewById(R.id.call_log_filter_voicemail).performClick();
                host.settle(1000);
                ListView list = ((CallsLogCursorFragment) fragment).getListView();
                List<String> voicemails = AppHost.texts(list);
                assertTrue(voicemails.toString(), voicemails.contains("bob"));

                // it plays, pauses, and plays on from there, its bar moving on with it
                ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
                    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                        // Every media source reports a length of 60000 ms, so two 6000 ms
                        // stretches of play cannot reach the end of the clip.
                        return new ShadowMediaPlayer.MediaInfo(60000, 0);
                    }
                });
                View play = list.findViewById(R.id.messages_list_row_image_audio_start_stop);
                SeekBar bar = (SeekBar) list.findViewById(R.id.messages_list_row_audio_player_seek_bar);
                // The first click starts playback, the second pauses it and the third resumes it.
                play.performClick();
                host.settle(6000);
                play.performClick();
                host.settle(500);
                // The progress is read after the pause so the last assertion has a point to
                // compare against.
                int paused = bar.getProgress();
                play.performClick();
                host.settle(6000);
                // The progress must be above zero when paused and must have moved past that point
                // after 6000 ms more of play.
                assertTrue(paused + " then " + bar.getProgress(), paused > 0 && bar.getProgress() > paused);
            }
        }
    }
}
