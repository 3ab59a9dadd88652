package unique.packagename.features.profile;

import android.content.IntentFilter;

/**
 * Filters for the broadcasts sent when the own profile changes.
 */
public interface IMyProfileSubscribers {

	IntentFilter onPresenceText();
}
