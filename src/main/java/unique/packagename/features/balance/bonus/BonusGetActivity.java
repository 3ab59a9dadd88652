/*
 * Shows the online shop in a full-screen WebView from the shared web_view layout, with JavaScript
 * enabled so the page's scripts run.
 */
package unique.packagename.features.balance.bonus;

import android.os.Bundle;
import android.webkit.WebView;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.util.VersionManager;

/**
 * The online shop page, where more bonus minutes are got.
 */
public class BonusGetActivity extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before findViewById, which otherwise finds no view.
		setContentView(R.layout.web_view);
		WebView webView = (WebView) findViewById(R.id.web_view_screen);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(VersionManager.ONLINE_SHOP_URL);
	}
}
