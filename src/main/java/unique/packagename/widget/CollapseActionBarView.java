package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The large header of a collapsing app bar: title over a subtitle or status, no back button or
 * avatar (the picture is the app bar's own).
 */
public class CollapseActionBarView extends ActionBarView {

	public CollapseActionBarView(Context context) {
		super(context);
		init();
	}

	public CollapseActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		hideBackBtn();
		mAvatar.setVisibility(GONE);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		mSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	}

	public TextView getTittleView() {
		return mTitle;
	}

	public TextView getSubTittleView() {
		return mSubtitle;
	}

	public void bindTitle(String title) {
		bindTittle(title);
	}

	public void bindStatus(String status) {
		bindSubtitle(status);
	}
}
