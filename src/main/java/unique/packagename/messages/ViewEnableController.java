/*
 * Enables a view, such as a send button, only while every watched text field holds something other
 * than whitespace. One shared watcher re-checks all the fields on every text change, and adding or
 * removing a field re-checks as well. With no fields watched, the view is enabled.
 */
package unique.packagename.messages;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ViewEnableController {

    /**
     * Copy-on-write, so the check loop can run while fields are added or removed during iteration.
     */
    private final Set<EditText> mObservedEditTextViews;
    private final TextWatcher mTextWatcher;
    private View mControlledView;

    public ViewEnableController(View controlledView) {
        mObservedEditTextViews = new CopyOnWriteArraySet<EditText>();
        mTextWatcher = new InputTextWatcher();
        mControlledView = controlledView;
    }

    /**
     * The state is re-checked right away, so adding an empty field disables the view at once.
     */
    public void addMonitoredView(EditText view) {
        view.addTextChangedListener(mTextWatcher);
        mObservedEditTextViews.add(view);
        updateState();
    }

    /**
     * Views that were never added are ignored, so the watcher is not detached and the state is
     * left as it is.
     */
    public void removeMonitoredView(EditText view) {
        if (mObservedEditTextViews.contains(view)) {
            view.removeTextChangedListener(mTextWatcher);
            mObservedEditTextViews.remove(view);
            updateState();
        }
    }

    private void updateState() {
        if (checkEditTextViews()) {
            mControlledView.setEnabled(true);
        } else {
            mControlledView.setEnabled(false);
        }
    }

    /**
     * Returns false at the first field whose trimmed text is empty, so a field holding only spaces
     * counts as empty; an empty set passes.
     */
    private boolean checkEditTextViews() {
        for (EditText editText : mObservedEditTextViews) {
            if (editText.getText().toString().trim().equals("")) {
                return false;
            }
        }
        return true;
    }

    private class InputTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The state is re-evaluated on every edit, from the first character typed to the last
            // one deleted.
            updateState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }
}
