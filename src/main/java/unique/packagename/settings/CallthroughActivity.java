package unique.packagename.settings;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

/**
 * The call-through settings screen that the settings header "main setting" opens. This build
 * always removes that header (SettingsActivity.onBuildHeaders), so the screen has no content of
 * its own.
 */
public class CallthroughActivity extends VippieActionBarActivity {

    @Override
    public String getName() {
        return getString(R.string.app_name);
    }
}
