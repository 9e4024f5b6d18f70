package mobilepay.lib.model;

import android.content.Context;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import mobilepay.lib.CarrierInfo;
import mobilepay.lib.DeviceInfo;
import mobilepay.lib.FetchException;

/**
 * Fetches a service's data for the device's carrier from the server, on the calling thread, and
 * caches it.
 */
public final class SmsSender {
    private final Context context;
    private final String serviceId;
    private final String appSecret;

    public SmsSender(Context context, String serviceId, String appSecret) {
        this.context = context;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
    }

    /**
     * Airplane mode or no network throws code -72; an unreachable server -73; the server's own
     * refusals come with its code.
     */
    public GameContext fetch(CarrierInfo carrier) throws FetchException {
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0
                || !DeviceInfo.isWidgetSupported(context)) {
            throw new FetchException(FetchException.AIRPLANE_MODE, "Airplane mode", "No network");
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("sid", serviceId);
        params.put("secret", appSecret);
        params.put("mcc", carrier.getMcc());
        params.put("mnc", carrier.getMnc());
        params.put("device", DeviceInfo.getDeviceId(context));
        String xml = HttpAction.post("/service", params);
        GameContext service = GameContext.parse(serviceId, appSecret, xml);
        new ServiceXmlCache(context, serviceId, appSecret, carrier).store(xml, service.getVersion());
        return service;
    }
}
