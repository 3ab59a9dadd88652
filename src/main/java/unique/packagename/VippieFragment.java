package unique.packagename;

import android.support.v4.app.Fragment;

/**
 * Base for the app's fragments; each names itself through getName(Context).
 */
public abstract class VippieFragment extends Fragment implements IVippieFragment {
}
