/*
 * Static helpers for locating views, converting dp to pixels, fetching drawables, faking a tap,
 * and showing toasts and dialogs from any thread. The dialog methods post their work to the
 * context's main looper and return a DialogHolder at once, whose dialog is filled in later on the
 * main thread; dismissDialog posts the dismissal the same way.
 */
package unique.packagename.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.jalvatra.util.Log;

public class UIHelper {

    public static Rect locateView(View v) {
        int location[] = new int[2];

        if (v == null) {
            return null;
        }
        try {
            v.getLocationOnScreen(location);
        } catch (NullPointerException npe) {
            // return null instead of crashing; callers must handle it
            return null;
        }

        // The rectangle is in screen coordinates: a 100 by 40 view at (20, 300) spans left 20, top
        // 300, right 120, bottom 340.
        Rect rect = new Rect();
        rect.left = location[0];
        rect.top = location[1];
        rect.right = rect.left + v.getWidth();
        rect.bottom = rect.top + v.getHeight();
        return rect;
    }

    public static synchronized void showToast(final Context context, final String msg, final int duration) {
        // Posting to the main looper lets callers on background threads show a toast.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, duration).show();
            }
        });

    }

    public static synchronized void showErrorDialog(final IActivity app, final int message,
                                                    final DialogInterface.OnClickListener onClickListener) {
        // Resolves the string resource and delegates to the String overload.
        showErrorDialog(app, app.getContext().getString(message), onClickListener);
    }

    public static synchronized void showErrorDialog(final IActivity app, final String message,
                                                    final DialogInterface.OnClickListener onClickListener) {

        Context context = app.getContext();
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static synchronized DialogHolder showChoiceDialog(final IActivity app,
                                                             final int message, final int yesButton,
                                                             final DialogInterface.OnClickListener yesButtonClickListener, final int noButton,
                                                             final DialogInterface.OnClickListener noButtonClickListener) {
        return showChoiceDialog(app, app.getContext().getString(message), yesButton, yesButtonClickListener,
                noButton, noButtonClickListener);
    }

    public static synchronized DialogHolder showChoiceDialog(final IActivity app,
                                                             final String message, final int yesButton,
                                                             final DialogInterface.OnClickListener yesButtonClickListener, final int noButton,
                                                             final DialogInterface.OnClickListener noButtonClickListener) {

        final Context context = app.getContext();
        // The holder is returned before the posted runnable runs, so its dialog stays null until
        // the main thread builds it; context is set now so dismissDialog can post to the same
        // looper.
        final DialogHolder dialogTracker = new DialogHolder();
        dialogTracker.context = context;
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked when the runnable runs, not at the call, so an activity that
                    // finished in between gets no dialog.
                    if (!app.isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(message);
                        builder.setPositiveButton(yesButton,
                                yesButtonClickListener);
                        builder.setNegativeButton(noButton,
                                noButtonClickListener);
                        // Back presses and outside taps do not close it; the buttons,
                        // dismissDialog or the finish listener do.
                        builder.setCancelable(false);
                        Dialog dialog = builder.create();
                        dialogTracker.dialog = dialog;
                        // When the activity reports finishing, this listener dismisses the dialog
                        // and unregisters itself.
                        ActivityListener listener = new ActivityListener(dialog);
                        app.addActivityListener(listener);
                        dialog.show();
                    }
                } catch (Exception e) {
                    // A failure before the dialog is created leaves the holder's dialog null.
                    Log.w("UIHelper Error while creating dialog: " + e);
                }

            }
        });

        return dialogTracker;
    }


    public static synchronized DialogHolder showProgressDialog(final IActivity app, final int message, final DialogInterface.OnDismissListener dismissListener) {

        // No activity listener is registered here, so finishing the activity does not dismiss this
        // dialog through this class.
        final DialogHolder dialogHolder = new DialogHolder();
        final Context context = app.getContext();
        dialogHolder.context = context;
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if (!app.isFinishing()) {
                        try {
                            final ProgressDialog progress = new ProgressDialog(context);
                            dialogHolder.dialog = progress;

                            progress.setMessage(context
                                    .getString(message));
                            progress.setOnDismissListener(dismissListener);
                            progress.show();

                        } catch (Exception e) {
                            Log.w("UIHelper Error while creating dialog: " + e);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("UIHelper error showing progress dialog");
        }

        return dialogHolder;
    }

    public static synchronized void dismissDialog(final DialogHolder dialogHolder) {
        final Context context = dialogHolder.context;
        // Clearing context before posting sends a second call on the same holder into the null
        // branch, so only the first call posts a dismissal.
        dialogHolder.context = null;
        if (context == null) {
            // this is fine we might be performing double dismiss
            Log.w("Dissmising already dismissed dialog");
        } else {
            try {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final Dialog dialog = dialogHolder.dialog;
                        // Runs after a show runnable posted earlier to the same looper, since
                        // posts run in order; if that runnable built no dialog, dismiss throws and
                        // is logged.
                        dialogHolder.dialog = null;
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            Log.w("UIHelper error while dismissing dialog: " + e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.w("UIHelper error dismissing dialog: " + e);
            }

        }
    }

    private static class ActivityListener implements IActivity.IActivityListener {

        private Dialog mDialog;

        public ActivityListener(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void onFinish(IActivity activity) {
            // Unregisters before dismissing; a dismiss failure is only logged.
            activity.removeActivityListener(this);
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                Log.w("UIHelper dismissing dialog on activity finish error: " + e);
            }
        }

    }

    public static class DialogHolder {
        private Context context;
        private Dialog dialog;

        public boolean isDismissed() {
            // Also true before the posted show has assigned a dialog, so a holder just returned
            // from a show method can already report dismissed.
            return context == null || dialog == null;
        }
    }

    /**
     * Converts a value given as device independent pixels into actual pixels
     * that can be used to resize a view.
     *
     * @param context used for computations
     * @param dp actual dp value for computing
     * @return number of pixels to use
     */
    public static int getDpAsPx(Context context, int dp) {
        // Scales dp by densityDpi over the 160 dpi baseline and truncates: at 480 dpi, 10 dp gives
        // 3.0 times 10, which is 30 px.
        return (int) ((context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) * dp);
    }

    public static int getDpAsPx(Context context, float dp) {
        return (int) ((context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) * dp);
    }

    public static void showKeyboardForView(final View view) {
        // new Handler() binds to the calling thread's looper, so the caller needs one; the tap is
        // sent 200 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A synthetic down then up at the view's local origin acts as a tap on its
                // top-left corner.
                view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0));

            } }, 200);
    }

    public static Drawable getDrawableProperWay(Context context, int drawableRes) {
        // From Lollipop on, Context.getDrawable applies the context's theme; older releases use
        // Resources.getDrawable without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(drawableRes);
        } else {
            return context.getResources().getDrawable(drawableRes);
        }
    }

}
