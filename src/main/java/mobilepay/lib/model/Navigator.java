/*
 * Holds one payment order and maps it to a row of the messages table. query turns cursor rows into
 * instances, and save inserts while id is -1, then keeps the row id and updates by _id. New orders
 * come from OrderBuilder, which copies a Price and the service and makes a random UUID tag, or
 * from store, which merges a server payment element into the row with the same tag. Status access
 * and save lock the instance. putParams hands the order to HttpAction's request, and
 * sendPaymentBroadcast hands it to the app.
 */
package mobilepay.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import billing.MpActivity;
import billing.MpUtils;
import mobilepay.lib.PaymentCode;

/**
 * One payment message (an order), stored in the messages table. The tag, sent with the payment,
 * lets the server match it to this message.
 */
public final class Navigator {
    /** Broadcast with each payment status handed to the app, when MpUtils.enablePaymentBroadcast was called. */
    public static final String ACTION_PAYMENT_STATUS = "com.renberio.android.action.PAYMENT_STATUS_CHANGED";

    /**
     * -1 means the order is not stored yet. SQLiteDatabase.insert also returns -1 when it fails,
     * so after a failed insert the next save inserts again.
     */
    private long id = -1;
    /**
     * New orders start as not sent; ModelCallback.reportIfSettled treats any other status as
     * settled.
     */
    private int status = MpUtils.MESSAGE_STATUS_NOT_SENT;
    private String productName;
    private int productType;
    private String paymentCode;
    private String userId;
    private String serviceId;
    private String creditName;
    private String creditAmount;
    private String priceCurrency;
    private String priceAmount;
    private String priceId;
    private long timestamp;
    /**
     * 1 when the service has a confirmation message or note at build time, else 0.
     */
    private int optIn;
    /**
     * A random UUID sent with the payment; store finds the row again by this value.
     */
    private String tag;
    private String shortCode;
    private String keyword;

    private Navigator() {
    }

    public long getId() {
        return id;
    }

    public synchronized int getStatus() {
        return status;
    }

