/*
 * Drives an answered incoming call through the call screen's controls and checks each effect in
 * two places: on the view, through its selected state or visibility, and on the engine's report of
 * the far end's call. Both tests set the shared host and call fields first: a fresh AppHost, a
 * signed-in user, a call from the far end, and the CallActivity it opens. tap reads both fields,
 * so it works only after that setup.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.dialer.DialerFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {

    private AppHost host;
    private CallActivity call;

    /**
     * Clicks the view with this id on the call screen, then settles the host so the click's
     * effects are in place before the caller checks them. It returns the view so its selected
     * state can be asserted in the same expression.
     */
    private View tap(int id, long settle) {
        View button = call.findViewById(id);
        button.performClick();
        host.settle(settle);
        return button;
    }

    /** What the far end heard on its end of the call, as the engine tells it. */
    private static String heard(int farEnd) {
        // The checks look only at the end of this text, or at substrings of it. Events stand on
        // separate lines, as the HOLD then RESUME check in the second test shows, so the last
        // lines reflect the latest action.
        return PJSIPWrapper.getCallInfo(farEnd);
    }

    @Test
    public void theCallScreenControlsTheCall() {
        host = new AppHost();
        Calls.signedIn(host, "olga");
        int bob = Calls.call("bob", "olga", false);
        call = host.waitFor(CallActivity.class, 5000);
        // The call is answered before any control is tapped, so each toggle below acts on the
        // connected call.
        tap(R.id.active_main_accept_call, 1000);
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);

        // Mic and speaker are checked against AudioManager as well as the button, so a button that
        // only flips its own state fails the assert.
        assertTrue(tap(R.id.active_call_toggle_mic, 200).isSelected() && audio.isMicrophoneMute());
        assertTrue(tap(R.id.active_call_toggle_speaker, 200).isSelected() && audio.isSpeakerphoneOn());
        // Hold settles longer than mic and speaker because its effect is read back from the far
        // end. Each assert's message is the far end's call info, shown if the check fails.
        assertTrue(tap(R.id.active_call_toggle_hold, 1000).isSelected());
        assertTrue(heard(bob), heard(bob).endsWith("HOLD"));
        assertTrue(!tap(R.id.active_call_toggle_hold, 1000).isSelected());
        assertTrue(heard(bob), heard(bob).endsWith("RESUME"));

        // The digits typed on the dialpad must reach the far end as two DTMF events in typed
        // order: 4 first, then #.
        tap(R.id.active_call_dialpad, 200);
        Calls.type(call.findViewById(R.id.calling_dialpad), "4#");
        host.settle(500);
        assertTrue(heard(bob), heard(bob).endsWith("DTMF 4\nDTMF #"));
        call.onBackPressed();

        // The camera switch is shown only while video is on: VISIBLE after the first tap, GONE
        // after the second.
        assertTrue(tap(R.id.active_call_toggle_video, 1000).isSelected());
        assertEquals(View.VISIBLE, call.findViewById(R.id.video_change_camera).getVisibility());
        assertTrue(!tap(R.id.active_call_toggle_video, 1000).isSelected());
        assertEquals(View.GONE, call.findViewById(R.id.video_change_camera).getVisibility());

        // No settle here, because waitFor does the waiting for the dialer. Calling the typed
        // number from the dialer must send the far end a REFER to that number.
        tap(R.id.calling_more_transfer, 0);
        Activity dialer = host.waitFor(DialerFragmentActivity.class, 3000);
        View pad = dialer.findViewById(R.id.dialer_dialpad);
        Calls.type(pad, "0048601234567");
        pad.findViewById(R.id.dialpad_btn_dialer_call).performClick();
        host.settle(1000);
        assertTrue(heard(bob), heard(bob).endsWith("REFER \"0048601234567\" <sip:0048601234567@127.0.0.1;lr;transport=tls>"));

        // A second call: it rings beside the first, is answered (the first waits on hold), and the
        // two are joined.
        int carl = Calls.call("carl", "olga", false);
        host.settle(1000);
        assertEquals(View.VISIBLE, call.findViewById(R.id.second_call_info_panel).getVisibility());
        // Answering from the second call's panel must both put bob on hold and connect carl, hence
        // the longer settle.
        tap(R.id.second_call_audio_btn, 2000);
        assertTrue(heard(bob), heard(bob).endsWith("HOLD"));
        assertTrue(heard(carl), heard(carl).contains("CONFIRMED"));
        // The join is seen on carl's side as a REFER for a call.
        tap(R.id.calling_more_add_call, 1000);
        assertTrue(heard(carl), heard(carl).contains("REFER call "));

        tap(R.id.active_main_call_end, 1000);
        assertEquals("", heard(carl));
    }

    /**
     * "Add call" puts the call on hold while the added call dials; the added call fails (480), and
     * the held call resumes, its hold button showing it active.
     */
    @Test
    public void theHeldCallResumesWhenTheAddedCallFails() {
        host = new AppHost();
        Calls.signedIn(host, "olga");
        final int bob = Calls.call("bob", "olga", false);
        call = host.waitFor(CallActivity.class, 5000);
        tap(R.id.active_main_accept_call, 1000);
        // Add call opens the dialer. Dialing from it starts the added call, which fails.
        tap(R.id.calling_more_add_call, 0);
        Activity dialer = host.waitFor(DialerFragmentActivity.class, 3000);
        View pad = dialer.findViewById(R.id.dialer_dialpad);
        Calls.type(pad, "0048601234567");
        pad.findViewById(R.id.dialpad_btn_dialer_call).performClick();
        // The hold button is fetched before waiting so the condition can read its enabled state on
        // each poll.
        final View hold = call.findViewById(R.id.active_call_toggle_hold);
        // Polls for up to 5000 until two things hold at once: bob's info ends in HOLD then RESUME,
        // and the hold button is enabled again.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // The far end hears the resume before the call screen is told of it.
                return heard(bob).endsWith("HOLD\nRESUME") && hold.isEnabled();
            }
        }, 5000);
        // The resumed call's hold button must not stay selected.
        assertTrue(!hold.isSelected());
    }
}
