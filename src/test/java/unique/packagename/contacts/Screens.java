package unique.packagename.contacts;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.AppHost;
import unique.packagename.calling.CallActivity;

/** What a user sees and taps on a screen, by its texts. */
public class Screens {

    /** The shown view with exactly this text, or null. */
    public static View withText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing the text, or the list row holding it. */
    public static void tap(View root, String text) {
        View view = withText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + AppHost.texts(root));
        }
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" can't be tapped");
    }

    /** Holds a finger on the list row showing the text (its context menu opens). */
    public static void longPress(View root, String text) {
        View view = withText(root, text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        ShadowLooper.shadowMainLooper().idle();
    }

    /** The dialog shown last (an alert, a menu), as its window's views. */
    public static View dialog() {
        ShadowLooper.shadowMainLooper().idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Whom a call or chat screen was opened for: "call", "video" or "chat", and the user. */
    public static String party(Activity screen) {
        Intent i = screen.getIntent();
        if (screen instanceof CallActivity) {
            return (i.getBooleanExtra(CallActivity.EXTRA_CALL_VIDEO, false) ? "video " : "call ")
                    + ((SipUri) i.getParcelableExtra(CallActivity.EXTRA_CALL_URI)).buildFormattedUri().getUser();
        }
        return "chat " + ((SipUri) i.getParcelableExtra("EXTRA_URI")).buildFormattedUri().getUser();
    }

    /** Keeps each activity the app creates from now on, the last one first. */
    public static List<Activity> opened(Application app) {
        final List<Activity> opened = new ArrayList<Activity>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                opened.add(0, activity);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        return opened;
    }

    /** The texts of the rows a list shows. */
    public static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppHost.texts(list.getChildAt(i)).toString());
        }
        return rows;
    }
}
