/*
 * Adapts TextWatcher so that a subclass implements only validateText, which afterTextChanged calls
 * with the watched edit; the other two callbacks are final no-ops.
 */
package ua.quarara.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Calls validateText() after each change of the edit's text, except while an IBSEditText has its
 * change events locked (text set by code).
 */
public abstract class TextValidator implements TextWatcher {

	private final EditText edit;

	public TextValidator(EditText edit) {
		this.edit = edit;
	}

	public abstract void validateText(EditText edit, Editable s);

	@Override
	public final void afterTextChanged(Editable s) {
		// A plain EditText is always validated; an IBSEditText is validated only while
		// isOnChangeEventsLocked() is false.
		if (!(edit instanceof IBSEditText && ((IBSEditText) edit).isOnChangeEventsLocked()))
			validateText(edit, s);
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
