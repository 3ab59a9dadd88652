/*
 * Animates a view while changing its visibility at the point that fits: a shown view becomes
 * visible as the animation starts, and a hidden one changes only when it ends, so the exit
 * animation stays on screen.
 */
package unique.packagename.ui;

import android.view.View;
import android.view.animation.Animation;

public class AnimationHelper {

	public static void setVisibilityWithAnim(final View view, final int visibility, Animation animation) {
		animation.setFillAfter(true);
		// Any other value starts no animation and sets no listener.
		switch (visibility) {
		case View.VISIBLE:
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
					view.setVisibility(visibility);
				}
				public void onAnimationRepeat(Animation arg0) {
				}
				public void onAnimationEnd(Animation arg0) {
				}
			});
			view.startAnimation(animation);
			break;
		case View.INVISIBLE:
		case View.GONE:
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
				}
				public void onAnimationRepeat(Animation arg0) {
				}
				public void onAnimationEnd(Animation arg0) {
					view.setVisibility(visibility);
				}
			});
			view.startAnimation(animation);
			break;
		}
	}
}
