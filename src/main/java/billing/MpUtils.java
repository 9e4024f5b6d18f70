package billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobilepay.lib.DbHelper;
import mobilepay.lib.DeviceInfo;
import mobilepay.lib.FetchException;
import mobilepay.lib.LocalStrings;
import mobilepay.lib.PaymentStatusUpdater;
import mobilepay.lib.PrefsHelper;
import mobilepay.lib.PurchaseRecordWriter;
import mobilepay.lib.HistorySynchronizer;
import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.Navigator;
import mobilepay.lib.model.ServiceFetcher;
import mobilepay.lib.model.ServiceFetcherHolder;
import mobilepay.lib.model.ServiceXmlCache;
import mobilepay.lib.model.SmsSender;

/**
 * This class provides a set of utility methods.
 */
public final class MpUtils {

    /**
     * Constant indicating <i>Consumable</i> product type.
     */
    public static final int PRODUCT_TYPE_CONSUMABLE = 0;

    /**
     * Constant indicating <i>Non-consumable</i> product type.
     */
    public static final int PRODUCT_TYPE_NON_CONSUMABLE = 1;

    /**
     * Constant indicating <i>Subscription</i> product type.
     */
    public static final int PRODUCT_TYPE_SUBSCRIPTION = 2;

    /**
     * Status codes stored with each message and reported by PaymentResponse.getBillingStatus.
     */
    public static final int MESSAGE_STATUS_NOT_SENT = 0;
    public static final int MESSAGE_STATUS_PENDING = 1;
    public static final int MESSAGE_STATUS_BILLED = 2;
    public static final int MESSAGE_STATUS_FAILED = 3;

    private MpUtils() {
    }

    /**
     * Get a list of previous purchases.
     *
     * @param context  the context.
     * @param serviceId  the service id.
     * @param secretKey  the secret key.
     * @param count  the count passed to the history synchronization.
     *
     * @return the list.
     */
    public static List getPurchaseHistory(Context context, String serviceId, String secretKey, int count) {
        // History is synchronised only when both serviceId and secretKey are non-null. Only
        // PENDING or BILLED orders whose service id matches case-insensitively are returned, so a
        // null serviceId yields an empty list. Any failure while reading also yields an empty
        // list, and the helper is always closed.
        DbHelper helper = DbHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase db = helper.getDatabase();
        if (serviceId != null && secretKey != null) {
            HistorySynchronizer synchronizer = new HistorySynchronizer(context, serviceId, secretKey, DeviceInfo.getDeviceId(context), DeviceInfo.getSubscriberId(context), db);
            synchronizer.sync(count);
        }
        try {
            List orders = Navigator.findAll(db);
            ArrayList result = new ArrayList(orders.size());
            for (Iterator it = orders.iterator(); it.hasNext(); ) {
                Navigator order = (Navigator) it.next();
                if (order.getStatus() != MESSAGE_STATUS_NOT_SENT && order.getStatus() != MESSAGE_STATUS_FAILED
                        && order.getServiceId() != null && order.getServiceId().equalsIgnoreCase(serviceId))
                    result.add(new PaymentResponse(order));
            }
            return result;
        }
        catch (Exception e) {
            return Collections.emptyList();
        }
        finally {
            helper.close();
        }
    }

    /**
     * Stores the resource path and reloads the local strings.
     *
     * @param context  the resource context.
     * @param path  the full resource path.
     */
    public static void setResourcePath(Context context, String path) {
        // The local strings are reloaded only after the new path has been written.
        SharedPreferences.Editor e = context.getSharedPreferences("com.renberio.android.PREFS", Context.MODE_PRIVATE).edit();
        e.putString("resouce_path", path);
        PrefsHelper.apply(e);
        LocalStrings.reload(context);
    }

