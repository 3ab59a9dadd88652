/*
 * Base class for the app's action-bar activities. On creation it keeps the soft keyboard hidden,
 * tells a static start listener, and sets up the Up button with a title taken from getName. A
 * finish-request handler registers in onCreate and unregisters in onDestroy, so these activities
 * close when the finish broadcast arrives. onResume and onPause report the foreground state to the
 * application. Listeners added through addActivityListener are told when the activity pauses on
 * its way to finishing.
 */
package unique.packagename;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.Log;

import java.lang.reflect.Field;

import unique.packagename.ui.IActivity;

public abstract class VippieActionBarActivity extends AppCompatActivity implements IActivity {

    /**
     * Static, so one listener serves every subclass instance, and setting a new one replaces the
     * previous one.
     */
    private static IActivityStartListener sActivityStartListener;

    // Receives request for dialer activity to finish
    private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler() {
        @Override
        protected boolean needFinishOnExit() {
            // Here this is the handler, not the activity. The value is asked for in both init and
            // destroy, so an override must give the same answer both times or registering and
            // unregistering fall out of step.
            return needFinishOnDialerExit(this);
        }
    };

    private ActivityListeners mListeners = new ActivityListeners();


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back rather than going to a parent screen.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void setActivityStartListener(IActivityStartListener listener) {
        sActivityStartListener = listener;
    }

    /**
     * @return true if activity should be finished on dialer exit, false otherwise
     */
    protected boolean needFinishOnDialerExit(final ActivityFinishRequestHandler finishRequestHandler) {
        return true;
    }

    /**
     * Notifies the activity start listener, if one is set
     */
    public static void notifyActivityStarted() {
        if(sActivityStartListener != null) {
            sActivityStartListener.onActivityStarted();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyHardwareMenuButtonHack();
        final Window window = getWindow();
        // The keyboard stays hidden on entry, and when it opens the window pans instead of
        // resizing.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        window.setFormat(PixelFormat.RGBA_8888);

        notifyActivityStarted();

        finishRequestHandler.init(this);
        setupActionBar();
    }

    protected void setupActionBar() {
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // A subclass whose getName returns null keeps the default title, because
            // setActionBarTitle ignores null.
            setActionBarTitle(getName());
        }
    }

    /**
     * Makes the overflow menu button show on devices with a hardware menu key.
     */
    private void applyHardwareMenuButtonHack() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection sets this private field to false so the action bar shows its overflow
            // button even on devices with a hardware menu key; if the field is absent,
            // getDeclaredField throws and the error is only logged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Log.e("Error on hardwareMenuButton hack");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        finishRequestHandler.destroy();
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }

    public abstract String getName();

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners hear of finishing here in onPause, before the activity is stopped or
        // destroyed.
        if (isFinishing()) {
            mListeners.notifyOnFinish(this);
        }

        if(isActivityInScopeOfRegisteredUser()) {
            VippieApplication.setApplicationForeground(false);
        }
    }

    @Override
    protected void onResume() {
        if(isActivityInScopeOfRegisteredUser()) {
            VippieApplication.setApplicationForeground(true);
        }
        super.onResume();
    }

    /**
     * An override returning false keeps the activity from changing the application's foreground
     * flag in onResume and onPause.
     */
    protected boolean isActivityInScopeOfRegisteredUser() {
        return true;
    }

    @Override
    public void addActivityListener(IActivityListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeActivityListener(final IActivityListener listener) {
        mListeners.remove(listener);
    }

    protected void hideKeyboard() {
        hideKeyboard(this);
    }

    /**
     * Used to hide keyboard - may be invoked from points where focus has left one view and hasn't yet accrued at another one
     */
    public static void hideKeyboard(final Activity activity) {
        InputMethodManager imm = null;
        try {
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // If no view has focus, getCurrentFocus returns null; the resulting exception is
                // caught and logged, and the keyboard is left as it is.
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e("Problem hiding keyboard, will not hide", e);
        }
    }

    protected ActionBar getMyActionBar(FragmentActivity activity) {
        // Gives null for any other activity type, and also when the activity has no support action
        // bar.
        if(activity instanceof VippieActionBarActivity) {
            return ((VippieActionBarActivity)activity).getSupportActionBar();
        }
        return null;
    }

    public void setActionBarTitle(String title){
        final ActionBar actionBar = getSupportActionBar();

        if(title!=null && actionBar != null) {
            getSupportActionBar().setTitle(title);
        }
    }

}
