/*
 * Keeps the last fetched service text and its version in a private preferences file, keyed by
 * service id and carrier. store writes both entries. loadCachedXml parses the text back into a
 * GameContext. readCachedVersion reads only the version, without building an instance.
 */
package mobilepay.lib.model;

import android.content.Context;
import android.content.SharedPreferences;

import mobilepay.lib.CarrierInfo;
import mobilepay.lib.FetchException;
import mobilepay.lib.PrefsHelper;

/**
 * The last service data fetched for a service and carrier, kept in the preferences.
 */
public final class ServiceXmlCache {
    private final Context context;
    private final String serviceId;
    private final String appSecret;
    private final String key;

    public ServiceXmlCache(Context context, String serviceId, String appSecret, CarrierInfo carrier) {
        this.context = context;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        // The key is computed once here. An instance stays tied to the carrier it was built with.
        this.key = key(serviceId, carrier);
    }

    /**
     * For example, service "sms" on MCC 244, MNC 12 gives "sms_244_12", and its version is stored
     * under "sms_244_12_version".
     */
    private static String key(String serviceId, CarrierInfo carrier) {
        return serviceId + "_" + carrier.getMcc() + "_" + carrier.getMnc();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.renberio.android.SERVICE_CACHE", Context.MODE_PRIVATE);
    }

    /**
     * SmsSender calls this only after GameContext.parse has accepted the text, so the cache holds
     * text that parsed at least once.
     */
    void store(String xml, String version) {
        PrefsHelper.apply(prefs(context).edit().putString(key, xml).putString(key + "_version", version));
    }

    /**
     * Throws code -74 when nothing is cached.
     */
    public GameContext loadCachedXml() throws FetchException {
        // The null default tells an absent entry apart from a stored one. An absent entry becomes
        // the not-cached FetchException.
        String xml = prefs(context).getString(key, null);
        if (xml == null) {
            throw new FetchException(FetchException.NOT_CACHED, "No data", "Nothing cached for " + key);
        }
        // The stored text is parsed again on each load. No parsed instance is kept.
        return GameContext.parse(serviceId, appSecret, xml);
    }

    /**
     * The cached data's version, or null.
     */
    public static String readCachedVersion(Context context, String serviceId, CarrierInfo carrier) {
        return prefs(context).getString(key(serviceId, carrier) + "_version", null);
    }
}
