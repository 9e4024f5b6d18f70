package mobilepay.lib.model;

/**
 * The action-driven web flow (type 4): runs the service's first action; later steps come as
 * performAction calls from the server's replies.
 */
public final class WebPaymentManager extends ModelCallback {

    @Override
    protected void work(Navigator order) {
        if (!service.getActions().isEmpty()) {
            runAction(service.getActions().get(0));
        }
    }

    public void cancel() {
        shutdown();
    }
}
