/*
 * Shows and hides one "please wait" ProgressDialog for an Activity, doing all dialog work in
 * runnables posted to mHandler. dismissProgressDialog does not hide at once; it schedules a hide
 * message 1000 ms later. A showProgressDialog within that window removes the message, so the
 * dialog stays up across back-to-back operations. forceDismissProgressDialog hides it immediately.
 */
package unique.packagename.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class ProgressDialogHelper {

	
	public static final int MSG_HIDE_PROGRESSBAR = 0;
	public static final int HIDE_PROGRESSBAR_DELAY = 1000;
	ProgressDialog mProgressDialog;
	Activity mActivity;

	public ProgressDialogHelper(Activity activity) {
		super();
		this.mActivity = activity;
	}

	public synchronized void showProgressDialog() {
		

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Skips showing on a finishing activity and never creates a second dialog while
				// one is showing. The pending hide is still cancelled in either case.
				if (!mActivity.isFinishing() && (mProgressDialog == null
						|| (!mProgressDialog.isShowing()))) {

					Log.d("xxx mProgressDialog show");

					mProgressDialog = ProgressDialog.show(mActivity
							, "", mActivity.getString(
									R.string.please_wait));
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(true);
				}
				mHandler.removeMessages(MSG_HIDE_PROGRESSBAR);
			}
			
		});

	}

	public synchronized void dismissProgressDialog() {
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mHandler.removeMessages(MSG_HIDE_PROGRESSBAR);
				// Removing before sending restarts the delay, so dismiss calls at 0 ms and 500 ms
				// hide the dialog at about 1500 ms.
				mHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESSBAR, HIDE_PROGRESSBAR_DELAY);
			}
			
		});
		
		

	}
	
	public synchronized void forceDismissProgressDialog() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// The null check covers a dismiss that arrives before any show.
				if (mProgressDialog != null
						&& mProgressDialog.isShowing()) {

					mHandler.removeMessages(MSG_HIDE_PROGRESSBAR);
					Log.d("xxx mProgressDialog shuting down");
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
						Log.w("Dupnelo cos w dissmiss", e);
					}
				}
			}
		});
		

	}
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_HIDE_PROGRESSBAR: {
				forceDismissProgressDialog();
				break;
			}
			}
		};
	};
	

}
