/*
 * Checks that the video codec screen's order and its enable boxes reach the call's offers. A call
 * from bob is answered, and then H.264 is dragged above VP8 by synthetic touches on the rows' drag
 * handles. The offer sent by turning video on must use H264. After H.264 is unchecked, the offer
 * sent by hold must use VP8. The screen is reopened through codecs() each time because the
 * previous one was finished.
 */
package unique.packagename.codec;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.Calls;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    private AppHost host;

    /**
     * Opens the video codec screen from whichever activity is in front, and waits up to 5000 for
     * it.
     */
    private CodecActivity codecs() {
        CodecActivity.startActivity(host.current(), Codec.TYPE.VIDEO);
        return host.waitFor(CodecActivity.class, 5000);
    }

    /**
     * Searches only the rows that have views, so a codec scrolled out of sight is not found.
     */
    private static View row(ListView list, String codec) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(codec)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(codec + " not in " + AppHost.texts(list));
    }

    /**
     * Sends one touch event to view at row at's drag handle, in view's own coordinates: 2 px
     * inside the handle's left edge and half a row's height below its top. For example, a handle
     * at (300, 420), a list at (0, 100) and a row 80 high give (302, 360).
     */
    private static void touch(View view, int action, View at) {
        int[] where = new int[2];
        at.findViewById(R.id.codec_drag_handle).getLocationInWindow(where);
        int[] list = new int[2];
        view.getLocationInWindow(list);
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                where[0] - list[0] + 2, where[1] - list[1] + at.getHeight() / 2, 0);
        view.dispatchTouchEvent(event);
    }

    /** What the engine tells of the call after the user taps the control (a new offer goes out). */
    private String after(CallActivity call, int control, int farEnd) {
        call.findViewById(control).performClick();
        host.settle(1000);
        return PJSIPWrapper.getCallInfo(farEnd);
    }

    /**
     * The user puts H.264 above VP8 in the video codecs: the video offer leads with it, and the
     * call's video runs on H.264; with H.264 disabled the next offer (hold) moves it to VP8.
     */
    @Test
    public void theCodecsOrderAndEnablingGoIntoTheCallsOffers() {
        host = new AppHost();
        Calls.signedIn(host, "cody");
        int bob = Calls.call("bob", "cody", false);
        CallActivity call = host.waitFor(CallActivity.class, 5000);
        call.findViewById(R.id.active_main_accept_call).performClick();
        host.settle(1000);

        CodecActivity screen = codecs();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        View h264 = row(list, screen.getString(R.string.codec_h264));
        // Down on H.264's handle, then move and up over VP8's row: after this drag, H.264 must be
        // first in the list.
        touch(list, MotionEvent.ACTION_DOWN, h264);
        touch(list, MotionEvent.ACTION_MOVE, row(list, screen.getString(R.string.codec_vp8)));
        touch(list, MotionEvent.ACTION_UP, row(list, screen.getString(R.string.codec_vp8)));
        host.settle(300);
        assertTrue(AppHost.texts(list).toString(), AppHost.texts(list).get(0).equals(screen.getString(R.string.codec_h264)));
        // VP8, now second, picked up and let go over its own place stays there
        View vp8 = row(list, screen.getString(R.string.codec_vp8));
        touch(list, MotionEvent.ACTION_DOWN, vp8);
        touch(list, MotionEvent.ACTION_MOVE, vp8);
        touch(list, MotionEvent.ACTION_UP, vp8);
        host.settle(300);
        assertTrue(AppHost.texts(list).toString(), AppHost.texts(list).get(0).equals(screen.getString(R.string.codec_h264)));
        // The codec screen is finished and settled before the call control is tapped, so the call
        // screen is in front again.
        screen.finish();
        host.settle(500);
        String info = after(call, R.id.active_call_toggle_video, bob);
        assertTrue(info, info.contains("Video codec: H264"));

        screen = codecs();
        list = (ListView) screen.findViewById(android.R.id.list);
        ((CheckBox) row(list, screen.getString(R.string.codec_h264)).findViewById(R.id.codec_enabled)).setChecked(false);
        screen.finish();
        host.settle(500);
        info = after(call, R.id.active_call_toggle_hold, bob);
        assertTrue(info, info.contains("Video codec: VP8"));
    }
}
