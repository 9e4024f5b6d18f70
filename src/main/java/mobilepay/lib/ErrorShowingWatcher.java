/*
 * Reacts only once an edit is complete; the other two callbacks do nothing.
 */
package mobilepay.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * Hides a field's error view once the user types.
 */
final class ErrorShowingWatcher implements TextWatcher {

    private TextView errorView;

    ErrorShowingWatcher(TextView errorView) {
        this.errorView = errorView;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Hides on every edit, including one that empties the field. Nothing here makes the view
        // visible again.
        errorView.setVisibility(View.GONE);
    }
}
