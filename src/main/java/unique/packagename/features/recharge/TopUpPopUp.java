/*
 * Shows the recharge page at VersionManager.RECHARGE_URL in the WebView of the web_view layout.
 */
package unique.packagename.features.recharge;

import android.os.Bundle;
import android.webkit.WebView;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.util.VersionManager;

/**
 * The web payments page, where the account is recharged.
 */
public class TopUpPopUp extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		WebView webView = (WebView) findViewById(R.id.web_view_screen);
		// WebView leaves JavaScript off by default, and the payments page needs it.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(VersionManager.RECHARGE_URL);
	}
}
