package unique.packagename.features.profile;

import unique.packagename.contacts.PersonalDetailsActivity;

/**
 * The signed-in user's personal details: PersonalDetailsActivity started without a login, which
 * shows the own profile.
 */
public class DetailsActivity extends PersonalDetailsActivity {
}
