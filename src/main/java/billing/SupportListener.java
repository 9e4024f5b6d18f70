/*
 * Wakes a thread waiting on the shared SupportResult. Success sets supported to true before
 * notifyAll; failure only notifies, leaving supported as it was. Both callbacks hold the result's
 * monitor, as notifyAll requires.
 */
package billing;

import java.io.IOException;

import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.ServiceFetcher;

/**
 * Tells MpUtils.isSupportedOperator whether the service could be fetched.
 */
final class SupportListener implements ServiceFetcher.Listener {
    private MpUtils.SupportResult result;

    SupportListener(MpUtils.SupportResult result) {
        this.result = result;
    }

    @Override
    public final void onServiceFetched(GameContext service) {
        synchronized (result) {
            result.supported = true;
            result.notifyAll();
        }
    }

    @Override
    public final void onFetchFailed(IOException e) {
        synchronized (result) {
            result.notifyAll();
        }
    }
}
