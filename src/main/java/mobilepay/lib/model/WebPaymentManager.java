package mobilepay.lib.model;

/**
 * The action-driven web flow (type 4): runs the service's first action; later steps come as
 * performAction calls from the server's replies. The flow ends once the order has a status.
 */
public final class WebPaymentManager extends ModelCallback {

    @Override
    protected void work(Navigator order) {
        if (!service.getActions().isEmpty()) {
            runAction(service.getActions().get(0));
        }
        reportIfSettled();
    }

    public void cancel() {
        shutdown();
    }
}