    /**
     * Get details about a payment.
     *
     * @param context  the context.
     * @param msgId  the message id.
     *
     * @return the payment response.
     */
    public static PaymentResponse getPaymentResponse(Context context, long msgId) {
        // Only NOT_SENT or PENDING messages are refreshed before the response is built. A failed
        // refresh is ignored and the response uses the message as loaded.
        DbHelper helper = DbHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase db = helper.getDatabase();
        Navigator msg = null;
        try {
            msg = Navigator.findById(db, msgId);
            if (msg == null)
                throw new IllegalArgumentException("Message with id=" + msgId + " not found");
            if (msg.getStatus() == MESSAGE_STATUS_NOT_SENT || msg.getStatus() == MESSAGE_STATUS_PENDING) {
                final PaymentStatusUpdater statusUpdater = new PaymentStatusUpdater(context, db);
                statusUpdater.update(msg);
            }
        }
        catch (Exception e) {
            if (msg == null)
                throw new IllegalArgumentException("Message with id=" + msgId + " not found");
        }
        finally {
            helper.close();
        }
        return new PaymentResponse(msg);
    }

    /**
     * Get the status of a non-consumable product local record.
     *
     * @param context  the context.
     * @param serviceId  the service id.
     * @param productName  the product name.
     *
     * @return the product status.
     */
    public static int getLocalNonConsumablePaymentStatus(Context context, String serviceId, String productName) {
        // A missing record, or any error during the lookup, is reported as NOT_SENT.
        productName = mobilepay.lib.ActionUtils.normalize(productName);
        DbHelper helper = DbHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase db = helper.getDatabase();
        int status = MESSAGE_STATUS_NOT_SENT;
        try {
            status = queryStatus(db, serviceId, productName);
        }
        catch (Exception e) {}
        finally {
            helper.close();
        }
        return status;
    }

    /**
     * Throws when no record exists, so callers can treat the lookup failure as NOT_SENT.
     */
    private static int queryStatus(SQLiteDatabase db, String serviceId, String productName) {
        final Navigator msg = Navigator.find(db, serviceId, productName);
        if (msg == null)
            throw new IllegalArgumentException("Message with product=" + productName + " not found");
        return msg.getStatus();
    }

