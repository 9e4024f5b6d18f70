/*
 * Writes analytics events to the Android log, each followed by the session's property map. init
 * and release bracket a session, and release empties the properties so the next session starts
 * without them. Every method but the one-argument logEvent is synchronized on the class, guarding
 * the shared map.
 */
package billing;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * A plain stand-in for an analytics service: each event goes to the log with the session's
 * current properties.
 */
final class Analytics {
    private static final String TAG = "MpAnalytics";
    private static final Map<String, Object> properties = new HashMap<String, Object>();

    private Analytics() {
    }

    static synchronized void init(Context context) {
        Log.i(TAG, "session started");
    }

    static synchronized void release(Context context) {
        Log.i(TAG, "session ended " + properties);
        properties.clear();
    }

    static void logEvent(String name) {
        logEvent(name, null);
    }

    static synchronized void logEvent(String name, Map params) {
        // A null params map is printed as {}.
        Log.i(TAG, name + " " + (params != null ? params : "{}") + " " + properties);
    }

    static synchronized void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
