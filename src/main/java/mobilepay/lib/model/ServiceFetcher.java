/*
 * Runs a service fetch on a new thread and hands its outcome to a listener on the main thread.
 * startFetching stores either the fetched GameContext or the IOException under this object's lock,
 * then posts deliver to the main looper. deliver passes the stored outcome to the current listener
 * and clears it. When no listener is set, deliver leaves the outcome stored, and setListener posts
 * deliver again, so an outcome that arrives while no listener is set still reaches the next one.
 */
package mobilepay.lib.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import mobilepay.lib.DeviceInfo;

/**
 * Fetches on a worker thread and answers on the main looper. An answer that comes while no
 * listener is set (the activity is being recreated) waits for the next listener.
 */
public final class ServiceFetcher implements ServiceFetcherHolder {

    public interface Listener {
        void onServiceFetched(GameContext service);

        void onFetchFailed(IOException e);
    }

    /**
     * Bound to the main looper, so every deliver runs on the main thread, whichever thread posted
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private GameContext fetched;
    private IOException failure;

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
        if (listener != null && (fetched != null || failure != null)) {
            handler.post(this::deliver);
        }
    }

    @Override
    public void startFetching(final Context context, final String serviceId, final String appSecret, String reason) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameContext service = null;
                IOException error = null;
                try {
                    service = new SmsSender(context, serviceId, appSecret).fetch(DeviceInfo.getCarrierInfo(context));
                } catch (IOException e) {
                    error = e;
                }
                // Both fields are written together, so a second fetch that finishes before
                // delivery replaces any outcome still waiting.
                synchronized (ServiceFetcher.this) {
                    fetched = service;
                    failure = error;
                }
                handler.post(ServiceFetcher.this::deliver);
            }
        }).start();
    }

    private void deliver() {
        Listener target;
        GameContext service;
        IOException error;
        synchronized (this) {
            target = listener;
            service = fetched;
            error = failure;
            // Returning before the fields are cleared keeps the outcome for the next setListener.
            if (target == null) {
                return;
            }
            // Clearing under the lock means a second posted deliver, one from setListener and one
            // from the worker, finds nothing and calls no one.
            fetched = null;
            failure = null;
        }
        // The callback runs after the lock is released, so a slow listener does not hold up the
        // worker's store.
        if (service != null) {
            target.onServiceFetched(service);
        } else if (error != null) {
            target.onFetchFailed(error);
        }
    }
}
