package mobilepay.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import mobilepay.lib.model.HttpAction;
import mobilepay.lib.model.Navigator;

/**
 * Stores the device's past payments of a service, as the server lists them.
 */
public final class HistorySynchronizer {
    private final String serviceId;
    private final String appSecret;
    private final String deviceId;
    private final String subscriberId;
    private final SQLiteDatabase db;

    public HistorySynchronizer(Context context, String serviceId, String appSecret, String deviceId, String subscriberId,
            SQLiteDatabase db) {
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.deviceId = deviceId;
        this.subscriberId = subscriberId;
        this.db = db;
    }

    /**
     * Asks for the newest count payments; without an answer the database stays as it is.
     */
    public void sync(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sid", serviceId);
        params.put("secret", appSecret);
        params.put("device", deviceId);
        params.put("subscriber", subscriberId);
        params.put("count", String.valueOf(count));
        try {
            XmlPullParser answer = HttpAction.parse(HttpAction.post("/history", params));
            while (answer.nextTag() == XmlPullParser.START_TAG) {
                Navigator.store(db, serviceId, deviceId, answer);
                ActionUtils.skipElement(answer);
            }
        } catch (Exception e) {
            // no answer: nothing to store
        }
    }
}
