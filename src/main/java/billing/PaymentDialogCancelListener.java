/*
 * Handles cancellation of a dialog: ends the activity as cancelled, then logs a cancel event with
 * the activity's service parameters.
 */
package billing;

import android.content.DialogInterface;

/**
 * The listener which will listen for cancel the dialogs.
 */
final class PaymentDialogCancelListener implements DialogInterface.OnCancelListener {

    private MpActivity activity;

    PaymentDialogCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finishCancelled();
        Analytics.logEvent("Payment canceled", MpActivity.getServiceParamsOf(activity));
    }

}
