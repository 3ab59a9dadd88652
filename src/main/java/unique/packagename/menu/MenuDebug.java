/*
 * Menu entry with a bug icon and a literal title. Choosing it passes a fixed package-name string
 * to DbExporter.dump, and it supplies no fragment.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.util.DbExporter;

public class MenuDebug implements IMenuFragment {

	@Override
	public int getIconId() {
		return R.drawable.ic_bug;
	}

	@Override
	public String getTitle(Resources res) {
		return "debug";
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		DbExporter.dump("com.ccphone.pbx");
	}

}
