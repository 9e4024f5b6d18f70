package mobilepay.lib.model;

import android.content.Context;

/**
 * Fetches a service in the background and tells its listener.
 */
public interface ServiceFetcherHolder {
    void setListener(ServiceFetcher.Listener listener);

    void startFetching(Context context, String serviceId, String appSecret, String reason);
}
