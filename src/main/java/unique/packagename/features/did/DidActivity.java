/*
 * Opens the same online shop address as the bonus page inside the WebView of the web_view layout,
 * with JavaScript turned on for the page.
 */
package unique.packagename.features.did;

import android.os.Bundle;
import android.webkit.WebView;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.util.VersionManager;

/**
 * The online shop page, where a phone number (DID) is bought.
 */
public class DidActivity extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		WebView webView = (WebView) findViewById(R.id.web_view_screen);
		// WebView keeps JavaScript off unless it is enabled here.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(VersionManager.ONLINE_SHOP_URL);
	}
}
