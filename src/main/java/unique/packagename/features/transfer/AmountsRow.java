package unique.packagename.features.transfer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A row of the amounts list: the list's single choice checks the row, and the row shows it on its
 * radio button.
 */
public class AmountsRow extends LinearLayout implements Checkable {

	private RadioButton mRadio;
	private boolean mChecked;

	public AmountsRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRadio(RadioButton radio) {
		mRadio = radio;
		mRadio.setChecked(mChecked);
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		if (mRadio != null) {
			mRadio.setChecked(checked);
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
