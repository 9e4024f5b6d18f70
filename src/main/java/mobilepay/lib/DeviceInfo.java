package mobilepay.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * What the library reads of the device and its network.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static CarrierInfo getCarrierInfo(Context context) {
        String operator = telephony(context).getNetworkOperator();
        if (operator == null || operator.length() < 4) {
            return new CarrierInfo("", "");
        }
        return new CarrierInfo(operator.substring(0, 3), operator.substring(3));
    }

    /**
     * An id of this installation, made once and kept in the preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.renberio.android.PREFS", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    /**
     * Null when the app may not read it.
     */
    public static String getSubscriberId(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The device's phone number, or null when unknown or not readable.
     */
    public static String getMsisdn(Context context) {
        try {
            return telephony(context).getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The widget needs a network connection.
     */
    public static boolean isWidgetSupported(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The widget's web views need Android 3.0 (API 11) or later.
     */
    public static boolean isWidgetDisabled() {
        return Build.VERSION.SDK_INT < 11;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
