package unique.packagename.features.qrCode;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

/**
 * Hosts LoginViaQrCodeFragment: scanning the QR code of the web page logs the web page in.
 */
public class LoginViaQrCodeActivity extends InnerActivity {

	@Override
	public Fragment getFragment() {
		return new LoginViaQrCodeFragment();
	}
}
