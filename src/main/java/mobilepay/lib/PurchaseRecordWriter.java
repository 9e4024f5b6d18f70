package mobilepay.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import mobilepay.lib.model.HttpAction;
import mobilepay.lib.model.Navigator;

/**
 * Asks the server whether this device paid for a non-consumable product, and stores the payment
 * it knows of.
 */
public final class PurchaseRecordWriter {
    private final Context context;
    private final SQLiteDatabase db;

    public PurchaseRecordWriter(Context context, SQLiteDatabase db) {
        this.context = context;
        this.db = db;
    }

    /**
     * Stores nothing when the server knows no payment or gives no answer.
     */
    public void record(String serviceId, String appSecret, String productName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sid", serviceId);
        params.put("secret", appSecret);
        params.put("product", productName);
        params.put("device", DeviceInfo.getDeviceId(context));
        try {
            XmlPullParser answer = HttpAction.parse(HttpAction.post("/purchase", params));
            if (answer.getAttributeValue(null, "tag") != null) {
                Navigator.store(db, serviceId, DeviceInfo.getDeviceId(context), answer);
            }
        } catch (Exception e) {
            // no answer: nothing to store
        }
    }
}
