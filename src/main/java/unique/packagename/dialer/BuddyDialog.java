/*
 * Full-screen translucent dialog that shows the progress of a number lookup and offers call
 * choices. Senders post WAIT_FOR_SEARCH_RESULT, FOUND_VIPPIE or NORMAL_NB to the handler from
 * getHandler. Each message sets the title and text, makes exactly one of three message sections
 * visible and shows the dialog if it is hidden. Button clicks report to the IBuddyDialog callback
 * and then dismiss. dismiss also clears queued messages, so a late message cannot reopen the
 * dialog.
 */
package unique.packagename.dialer;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class BuddyDialog extends Dialog {

    public static final int WAIT_FOR_SEARCH_RESULT = 0;

    public static final int FOUND_VIPPIE = 1;

    public static final int NORMAL_NB = 2;

    /**
     * After any handled message, exactly one of these sections is VISIBLE and the other two are
     * GONE.
     */
    LinearLayout foundVippieMsgSection, searchingMsgSection, nonVippieMsgSection;

    TextView title, useOut, close;

    public static final long SEARCH_MESSAGE_MIN_SHOW_TIME = 2500;

    private TextView msgTV;

    private Context mContext;

    private IBuddyDialog callback;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the dialog, so the
     * view updates below run on that thread. The dialog must therefore be built on a thread with a
     * looper, normally the UI thread.
     */
    private Handler mSearchHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The isShowing check lets repeated state messages update an open dialog without
                // calling show() again.
                case WAIT_FOR_SEARCH_RESULT:
                    Log.d("BuddyDialog: handling wait for search result");
                    title.setText(R.string.calling_searching);
                    setMessage(R.string.dialer_msg_searching_number);
                    searchingMsgSection.setVisibility(View.VISIBLE);
                    foundVippieMsgSection.setVisibility(View.GONE);
                    nonVippieMsgSection.setVisibility(View.GONE);

                    if (!BuddyDialog.this.isShowing())
                        BuddyDialog.this.show();

                    break;

                case FOUND_VIPPIE:

                    Log.d("BuddyDialog: handling found Vippie");
                    String appName = mContext.getString(R.string.app_name);
                    // The app name is substituted into the title's format string, for example
                    // turning the found-title resource into one naming the app.
                    title.setText(String.format(mContext.getString(R.string.calling_found_vippie),
                            appName));
                    setMessage(String.format(mContext.getString(R.string.dialer_msg_number_is_vippie,
                            appName)));
                    searchingMsgSection.setVisibility(View.GONE);
                    foundVippieMsgSection.setVisibility(View.VISIBLE);
                    nonVippieMsgSection.setVisibility(View.GONE);

                    if (!BuddyDialog.this.isShowing())
                        BuddyDialog.this.show();

                    break;

                // The body text for this state comes from msg.obj. If it is null, the text set by
                // the previous state stays on screen.
                case NORMAL_NB:
                    Log.d("BuddyDialog: handling normal number");
                    String appName2 = mContext.getString(R.string.app_name);
                    title.setText(String.format(mContext.getString(R.string.calling_found_nonvippie),
                            appName2));
                    if (msg.obj != null)
                        msgTV.setText(msg.obj.toString());
                    searchingMsgSection.setVisibility(View.GONE);
                    foundVippieMsgSection.setVisibility(View.GONE);
                    nonVippieMsgSection.setVisibility(View.VISIBLE);

                    if (!BuddyDialog.this.isShowing())
                        BuddyDialog.this.show();

                    break;
            }
        };
    };

    /**
     * setContentView must run before initDialog, because initDialog looks up every view by id in
     * this layout and would get null otherwise.
     */
    public BuddyDialog(Context context, IBuddyDialog callback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.setContentView(R.layout.searching_dialog);
        mContext = context;
        this.callback = callback;
        initDialog();
    }

    public Handler getHandler() {
        return mSearchHandler;
    }

    private void initDialog() {
        Log.d("init dialog in handler");
        title = (TextView) findViewById(R.id.dialog_title_custom);
        useOut = (TextView) findViewById(R.id.dialer_msg_search_out);
        msgTV = (TextView) findViewById(R.id.dialer_mgs_search_tv);
        // This generic title stays until the first state message replaces it.
        title.setText(R.string.callmode_dialog_title);
        useOut.setText(mContext.getString(R.string.dialer_msg_searching_out,
                mContext.getText(R.string.app_name)));
        searchingMsgSection = (LinearLayout) findViewById(R.id.search_msg_section);
        foundVippieMsgSection = (LinearLayout) findViewById(R.id.found_vippie_msg_section);
        nonVippieMsgSection = (LinearLayout) findViewById(R.id.non_vippie_msg_section);
        close = (TextView) findViewById(R.id.search_close_btn);
        setDialogListeners();
    }

    public void setMessage(String msg) {
        msgTV.setText(msg);
    }

    public void setMessage(int resId) {
        msgTV.setText(resId);
    }

    /**
     * Every button except close calls exactly one callback method and then dismisses. The callback
     * is used without a null check, so the constructor must receive a non-null one.
     */
    private void setDialogListeners() {
        ((ImageButton) findViewById(R.id.invite_dialog))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        callback.inviteBySMS();
                        dismiss();
                    }

                });

        // One listener instance is shared by three buttons, so paid_call, callmode_dialog_audio
        // and callmode_dialog_audio_vippie all lead to makePaidCall.
        View.OnClickListener paidCallListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.makePaidCall();
                dismiss();
            }
        };

        ((ImageButton) findViewById(R.id.paid_call)).setOnClickListener(paidCallListener);

        ((ImageButton) findViewById(R.id.callmode_dialog_audio))
                .setOnClickListener(paidCallListener);

        ((ImageButton) findViewById(R.id.callmode_dialog_audio_vippie))
                .setOnClickListener(paidCallListener);

        ((ImageButton) findViewById(R.id.callmode_dialog_freeaudio))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        callback.makeFreeCall();
                        dismiss();
                    }
                });

        ((ImageButton) findViewById(R.id.callmode_dialog_freevideo))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        callback.makeFreeVideoCall();
                        dismiss();
                    }
                });

        // Close dismisses without notifying the callback, so the caller gets no call choice.
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Pending messages are removed after closing. Without this, a queued state message would reach
     * handleMessage, see the dialog hidden and call show() again.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        // Make sure we remove any pending search messages
        mSearchHandler.removeMessages(NORMAL_NB);
        mSearchHandler.removeMessages(FOUND_VIPPIE);
        mSearchHandler.removeMessages(WAIT_FOR_SEARCH_RESULT);
    }

    /**
     * Implemented by the caller to receive the user's choice. Each method runs once per click on
     * its button, just before the dialog dismisses.
     */
    public interface IBuddyDialog {
        public void inviteBySMS();

        public void makePaidCall();

        public void makeFreeCall();

        public void makeFreeVideoCall();
    }
}
