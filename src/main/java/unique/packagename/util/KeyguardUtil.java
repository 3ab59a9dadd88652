/*
 * Helpers that let an activity show over the lock screen. addUnlockParams wakes the screen briefly
 * and sets window flags to show when locked, turn the screen on and keep it on. The instance
 * methods disable and later re-enable the keyguard through a lock object kept between the two
 * calls.
 */
package unique.packagename.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.jalvatra.util.Log;

public class KeyguardUtil {

  private KeyguardManager.KeyguardLock mKeyguardLock;

  public static void addUnlockParams(Activity activity) {
    kickTheDevice(activity);
    Window window = activity.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  public static void kickTheDevice(Activity activity) {
    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
        PowerManager.FULL_WAKE_LOCK, "TAG");
    // The wake lock releases itself after 500 ms, so it only turns the screen on; the window flags
    // keep it lit afterwards.
    wakeLock.acquire(500 /* timeout: 0.5 sec */);
  }

  public static void addPermanentUnlockParams(Activity activity) {
    Window window = activity.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
  }

  public static boolean isScreenLockEnabled(Activity mainActivity) {
    boolean result = false;
    try {
      KeyguardManager myKM = (KeyguardManager) mainActivity.getSystemService(Context.KEYGUARD_SERVICE);
      // Any failure, such as a missing service, yields false.
      result = myKM.inKeyguardRestrictedInputMode();
    } catch (Exception e) {
    }

    return result;
  }

  @SuppressWarnings("deprecation")
  @Deprecated
  protected void enableKeyguard() {
    try {
      // Only a lock created by disableKeyguard is re-enabled, and it is then cleared so a second
      // call does nothing.
      if(mKeyguardLock != null) {
        mKeyguardLock.reenableKeyguard();
        mKeyguardLock = null;
      }
    } catch (Exception e) {
      Log.e("Problem enabling keyguard", e);
    }
  }

  @SuppressWarnings("deprecation")
  @Deprecated
  protected void disableKeyguard(Activity context) {
    try {
      KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
      mKeyguardLock = keyguardManager.newKeyguardLock("Vippie");
      mKeyguardLock.disableKeyguard();
    } catch (Exception e) {
      Log.e("Problem disabling keyguard", e);
    }
  }
}
