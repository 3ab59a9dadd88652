package unique.packagename.contacts.model;

/**
 * Which contacts a list shows: all of them, those with an app account (buddies), or the starred
 * ones. Stored in fragment arguments as its ordinal.
 */
public enum ContactsFilter {
    ALL, BUDDY, FAVORITE
}
