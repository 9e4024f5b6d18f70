package mobilepay.lib.model;

import billing.MpUtils;
import mobilepay.lib.ActionUtils;
import mobilepay.lib.PaymentStatusUpdater;

/**
 * Pays by premium SMS: sends the price's keyword and the order's tag to its short code, then asks
 * the server for the status a bounded number of times.
 */
public final class PaymentManager extends ModelCallback {
    static final int STATUS_TRIES = 3;
    static final long STATUS_INTERVAL_MS = 1000;

    @Override
    protected void work(Navigator order) {
        saveOrder();
        ActionUtils.sendSms(order.getShortCode(), order.getKeyword() + " " + order.getTag(), null);
        order.setStatus(MpUtils.MESSAGE_STATUS_PENDING);
        saveOrder();
        PaymentStatusUpdater updater = new PaymentStatusUpdater(context, dbHelper.getDatabase());
        try {
            for (int i = 0; i < STATUS_TRIES && !stopped && order.getStatus() == MpUtils.MESSAGE_STATUS_PENDING; i++) {
                Thread.sleep(STATUS_INTERVAL_MS);
                updater.update(order);
            }
        } catch (InterruptedException e) {
            // shut down: the status stays as it is
        } finally {
            dbHelper.close();
        }
        reportStatus();
    }
}
