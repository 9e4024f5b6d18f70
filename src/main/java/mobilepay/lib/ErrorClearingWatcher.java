/*
 * Toggles a label over a text field by watching its edits. Only afterTextChanged acts, using the
 * length of the finished text.
 */
package mobilepay.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the label laid over a field only while the field is empty.
 */
final class ErrorClearingWatcher implements TextWatcher {

    private TextView label;

    ErrorClearingWatcher(TextView label) {
        this.label = label;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Runs after every edit, so deleting the last character brings the label back, and typing
        // the first one hides it again.
        label.setVisibility(s.length() == 0 ? View.VISIBLE : View.GONE);
    }
}
