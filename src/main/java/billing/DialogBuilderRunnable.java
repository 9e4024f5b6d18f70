package billing;

import mobilepay.lib.ActionDialogBuilder;

/**
 * Hands a form from the service to its listener, on the main thread.
 */
final class DialogBuilderRunnable implements Runnable {
    private MpService service;
    private ActionDialogBuilder builder;

    DialogBuilderRunnable(MpService service, ActionDialogBuilder builder) {
        this.service = service;
        this.builder = builder;
    }

    @Override
    public final void run() {
        if (service.listener != null) {
            service.listener.onDialogBuilderReady(builder);
        }
    }
}
