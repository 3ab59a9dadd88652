package unique.packagename;

import android.content.Context;

/**
 * A fragment that names itself: the name is the host's action bar title or its tab's label.
 */
public interface IVippieFragment {

	String getName(Context context);
}
