package mobilepay.lib.model;

/**
 * Direct carrier billing (type 1): runs the service's actions in order. A form action hands its
 * builder to the listener, which holds this thread until the user's input is applied.
 */
public final class DirectPaymentManager extends ModelCallback {

    @Override
    protected void work(Navigator order) {
        for (GameAction action : service.getActions()) {
            if (stopped) {
                break;
            }
            runAction(action);
        }
        reportStatus();
    }

    /**
     * Ends the flow: wakes the thread waiting for the form, which then stops.
     */
    public void cancel() {
        shutdown();
    }
}
