package billing;

import mobilepay.lib.FetchException;

/**
 * Hands an error during a flow from the service to its listener, on the main thread.
 */
final class FetchErrorRunnable implements Runnable {
    private MpService service;
    private FetchException error;

    FetchErrorRunnable(MpService service, FetchException error) {
        this.service = service;
        this.error = error;
    }

    @Override
    public final void run() {
        if (service.listener != null) {
            service.listener.onFetchError(error);
        }
    }
}
