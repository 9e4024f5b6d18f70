package billing;

import android.content.Intent;

import java.util.Date;

import mobilepay.lib.model.Navigator;

/**
 * Payment snapshot built either from a stored message or from a result intent.
 */
public class PaymentResponse {
    private long messageId;
    private int billingStatus;
    private String productName;
    private String paymentCode;
    private String userId;
    private String serviceId;
    private String creditName;
    private String creditAmount;
    private String priceCurrency;
    private String priceAmount;
    private Date date;

    /**
     * Leaves every field at its default: zero ids and status, null strings and date.
     */
    protected PaymentResponse() {}

    public PaymentResponse(Navigator msg) {
        messageId = msg.getId();
        billingStatus = msg.getStatus();
        productName = msg.getProductName();
        paymentCode = msg.getPaymentCode();
        userId = msg.getUserId();
        serviceId = msg.getServiceId();
        creditName = msg.getCreditName();
        creditAmount = msg.getCreditAmount();
        priceCurrency = msg.getPriceCurrency();
        priceAmount = msg.getPriceAmount();
        // The message timestamp is taken as milliseconds since the epoch.
        date = new Date(msg.getTimestamp());
    }

    /**
     * Missing extras give messageId -1, status 0 (NOT_SENT) and null strings. The date is never
     * set here.
     */
    public PaymentResponse(Intent data) {
        messageId = data.getLongExtra(MpActivity.RESULT_MESSAGEID, -1);
        billingStatus = data.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0);
        productName = data.getStringExtra(MpActivity.RESULT_PRODUCT_NAME);
        paymentCode = data.getStringExtra(MpActivity.RESULT_PAYMENT_CODE);
        userId = data.getStringExtra(MpActivity.RESULT_USER_ID);
        serviceId = data.getStringExtra(MpActivity.RESULT_SERVICE_ID);
        creditAmount = data.getStringExtra(MpActivity.RESULT_CREDIT_AMOUNT);
        creditName = data.getStringExtra(MpActivity.RESULT_CREDIT_NAME);
        priceCurrency = data.getStringExtra(MpActivity.RESULT_PRICE_CURRENCY);
        priceAmount = data.getStringExtra(MpActivity.RESULT_PRICE_AMOUNT);
    }

    /**
     * Returns null for a response built from an intent.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Return the message id.
     *
     * @return the id
     */
    public long getMessageId() {
        return messageId;
    }

    /**
     * Get the billing status of this payment.
     *
     * @return the status, one of MESSAGE_STATUS_NOT_SENT(0), MESSAGE_STATUS_PENDING(1), MESSAGE_STATUS_BILLED(2), MESSAGE_STATUS_FAILED(3).
     */
    public int getBillingStatus() {
        return billingStatus;
    }

    /**
     * Return the name of product.
     *
     * @return the name
     */
    public String getProductName() {
        return productName;
    }

    /**
     * Return the payment code.
     *
     * @return the payment code
     */
    public String getPaymentCode() {
        return paymentCode;
    }

    /**
     * Return the user id.
     *
     * @return the user id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Return the service id.
     *
     * @return the service id
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * Return the credit name.
     *
     * @return the credit name
     */
    public String getCreditName() {
        return creditName;
    }

    /**
     * Return the credit amount.
     *
     * @return credit amount
     */
    public String getCreditAmount() {
        return creditAmount;
    }

    /**
     * Return the price currency.
     *
     * @return currency
     */
    public String getPriceCurrency() {
        return priceCurrency;
    }

    /**
     * Return the price amount.
     *
     * @return the price amount
     */
    public String getPriceAmount() {
        return priceAmount;
    }

}
