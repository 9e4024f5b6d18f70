package mobilepay.lib;

import android.view.View;

/**
 * Submits the form when its positive button is clicked.
 */
final class SubmitClickListener implements View.OnClickListener {

    private PaymentForm form;

    SubmitClickListener(PaymentForm form) {
        this.form = form;
    }

    @Override
    public final void onClick(View v) {
        PaymentForm.submitIfValid(form);
    }
}
