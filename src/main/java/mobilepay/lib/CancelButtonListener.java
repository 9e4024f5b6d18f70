package mobilepay.lib;

import android.app.Dialog;
import android.view.View;

/**
 * Cancels the dialog, as the back key would.
 */
final class CancelButtonListener implements View.OnClickListener {

    private Dialog dialog;

    CancelButtonListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.cancel();
    }
}
