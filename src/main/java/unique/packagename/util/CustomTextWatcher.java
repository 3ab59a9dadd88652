package unique.packagename.util;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Checks the text of an EditText after each change: valid text is drawn in the valid colour and
 * reported by onValidText, invalid text in red and reported by onInValidText.
 */
public abstract class CustomTextWatcher implements TextWatcher {

	protected final Activity mActivity;
	/**
	 * The message a subclass shows for invalid text.
	 */
	protected String invalidHintText;

	public CustomTextWatcher(Activity activity) {
		mActivity = activity;
	}

	public abstract boolean isTextValid(String text);

	public abstract void onValidText();

	public abstract void onInValidText();

	public abstract android.widget.EditText getEditText();

	protected int getValidTextColor() {
		return Color.BLACK;
	}

	protected int getInvalidTextColor() {
		return Color.RED;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (isTextValid(s.toString())) {
			getEditText().setTextColor(getValidTextColor());
			onValidText();
		} else {
			getEditText().setTextColor(getInvalidTextColor());
			onInValidText();
		}
	}
}
