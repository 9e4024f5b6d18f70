/*
 * Handles cancellation of the purchase dialog: it submits the current order, then logs an
 * analytics event with seconds since the order timestamp, whether opt-in is nonzero and the
 * service id; no event is logged without an order.
 */
package billing;

import android.content.DialogInterface;

import java.util.Hashtable;
import java.util.Map;

final class PurchaseCancelListener implements DialogInterface.OnCancelListener {
    private MpActivity activity;

    PurchaseCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        MpActivity.submitOrder(activity);
        if (MpActivity.getOrder(activity) != null) {
            final Map params = new Hashtable();
            // Integer division truncates, so an order stamped 90,500 ms ago reports "90".
            params.put("time", String.valueOf((System.currentTimeMillis() - MpActivity.getOrder(activity).getTimestamp()) / 1000l));
            params.put("Double opt-in", Boolean.toString(MpActivity.getOrder(activity).getOptIn() != 0));
            params.put("service id", MpActivity.getServiceId(activity));
            Analytics.logEvent("Purchase canceled", params);
        }
    }
}
