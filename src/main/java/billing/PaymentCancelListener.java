package billing;

import android.content.DialogInterface;

/**
 * The listener which will listen for cancel event of the dialogs.
 */
final class PaymentCancelListener implements DialogInterface.OnCancelListener {

    private MpActivity activity;

    PaymentCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    /**
     * The activity finishes as cancelled before the event is logged.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finishCancelled();
        Analytics.logEvent("Payment canceled", MpActivity.getServiceParamsOf(activity));
    }
}
