/*
 * Holds a queue of cancel reports, each a JSON object with "sid" and "product", stored as one JSON
 * array string under "reports" in private preferences. add and send each reload the stored array
 * before changing it, so separate instances see each other's writes. send posts every report to
 * "/report", keeps those whose post threw, and writes the remainder back. Every method is
 * synchronized on the instance.
 */
package mobilepay.lib.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import mobilepay.lib.DeviceInfo;

/**
 * Reports waiting to be sent to the server (cancelled payments), kept in the preferences.
 */
public final class StatusQueue {
    private final Context context;
    /**
     * This is only the in-memory copy. It stays empty until load, add or send reads the
     * preferences, so size before load reports 0.
     */
    private JSONArray reports = new JSONArray();

    public StatusQueue(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.renberio.android.STATUS_QUEUE", Context.MODE_PRIVATE);
    }

    public synchronized void load() {
        try {
            // The "[]" default makes a missing entry an empty queue.
            reports = new JSONArray(prefs().getString("reports", "[]"));
        } catch (JSONException e) {
            // Unreadable stored text also becomes an empty queue. The next add or send then
            // overwrites it.
            reports = new JSONArray();
        }
    }

    public synchronized int size() {
        return reports.length();
    }

    synchronized void add(String serviceId, String productName) {
        load();
        try {
            reports.put(new JSONObject().put("sid", serviceId).put("product", productName));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // commit writes synchronously, so the report is stored before add returns.
        prefs().edit().putString("reports", reports.toString()).commit();
    }

    /**
     * Sends the queued reports; those the server did not take stay queued.
     */
    public synchronized void send() {
        load();
        JSONArray left = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.optJSONObject(i);
            Map<String, String> params = new HashMap<String, String>();
            params.put("sid", report.optString("sid", null));
            params.put("product", report.optString("product", null));
            params.put("device", DeviceInfo.getDeviceId(context));
            params.put("event", "cancel");
            try {
                HttpAction.post("/report", params);
            } catch (Exception e) {
                left.put(report);
            }
        }
        reports = left;
        // This write also drops reports that were sent, since only the failed ones are in the
        // array.
        prefs().edit().putString("reports", reports.toString()).commit();
    }
}
