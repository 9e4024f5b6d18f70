package billing;

import mobilepay.lib.model.Navigator;

/**
 * Hands an order's status from the service to its listener, on the main thread.
 */
final class OrderStatusRunnable implements Runnable {
    private MpService service;
    private Navigator order;

    OrderStatusRunnable(MpService service, Navigator order) {
        this.service = service;
        this.order = order;
    }

    @Override
    public final void run() {
        if (service.listener != null) {
            service.listener.onOrderStatus(order);
        }
    }
}
