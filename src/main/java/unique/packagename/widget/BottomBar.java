/*
 * Bottom bar whose layout and button ids come from an event handler. With no handler it inflates
 * R.layout.bottom_bar and registers no buttons. The superclass constructor inflates before
 * mEventHandler is set, so setEventHandler inflates again with the handler's layout.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

public class BottomBar extends ButtonGroupView {
	private BottomBarEventHandler mEventHandler;

	public BottomBar(Context context) {
		super(context);
		init(context);
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
	}

	@Override
	public void onButtonUp(Button button) {
		// Unlike the base class, actionUp runs even when the button was cancelled, and the handler
		// is told of every release.
		button.actionUp();

		if (mEventHandler != null) {
			mEventHandler.bottomBarButtonPressed(button);
		} 
	}

	@Override
	public void setupLayout() {
		super.setupLayout();
		if (mEventHandler != null)
			mEventHandler.onSetupBottomBar(this);
	}
	
	@Override
	public int getLayoutId() {
		return mEventHandler != null ? mEventHandler.getBottomBarLayoutId() : R.layout.bottom_bar;
	}

	@Override
	public int[] getButtonsIds() {
		return mEventHandler != null ? mEventHandler.getBottomBarButtonsId() : null;
	}
	
	public void setEventHandler(BottomBarEventHandler eventHandler) {
		mEventHandler  = eventHandler;
		setupLayout();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Once the handler is cleared, any later setupLayout falls back to the default layout with
		// no buttons.
		mEventHandler = null;
	}

	public interface BottomBarEventHandler {
		public void bottomBarButtonPressed(Button button);

		public int[] getBottomBarButtonsId();

		public int getBottomBarLayoutId();
		
		public void onSetupBottomBar(BottomBar bottomBar);
	}
}
