/*
 * Routes events from the payment library's UI back into the hosting activity and its service.
 * Actions are split by type: an HTTP action shows dialog 0 and passes the current order and
 * request id on for processing, and any other action closes dialog 1 and goes to the service's
 * action handler. In-app URLs are matched case-insensitively against a fixed set of command URLs
 * that open, rebuild or restart dialogs or report the order status, while plain web links go to an
 * external viewer. It also builds a card-encryption object from the service's client token when
 * one exists.
 */
package billing;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.braintreegateway.encryption.Braintree;

import mobilepay.lib.EventListener;
import mobilepay.lib.model.GameAction;
import mobilepay.lib.model.HttpAction;

final class ActivityEventHandler implements EventListener {

    private MpActivity activity;

    ActivityEventHandler(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActionEvent(GameAction action) {
        if (action instanceof HttpAction) {
            // Dialog 0 is shown before the HTTP action is handed off, so it is already visible
            // while the order result is being handled.
            activity.showDialog(0);
            MpActivity.getMpService(activity).onOrderResult((HttpAction) action, MpActivity.getOrder(activity), MpActivity.getRequestId(activity));
        }
        else {
            // Dialog 1 is removed rather than dismissed, so a later showDialog(1) builds it again
            // instead of reusing the cached instance.
            activity.removeDialog(1);
            MpActivity.getMpService(activity).handleAction(action);
        }
    }

    @Override
    public final void onUrl(String url) {
        if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
            final Dialog dialog = MpActivity.createDefaultDialog(activity);
            dialog.setOnKeyListener(MpActivity.getKeyListener());
            dialog.show();
        }
        else
            if (url.equalsIgnoreCase("fortumo:dialog/help"))
                activity.showDialog(4);
            else
                if (url.equalsIgnoreCase("fortumo:dialog/action")) {
                    // Removing before showing forces dialog 1 to be recreated with current content
                    // rather than redisplayed as it was.
                    activity.removeDialog(1);
                    activity.showDialog(1);
                }
                else
                    if (url.equalsIgnoreCase("fortumo:dialog/restart")) {
                        activity.removeDialog(1);
                        MpActivity.updateOrderAndReport(activity);
                    }
                    else
                        if (url.equalsIgnoreCase("fortumo:finish"))
                            activity.onOrderStatus(MpActivity.getOrder(activity));
                        else
                            if (url.equalsIgnoreCase("fortumo:dialog/state"))
                                activity.showDialog(16);
                            else
                                if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    } catch (Exception e) {}
                                }
    }

    @Override
    public final Braintree getBraintree() {
        // Returns null when there is no service, no client token, or the constructor throws.
        if (MpActivity.getService(activity) != null
                && MpActivity.getService(activity).getClientToken() != null) {
            try {
                return new Braintree(MpActivity.getService(activity).getClientToken());
            } catch (Exception e) {}
        }
        return null;
    }
}
