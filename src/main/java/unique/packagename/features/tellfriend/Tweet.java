/*
 * Shows a JavaScript-enabled web view loading Twitter's tweet-compose URL, prefilled with the
 * generic invite text, which has no referral link. Back closes the screen.
 */
package unique.packagename.features.tellfriend;

import android.os.Bundle;
import android.webkit.WebView;

import unique.packagename.R;
import unique.packagename.VippieActivity;

public class Tweet extends VippieActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        WebView mWebView = (WebView)findViewById(R.id.web_view_screen);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("https://twitter.com/intent/tweet?text=" + TellFriendUtils.getTellFriendText(this));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
}
