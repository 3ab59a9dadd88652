/*
 * Abstract LinearLayout that inflates a subclass-chosen layout into itself and wires touch and
 * long-click listeners to the buttons listed by getButtonsIds. Touch events are routed to the
 * onButtonDown, onButtonUp and onButtonCancel hooks, which call the matching Button action
 * methods. Both constructors call setupLayout, which calls the abstract getters before subclass
 * constructors run, so subclass fields still hold their defaults at that point.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class ButtonGroupView extends LinearLayout {

	private SparseArray<Button> mButtons = new SparseArray<Button>();
	
	
	
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Button button = (Button) v;
			// ACTION_MOVE is deliberately ignored. Returning false lets the button's own handling,
			// such as pressed state and clicks, still run.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:				
				onButtonUp(button);
				break;
			case MotionEvent.ACTION_DOWN:
				onButtonDown(button);
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:			
				onButtonCancel(button);
				break;
			
			case MotionEvent.ACTION_MOVE:
				break;
			}
			return false;
		}
	};
	
	private OnLongClickListener mOnLongClickListener = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {			
			return onButtonLongClick((Button) v);
		}
	};
	
	public ButtonGroupView(Context context) {
		super(context);
		setupLayout();
	}
	
	public ButtonGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupLayout();
	}
	
	public void setupLayout() {
		int lid = getLayoutId();
		// A layout id of 0 skips inflation and leaves the current children and listeners
		// unchanged.
		if (lid != 0) {
			removeAllViewsInLayout();
			LayoutInflater.from(getContext()).inflate(lid, this);
			initButtons();
		}
	}
	
	public abstract int getLayoutId();
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterFromButtonsEvents();
	}
	
	private void registerForButtonsEvents(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			Button button = getButton(ids[i]);
			button.setOnTouchListener(mOnTouchListener);
			button.setOnLongClickListener(mOnLongClickListener);
		}
	}
	
	private void unregisterFromButtonsEvents() {
		for (int i = 0; i < mButtons.size(); i++) {
			Button button = mButtons.valueAt(i);
			button.setOnTouchListener(null);
			button.setOnLongClickListener(null);
		}
	}
	
	public abstract int[] getButtonsIds();
	
	public void cancelAllButtons(boolean cancel) {
		int[] ids = getButtonsIds();
		// Looks each id up directly instead of through the cache, and only buttons named by
		// getButtonsIds are affected.
		for (int i = 0; i < ids.length; i++) {
			Button button = (Button) findViewById(ids[i]);
			button.actionCancel(cancel);
		}
	}
	
	public void initButtons() {
		// Old buttons are detached from the listeners before the cache is cleared. Without this,
		// views left over from an earlier inflation could keep calling into this group.
		unregisterFromButtonsEvents();
		mButtons.clear();
		int[] ids = getButtonsIds();
		if (ids != null) {
			registerForButtonsEvents(ids);
			
		}
		
	}
	
	protected void onButtonDown(Button button) {
		button.actionDown();
	}
	
	public void onButtonUp(Button button) {
		// A press cancelled by ACTION_CANCEL or ACTION_OUTSIDE skips actionUp. The flag is reset
		// only by the next actionDown.
		if (!button.isCanceled()) {
			button.actionUp();
		}
	}
	
	protected void onButtonCancel(Button button) {
		button.actionCancel(true);
	}
	
	public boolean onButtonLongClick(Button button) {
		return button.actionLongClick();
	}
	
	/**
	 * Caches each id lookup. The cache is cleared whenever the buttons are initialised again.
	 */
	protected Button getButton(int id) {
		Button button = mButtons.get(id);
		if (button == null) {
			button = (Button) findViewById(id);
			mButtons.put(id, button);
		}
		return button;
	}
	
}
