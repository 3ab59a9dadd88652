/*
 * Shared helpers for the calling tests. signedIn fills the device phone book, adds cameras, signs
 * up a user and launches Main, then waits until the tabs are open and SIP registration holds.
 * Other helpers open My profile from the drawer, place a call from a temporary SIP account, press
 * keypad buttons by their labels, and record the texts a view shows. statuses and callScreen share
 * state through a lifecycle callback on CallActivity, so statuses must be called before the call
 * screen opens.
 */
package unique.packagename.calling;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.menu.MenuMyProfile;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The calls tests' start: a signed-in user opens the app and it registers.
 */
public class Calls {

    /**
     * Polled by AppHost.await; it holds once the app's SIP manager reports that it is registered.
     */
    public static final AppHost.Condition REGISTERED = new AppHost.Condition() {
        public boolean holds() {
            return VippieApplication.getSipManager().isRegistered();
        }
    };

    /**
     * @param phoneBook the phone's contacts: name, number, name, number…
     */
    public static TabsFragmentActivity signedIn(AppHost host, String user, String... phoneBook) {
        DeviceContacts.register();
        // Entries are read in pairs, so ("Anna", "600 111 222") adds one contact, and an
        // odd-length phoneBook indexes past the end on its last name and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < phoneBook.length; i += 2) {
            DeviceContacts.add(phoneBook[i], phoneBook[i + 1]);
        }
        // Cameras and contacts are set up before the launch, so they are already in place when the
        // app starts.
        cameras();
        host.signedUp(user);
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        // Allows twenty seconds for the tabs and then up to ten more for registration; the tabs
        // are returned only once both hold.
        TabsFragmentActivity tabs = host.waitFor(TabsFragmentActivity.class, 20000);
        host.await(REGISTERED, 10000);
        return tabs;
    }

    /** The phone's back and front cameras. */
    public static void cameras() {
        // Facing values 0 and 1 are Camera.CameraInfo.CAMERA_FACING_BACK and CAMERA_FACING_FRONT,
        // and each camera is registered under an id equal to its facing.
        for (int facing = 0; facing < 2; facing++) {
            android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
            camera.facing = facing;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(facing, camera);
        }
    }

    /** Opens My profile from the tabs' drawer. */
    public static MyProfileActivity myProfile(AppHost host, TabsFragmentActivity tabs) {
        ListView menu = (ListView) tabs.findViewById(unique.packagename.R.id.more_menu_list);
        // Every My profile entry in the drawer list is clicked, not only the first; the click
        // passes no view and uses the position as both position and id.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i) instanceof MenuMyProfile) {
                menu.performItemClick(null, i, i);
            }
        }
        return host.waitFor(MyProfileActivity.class, 5000);
    }

    /**
     * A far end: another phone's line on the engine, which calls the user; returns its end of the
     * call.
     */
    public static int call(String from, String to, boolean video) {
        String uri = "sip:" + from + "@127.0.0.1";
        int account = PJSIPWrapper.createOrModifyAccount("\"" + from + "\" <" + uri + ">", uri, "*", from, "pw", uri, true, false,
                true, "", -1);
        // The call is placed before the account is removed, and its id is returned so the caller
        // can act on this end of the call.
        int call = PJSIPWrapper.makeCall(account, "sip:" + to + "@127.0.0.1", video, false);
        // The line goes again, so the engine brings no call to it to this app.
        PJSIPWrapper.removeAccount(account);
        return call;
    }

    /** The intent the last call screen was started with. */
    public static Intent callScreen;

    /** Every status the next call screen shows, from its start. */
    public static List<String> statuses(AppHost host) {
        final List<String> texts = new ArrayList<String>();
        host.app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(android.app.Activity activity) {
                // The watcher is attached only while the list is empty, so a resume before any
                // text change attaches another one; once a text has been recorded, later resumes
                // are ignored. callScreen is set each time a watcher is attached.
                if (activity instanceof CallActivity && texts.isEmpty()) {
                    callScreen = activity.getIntent();
                    shown((TextView) activity.findViewById(unique.packagename.R.id.active_call_time), texts);
                }
            }

            public void onActivityCreated(android.app.Activity activity, android.os.Bundle state) {
            }

            public void onActivityStarted(android.app.Activity activity) {
            }

            public void onActivityPaused(android.app.Activity activity) {
            }

            public void onActivityStopped(android.app.Activity activity) {
            }

            public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle state) {
            }

            public void onActivityDestroyed(android.app.Activity activity) {
            }
        });
        return texts;
    }

    /** Every text the view shows from now on. */
    public static List<String> shown(TextView view) {
        return shown(view, new ArrayList<String>());
    }

    private static List<String> shown(TextView view, final List<String> texts) {
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Consecutive repeats are dropped, so 00:01, 00:01, 00:02 is recorded as 00:01,
                // 00:02, while a text that returns after a different one is added again.
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) {
                    texts.add(s.toString());
                }
            }
        });
        return texts;
    }

    /** Presses the keys of a keypad (the buttons labelled with each character). */
    public static void type(View keypad, String keys) {
        // Characters are pressed in order; one with no matching button makes key return null, and
        // performClick then throws NullPointerException.
        for (char key : keys.toCharArray()) {
            key(keypad, key).performClick();
        }
    }

    private static View key(View view, char key) {
        // A depth-first search returns the first button in child order whose label starts with the
        // character, so a button labelled "2ABC" matches '2'.
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(String.valueOf(key))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
