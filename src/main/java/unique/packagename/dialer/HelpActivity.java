package unique.packagename.dialer;

import unique.packagename.R;

/**
 * The help screen: the provider's web site.
 */
public class HelpActivity extends SimpleWebView {

	@Override
	protected String getWebViewUri() {
		return getString(R.string.dialer_website);
	}

	@Override
	public String getName() {
		return getString(R.string.more_help);
	}
}
