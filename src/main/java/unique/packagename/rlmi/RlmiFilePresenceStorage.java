/*
 * Keeps each user's presence status and timestamp in a private SharedPreferences file. The user
 * string is the key for the int status, and the user string plus "ls" is the key for the long
 * timestamp.
 */
package unique.packagename.rlmi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import unique.packagename.sip.PresenceInfo;

public class RlmiFilePresenceStorage implements IRlmiPresenceStorage {

    private static final String PREFS_NAME = "RlmiPresenceStorage";

    private SharedPreferences mPrefs;

    public RlmiFilePresenceStorage(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void release() {
        mPrefs = null;
    }

    @Override
    public synchronized PresenceInfo getPresenceInfo(String user, long version) {
        // The version argument is ignored. An unknown user yields the shared NULL_PRESENCE_INFO; a
        // known user's status defaults to 3 and timestamp to 0.
        return mPrefs.contains(user) ? new RlmiSinglePresenceInfo(mPrefs.getInt(user, 3), mPrefs.getLong(user + "ls", 0)) : RlmiPresenceManager.NULL_PRESENCE_INFO;

    }
    
    @Override
    public synchronized void storePresenceInfo(Map<String, ? extends PresenceInfo> presenceInfoData) {
        // After release nothing is stored. All entries go into one editor, and apply commits them
        // together.
        if(mPrefs != null) {
            SharedPreferences.Editor edit = mPrefs.edit();
            for (Map.Entry<String, ? extends PresenceInfo> entry : presenceInfoData.entrySet()) {
                edit.putInt(entry.getKey(),entry.getValue().getPresenceStatus());
                edit.putLong(entry.getKey()+"ls",entry.getValue().getPresenceTimestamp());
            }
            edit.apply();
        }
    }
}
