package unique.packagename.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class ViewUtil {

	private ViewUtil() {
	}

	/**
	 * The width in dp of one of spanCount items side by side across the screen.
	 */
	public static float getRecyclerViewItemWidth(Activity activity, int spanCount) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return metrics.widthPixels / metrics.density / spanCount;
	}
}