    /**
     * Get the status of a non-consumable product.
     *
     * @param context  the context.
     * @param serviceId  the service id.
     * @param appSecret  the app secret.
     * @param productName  the product name.
     *
     * @return the product status.
     */
    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String appSecret, String productName) {
        // The remote check runs only when the local status is NOT_SENT or PENDING. If it fails,
        // the result is NOT_SENT, even when the local record said PENDING.
        productName = mobilepay.lib.ActionUtils.normalize(productName);
        int status = getLocalNonConsumablePaymentStatus(context, serviceId, productName);
        if (status == MESSAGE_STATUS_NOT_SENT || status == MESSAGE_STATUS_PENDING) {
            DbHelper helper = DbHelper.getInstance(context.getApplicationContext());
            SQLiteDatabase db = helper.getDatabase();
            try {
                PurchaseRecordWriter writer = new PurchaseRecordWriter(context, db);
                writer.record(serviceId, appSecret, productName);
                status = queryStatus(db, serviceId, productName);
            }
            catch (Exception e) {
                status = MESSAGE_STATUS_NOT_SENT;
            }
            finally {
                helper.close();
            }
        }
        return status;
    }

    /**
     * Enable payment broadcast.
     *
     * @param context  the context.
     * @param serviceId  the value stored as the broadcast permission.
     */
    public static void enablePaymentBroadcast(Context context, String serviceId) {
        // The service id is stored as the broadcast permission value.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.renberio.android.PREFS", Context.MODE_PRIVATE).edit();
        editor.putBoolean("broadcast_enabled", true);
        editor.putString("broadcast_permission", serviceId);
        PrefsHelper.apply(editor);
    }

    /**
     * Check whether payment broadcast is enabled.
     *
     * @param context  the context.
     *
     * @return whether payment broadcast is enabled.
     */
    public static boolean isPaymentBroadcastEnabled(Context context) {
        // Returns false until enablePaymentBroadcast has been called.
        SharedPreferences prefs = context.getSharedPreferences("com.renberio.android.PREFS", Context.MODE_PRIVATE);
        return prefs.getBoolean("broadcast_enabled", false);
    }

    /**
     * Check whether the mobile operator is supported.
     *
     * @param context  the context.
     * @param serviceId  the service id.
     *
     * @return whether the mobile operator is supported.
     */
    public static boolean isSupportedOperator(Context context, String serviceId, String appSecret) {
        // Default timeout is 12 seconds (12,000 ms).
        return isSupportedOperator(context, serviceId, appSecret, 12 * 1000L);
    }

    /**
     * Check whether the mobile operator is supported.
     *
     * @param context  the context.
     * @param serviceId  the service id.
     * @param timeout  the timeout, in milliseconds.
     *
     * @return whether the mobile operator is supported.
     */
    public static boolean isSupportedOperator(Context context, String serviceId, String appSecret, long timeout) {
        Analytics.init(context);
        Map params = new Hashtable();
        params.put("service id", serviceId);
        // The logged timeout is the requested value, before the minimum below is applied.
        params.put("timeout", String.valueOf(timeout));
        Analytics.logEvent("isSupportedOperatorStarted", params);

        SupportResult result = new SupportResult();
        // Timeouts shorter than one second are raised to it, so 200 becomes 1000.
        timeout = timeout < 1000 ? 1000 : timeout;
        ServiceFetcherHolder fetcher = new ServiceFetcher();
        fetcher.setListener(new SupportListener(result));
        fetcher.startFetching(context, serviceId, appSecret, "is_supported_operator");
        // The wait ends on the listener's notify or when the timeout runs out. If no answer
        // arrives in time, supported stays false. An interrupt also ends the wait early.
        synchronized (result) {
            try {
                result.wait(timeout);
            } catch (InterruptedException e) {}
        }
        Analytics.release(context);
        return result.supported;
    }

    /**
     * Starts fetching remote payment data.
     *
     * @param context  the context.
     * @param serviceId  the service id.
     */
    public static void fetchPaymentData(Context context, String serviceId, String appSecret) {
        // Returns at once; the fetched data reaches PaymentDataListener later.
        Analytics.init(context);
        Analytics.logEvent("fetchPaymentDataStart");
        ServiceFetcherHolder fetcher = new ServiceFetcher();
        fetcher.setListener(new PaymentDataListener(context));
        fetcher.startFetching(context, serviceId, appSecret, "fetch_payment_data");
    }

    /**
     * Get the fetched price data.
     * Reads the cached data and falls back to fetching it anew;
     * returns an empty list when no data is available.
     *
     * @param context  the context.
     * @param serviceId  the service id.
     *
     * @return the value of each item.
     */
    public static List getFetchedPriceData(Context context, String serviceId, String appSecret) {
        // The cache is tried first and a fresh fetch only on FetchException; other exceptions
        // propagate. The empty result is immutable, while a filled result is a mutable list.
        List prices = new ArrayList();
        GameContext serviceParams = null;
        try {
            ServiceXmlCache xmlCache = new ServiceXmlCache(context, serviceId, appSecret, DeviceInfo.getCarrierInfo(context));
            serviceParams = xmlCache.loadCachedXml();
        }
        catch (FetchException e) {
            try {
                SmsSender sender = new SmsSender(context, serviceId, appSecret);
                serviceParams = sender.fetch(DeviceInfo.getCarrierInfo(context));
            }
            catch (FetchException ex) {
                serviceParams = null;
            }
        }
        if (serviceParams != null) {
            int count = serviceParams.getPriceCount();
            if (count > 0) {
                for (int i = 0; i < count; i++)
                    prices.add(serviceParams.getPrice(i).getDescription());
            }
            else
                prices = Collections.emptyList();
        }
        else
            prices = Collections.emptyList();
        return prices;
    }

    /**
     * Shared between the waiting caller and SupportListener; the flag is volatile so the waiter
     * sees the listener's write.
     */
    static final class SupportResult {
        public volatile boolean supported = false;
    }
}