    /**
     * Synchronized with getStatus, so a status written on a worker thread is seen by threads that
     * read it later.
     */
    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public String getProductName() {
        return productName;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public String getUserId() {
        return userId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getCreditName() {
        return creditName;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public String getPriceAmount() {
        return priceAmount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getOptIn() {
        return optIn;
    }

    public String getTag() {
        return tag;
    }

    public String getShortCode() {
        return shortCode;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Adds what names this order to the billing server: its tag, product, device and price.
     */
    public void putParams(Map<String, String> params) {
        // Overwrites these keys in the caller's map. Null fields are put as null, and
        // HttpAction.post then leaves them out of the body.
        params.put("tag", tag);
        params.put("product", productName);
        params.put("device", userId);
        params.put("amount", priceAmount);
        params.put("currency", priceCurrency);
    }

    /**
     * Sets the status the payment code names.
     */
    public void handlePaymentCode(PaymentCode code) {
        // Changes only the status; the payment code is set separately through setPaymentCode.
        setStatus(code.status);
    }

    /**
     * Inserts a new message, or updates a stored one.
     */
    public synchronized void save(SQLiteDatabase db) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        v.put("product_name", productName);
        v.put("product_type", productType);
        v.put("payment_code", paymentCode);
        v.put("user_id", userId);
        v.put("service_id", serviceId);
        v.put("credit_name", creditName);
        v.put("credit_amount", creditAmount);
        v.put("price_currency", priceCurrency);
        v.put("price_amount", priceAmount);
        v.put("price_id", priceId);
        v.put("timestamp", timestamp);
        v.put("opt_in", optIn);
        v.put("tag", tag);
        v.put("short_code", shortCode);
        v.put("keyword", keyword);
        // The first save inserts the row and records its id, so every later save of the same
        // instance updates that row instead of adding another.
        if (id == -1) {
            id = db.insert("messages", null, v);
        } else {
            db.update("messages", v, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * The newest message of that service and product, or null.
     */
    public static Navigator find(SQLiteDatabase db, String serviceId, String productName) {
        // Newest means the highest row id, not the latest timestamp.
        List<Navigator> found = query(db, "service_id = ? AND product_name = ?", new String[]{serviceId, productName}, "_id DESC");
        return found.isEmpty() ? null : found.get(0);
    }

    public static List<Navigator> findAll(SQLiteDatabase db) {
        // Ordered by row id, oldest first; an empty table gives an empty list.
        return query(db, null, null, "_id");
    }

    public static Navigator findById(SQLiteDatabase db, long id) {
        List<Navigator> found = query(db, "_id = ?", new String[]{String.valueOf(id)}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Navigator> query(SQLiteDatabase db, String where, String[] args, String order) {
        List<Navigator> result = new ArrayList<Navigator>();
        // A null column list selects every column. getColumnIndexOrThrow throws if a column is
        // missing, and the finally block still closes the cursor.
        Cursor c = db.query("messages", null, where, args, null, null, order);
        try {
            while (c.moveToNext()) {
                Navigator n = new Navigator();
                n.id = c.getLong(c.getColumnIndexOrThrow("_id"));
                n.status = c.getInt(c.getColumnIndexOrThrow("status"));
                n.productName = c.getString(c.getColumnIndexOrThrow("product_name"));
                n.productType = c.getInt(c.getColumnIndexOrThrow("product_type"));
                n.paymentCode = c.getString(c.getColumnIndexOrThrow("payment_code"));
                n.userId = c.getString(c.getColumnIndexOrThrow("user_id"));
                n.serviceId = c.getString(c.getColumnIndexOrThrow("service_id"));
                n.creditName = c.getString(c.getColumnIndexOrThrow("credit_name"));
                n.creditAmount = c.getString(c.getColumnIndexOrThrow("credit_amount"));
                n.priceCurrency = c.getString(c.getColumnIndexOrThrow("price_currency"));
                n.priceAmount = c.getString(c.getColumnIndexOrThrow("price_amount"));
                n.priceId = c.getString(c.getColumnIndexOrThrow("price_id"));
                n.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
                n.optIn = c.getInt(c.getColumnIndexOrThrow("opt_in"));
                n.tag = c.getString(c.getColumnIndexOrThrow("tag"));
                n.shortCode = c.getString(c.getColumnIndexOrThrow("short_code"));
                n.keyword = c.getString(c.getColumnIndexOrThrow("keyword"));
                result.add(n);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Queues a report that the user cancelled the payment of that product.
     */
    public static void reportCancelled(Context context, String serviceId, String productName) {
        // Only queues the report through StatusQueue; the order's stored row is not touched here.
        new StatusQueue(context).add(serviceId, productName);
    }

    /**
     * Sends the payment broadcast with the result extras, when the app enabled it.
     */
    public void sendPaymentBroadcast(Context context) {
        // Nothing is sent unless the app turned payment broadcasts on.
        if (!MpUtils.isPaymentBroadcastEnabled(context)) {
            return;
        }
        Intent intent = new Intent(ACTION_PAYMENT_STATUS)
                .putExtra(MpActivity.RESULT_SERVICE_ID, serviceId)
                .putExtra(MpActivity.RESULT_BILLINGSTATUS, getStatus())
                .putExtra(MpActivity.RESULT_MESSAGEID, id)
                .putExtra(MpActivity.RESULT_PRODUCT_NAME, productName)
                .putExtra(MpActivity.RESULT_USER_ID, userId)
                .putExtra(MpActivity.RESULT_PAYMENT_CODE, paymentCode)
                .putExtra(MpActivity.RESULT_PRICE_AMOUNT, priceAmount)
                .putExtra(MpActivity.RESULT_PRICE_CURRENCY, priceCurrency)
                .putExtra(MpActivity.RESULT_CREDIT_NAME, creditName)
                .putExtra(MpActivity.RESULT_CREDIT_AMOUNT, creditAmount);
        // With no stored permission the argument is null, so sendBroadcast lets any receiver get
        // the intent.
        String permission = context.getSharedPreferences("com.renberio.android.PREFS", Context.MODE_PRIVATE)
                .getString("broadcast_permission", null);
        context.sendBroadcast(intent, permission);
    }

    /**
     * Stores a payment the server answered with, as
     * &lt;payment tag=".." status=".." product=".." amount=".." currency=".." credit_name=".."
     * credit_amount=".." timestamp=".." code=".."/&gt;: the message with that tag, or a new one.
     */
    public static Navigator store(SQLiteDatabase db, String serviceId, String userId, XmlPullParser payment) {
        String tag = payment.getAttributeValue(null, "tag");
        List<Navigator> found = query(db, "tag = ?", new String[]{tag}, null);
        // An existing row keeps its id, product type, price id, opt-in, short code and keyword,
        // and save then updates it. A new instance keeps those at their defaults and is inserted.
        Navigator n = found.isEmpty() ? new Navigator() : found.get(0);
        n.serviceId = serviceId;
        n.userId = userId;
        n.tag = tag;
        n.productName = payment.getAttributeValue(null, "product");
        n.priceAmount = payment.getAttributeValue(null, "amount");
        n.priceCurrency = payment.getAttributeValue(null, "currency");
        n.creditName = payment.getAttributeValue(null, "credit_name");
        n.creditAmount = payment.getAttributeValue(null, "credit_amount");
        // A missing or non-numeric timestamp throws NumberFormatException here, before save, so
        // nothing is stored.
        n.timestamp = Long.parseLong(payment.getAttributeValue(null, "timestamp"));
        n.paymentCode = payment.getAttributeValue(null, "code");
        // Maps the server's status text to a payment status and sets it on the order.
        n.handlePaymentCode(PaymentCode.fromStatus(payment.getAttributeValue(null, "status")));
        n.save(db);
        return n;
    }

    /**
     * Builds the order for one price of a service.
     */
    public static final class OrderBuilder {
        private final GameContext service;
        /**
         * The price stays null until setPriceIndex or setPrice is called; build then falls back to
         * the first price.
         */
        private Price price;
        private String deviceId;
        private String productName;
        private int productType;
        private String amountOverride;
        private String currencyOverride;

        public OrderBuilder(GameContext service) {
            this.service = service;
        }

        public OrderBuilder setPriceIndex(int index) {
            // Resolves the price from the service at call time; a later call to setPrice replaces
            // it.
            price = service.getPrice(index);
            return this;
        }

        public OrderBuilder setPrice(Price price) {
            this.price = price;
            return this;
        }

        public OrderBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public OrderBuilder setProduct(String productName, int productType) {
            this.productName = productName;
            this.productType = productType;
            return this;
        }

        /**
         * The caller's amount and currency replace the price's; a null one keeps the price's.
         */
        public OrderBuilder setPriceOverride(String amount, String currency) {
            amountOverride = amount;
            currencyOverride = currency;
            return this;
        }

        /**
         * Without a chosen price the service's first price is taken.
         */
        public Navigator build() {
            // The chosen price supplies every price field below, apart from any amount or currency
            // overridden by the caller.
            Price p = price != null ? price : service.getPrice(0);
            Navigator n = new Navigator();
            n.serviceId = service.getServiceId();
            n.userId = deviceId;
            n.productName = productName;
            n.productType = productType;
            n.priceId = p.getPriceId();
            n.priceAmount = amountOverride != null ? amountOverride : p.getAmount();
            n.priceCurrency = currencyOverride != null ? currencyOverride : p.getCurrency();
            n.creditName = p.getCreditName();
            n.creditAmount = p.getCreditAmount();
            n.shortCode = p.getShortCode();
            n.keyword = p.getKeyword();
            // Any confirmation text on the service marks the order as opted in.
            n.optIn = service.getConfirmationMessage() != null || service.getConfirmationNote() != null ? 1 : 0;
            n.timestamp = System.currentTimeMillis();
            // Each build makes a fresh tag, so building twice from one builder gives two distinct
            // orders.
            n.tag = UUID.randomUUID().toString();
            return n;
        }
    }
}
