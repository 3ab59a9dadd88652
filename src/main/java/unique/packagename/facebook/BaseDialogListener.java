package unique.packagename.facebook;

import android.app.Activity;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.jalvatra.util.Log;

/**
 * Base of the Facebook dialog listeners: subclasses handle onComplete; errors are logged and a
 * cancel is ignored.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

	protected Activity mActivity;

	public BaseDialogListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onFacebookError(FacebookError e) {
		Log.e("Facebook dialog error", e);
	}

	@Override
	public void onError(DialogError e) {
		Log.e("Facebook dialog error", e);
	}

	@Override
	public void onCancel() {
	}
}
