package mobilepay.lib;

import android.content.DialogInterface;

/**
 * Hands the cancel of a builder's dialog to the builder's cancel listener, if one is set.
 */
final class CancelListener implements DialogInterface.OnCancelListener {

    private ActionDialogBuilder form;

    CancelListener(ActionDialogBuilder form) {
        this.form = form;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (form.onCancelListener != null) {
            form.onCancelListener.onCancel(dialog);
        }
    }
}
