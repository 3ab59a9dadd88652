package unique.packagename.contacts;

/**
 * Holds the application's contact lookup service, set once by VippieApplication at start.
 */
public class ContactsDAOProvider {

    private static IContactsDAO sProvider;

    public static void setContactFactory(IContactsDAO provider) {
        sProvider = provider;
    }

    public static IContactsDAO getProvider() {
        return sProvider;
    }
}
