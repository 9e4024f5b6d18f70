package billing;

import mobilepay.lib.model.HttpAction;
import mobilepay.lib.model.Navigator;

/**
 * Runs an HTTP action of the flow, then hands its result to the service's listener on the main
 * thread.
 */
final class OrderResultThread extends Thread {
    private MpService service;
    private Navigator order;
    private HttpAction action;
    private int requestId;

    OrderResultThread(MpService service, Navigator order, HttpAction action, int requestId) {
        this.service = service;
        this.order = order;
        this.action = action;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        action.execute(service.serviceParams, order, service.extras, service);
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.listener != null) {
                    service.listener.onOrderResult(action, order, requestId);
                }
            }
        });
    }
}
