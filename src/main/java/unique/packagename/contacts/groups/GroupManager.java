/*
 * Reads the app account's contact groups from the contacts provider into Group objects through one
 * shared GroupDao; every group comes back flat, with parent id 0.
 */
package unique.packagename.contacts.groups;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;

/**
 * Gives access to the contact groups of the app account. Android groups are flat, so each one
 * hangs under the root group (id 0).
 */
public class GroupManager {

    private static final GroupDao sDao = new GroupDao();

    public static GroupDao getDao() {
        return sDao;
    }

    public static class GroupDao {

        public List<Group> getGroups(Activity activity) {
            List<Group> groups = new ArrayList<Group>();
            // Selects undeleted groups of the app's account type, sorted by title. The column
            // indexes below follow this projection order, and a group whose AUTO_ADD is 1 becomes
            // the default. A null cursor yields an empty list.
            Cursor cursor = activity.getContentResolver().query(Groups.CONTENT_URI,
                    new String[]{Groups._ID, Groups.TITLE, Groups.AUTO_ADD},
                    Groups.ACCOUNT_TYPE + "=? AND " + Groups.DELETED + "=0",
                    new String[]{activity.getString(R.string.account_type)}, Groups.TITLE);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    groups.add(new Group(cursor.getInt(0), 0, cursor.getString(1), cursor.getInt(2) == 1));
                }
                cursor.close();
            }
            return groups;
        }
    }
}
