/*
 * Caches extra names for non-contact numbers, asking a NonContactNameManager only on a miss and
 * also keeping names that the manager later delivers through the callback into the same map.
 */
package unique.packagename.events.entry.cache;

import android.content.Context;

import java.util.HashMap;

import unique.packagename.events.NonContactNameManager;

public class AdapterScopeCache implements IEntryCache {

    private HashMap<String,String> mNonContactNumbersMap = new HashMap<>();

    private NonContactNameManager.IUnknownNumbers mUnknownNamesLoadCallback = new NonContactNameManager.IUnknownNumbers() {
        @Override
        public void onName(String number, String name) {
            mNonContactNumbersMap.put(number,name);
        }
    };

    @Override
    public void destroy(){
        mNonContactNumbersMap = null;
    }

    public String loadAdditionalName(String currentDisplayname, String number, Context context){

        String res;

        // A stored null still counts as a hit, so a number already looked up is not sent to the
        // manager again.
        if (mNonContactNumbersMap.containsKey(number)) {
            res = mNonContactNumbersMap.get(number);
        }else{
            res = new NonContactNameManager(context, mUnknownNamesLoadCallback)
                    .loadName(currentDisplayname, number);
            mNonContactNumbersMap.put(number, res);
        }

        return res;
    }

}
