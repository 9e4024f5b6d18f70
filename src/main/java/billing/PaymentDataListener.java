/*
 * Receives the outcome of a service fetch started by MpUtils.fetchPaymentData. Each outcome logs
 * one analytics event, for success or for failure, then ends the analytics session with release,
 * which also clears the session properties.
 */
package billing;

import android.content.Context;

import java.io.IOException;

import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.ServiceFetcher;

/**
 * Ends MpUtils.fetchPaymentData: the fetched data is cached by then, and the outcome is logged.
 */
final class PaymentDataListener implements ServiceFetcher.Listener {
    private Context context;

    PaymentDataListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onServiceFetched(GameContext service) {
        Analytics.logEvent("fetchPaymentDataSuccess");
        Analytics.release(context);
    }

    @Override
    public final void onFetchFailed(IOException e) {
        Analytics.logEvent("fetchPaymentDataFailed");
        Analytics.release(context);
    }
}
