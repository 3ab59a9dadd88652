package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

/**
 * Shows one web page inside the app; the intent names the page (setWebViewUri), whether it may be
 * zoomed, and whether the screen belongs to a registered user's session.
 */
public class SimpleWebView extends VippieActionBarActivity {

	private static final String EXTRA_URI = "web_view_uri";
	private static final String EXTRA_ZOOM = "web_view_zoom";
	private static final String EXTRA_REGISTERED_USER = "web_view_registered_user";

	public static void setWebViewUri(Intent intent, String uri) {
		intent.putExtra(EXTRA_URI, uri);
	}

	public static void setWebZoomingForce(Intent intent, boolean zoom) {
		intent.putExtra(EXTRA_ZOOM, zoom);
	}

	/**
	 * False for pages shown before sign-in, which leave the app's foreground state alone.
	 */
	public static void setIsScopeOfRegisteredUser(Intent intent, boolean registeredUser) {
		intent.putExtra(EXTRA_REGISTERED_USER, registeredUser);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		WebView webView = (WebView) findViewById(R.id.web_view_screen);
		// Links open in this view, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		if (getIntent().getBooleanExtra(EXTRA_ZOOM, false)) {
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
		}
		webView.loadUrl(getWebViewUri());
	}

	protected String getWebViewUri() {
		return getIntent().getStringExtra(EXTRA_URI);
	}

	@Override
	protected boolean isActivityInScopeOfRegisteredUser() {
		return getIntent().getBooleanExtra(EXTRA_REGISTERED_USER, true);
	}

	@Override
	public String getName() {
		return null;
	}
}
