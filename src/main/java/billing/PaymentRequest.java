package billing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * A payment request containing information about goods and services
 * that the user wants to purchase and other details related to selling
 * them.
 *
 */
public class PaymentRequest {
    /**
     * All fields are copied from the builder and never changed afterwards.
     */
    private String serviceId;
    private String appSecret;
    private int type;
    private String productName;
    private String displayString;
    private int logoResourceId = -1;
    private double creditsMultiplier = 1.0;
    private String priceAmount;
    private String priceCurrency;

    /**
     * Private so that instances come only through build(), which checks the required fields.
     */
    private PaymentRequest(PaymentRequestBuilder paymentRequestBuilder) {
        serviceId = paymentRequestBuilder.serviceId;
        appSecret = paymentRequestBuilder.appSecret;
        type = paymentRequestBuilder.type;
        productName = paymentRequestBuilder.productName;
        displayString = paymentRequestBuilder.displayString;
        logoResourceId = paymentRequestBuilder.icon;
        creditsMultiplier = paymentRequestBuilder.creditsMultiplier;
        priceAmount = paymentRequestBuilder.priceAmount;
        priceCurrency = paymentRequestBuilder.priceCurrency;
    }

    /**
     * Converts a payment request into an {@link Intent} which can
     * be used to display the payment dialogs. <br>
     * The service id and app secret are only added when both are set.
     *
     * @param context {@link Context} from which the {@link Intent} is made
     * @return the constructed {@link Intent}
     */
    public Intent toIntent(Context context) {
        // The price extras are put even when null. The product type is passed as given and is not
        // range-checked.
        Intent intent = new Intent(context, MpActivity.class);
        intent.putExtra(MpActivity.EXTRA_DISPLAY_STRING, displayString);
        intent.putExtra(MpActivity.EXTRA_PRODUCT_NAME, productName);
        intent.putExtra(MpActivity.EXTRA_PRODUCT_TYPE, type);
        intent.putExtra(MpActivity.EXTRA_CREDITS_MULT, creditsMultiplier);
        intent.putExtra(MpActivity.EXTRA_ICON_RESOURCE_ID, logoResourceId);
        intent.putExtra(MpActivity.EXTRA_PRICE_AMOUNT, priceAmount);
        intent.putExtra(MpActivity.EXTRA_PRICE_CURRENCY, priceCurrency);
        if (!TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(appSecret)) {
            intent.putExtra(MpActivity.EXTRA_SERVICE_ID, serviceId);
            intent.putExtra(MpActivity.EXTRA_IN_APP_SECRET, appSecret);
        }
        return intent;
    }

    /**
     * The builder pattern for {@link PaymentRequest}.
     */
    public static class PaymentRequestBuilder {
        /**
         * Defaults: consumable type, icon -1, and a credits multiplier of 1.0.
         */
        private String serviceId;
        private String appSecret;
        private int type = MpUtils.PRODUCT_TYPE_CONSUMABLE;
        private String productName;
        private String displayString;
        private int icon = -1;
        private double creditsMultiplier = 1.0;
        private String priceAmount;
        private String priceCurrency;

        /**
         * Used to set the service id and the secret key for the service for which
         * the payment request is being made.
         * @param serviceId ServiceID of service
         * @param appSecret secret key for the service
         * @return this builder
         */
        public PaymentRequestBuilder setService(String serviceId, String appSecret) {
            this.serviceId = serviceId;
            this.appSecret = appSecret;
            return this;
        }

        /**
         * Used to set the product type.
         *
         * @param type One of {@link MpUtils#PRODUCT_TYPE_CONSUMABLE},
         *          {@link MpUtils#PRODUCT_TYPE_NON_CONSUMABLE},
         *          {@link MpUtils#PRODUCT_TYPE_SUBSCRIPTION}
         *
         * @return this builder
         */
        public PaymentRequestBuilder setType(int type) {
            this.type = type;
            return this;
        }

        /**
         * Sets the name of the product on sale; the name is normalized.
         *
         * @param productName Name of the product
         *
         * @return this builder
         */
        public PaymentRequestBuilder setProductName(String productName) {
            // The name is normalized here, matching MpUtils, which normalizes names before its
            // lookups.
            this.productName = mobilepay.lib.ActionUtils.normalize(productName);
            return this;
        }

        /**
         * Sets the display string for the product on sale.
         *
         * @param displayString Display string
         *
         * @return this builder
         */
        public PaymentRequestBuilder setDisplayString(String displayString) {
            this.displayString = displayString;
            return this;
        }

        /**
         * Sets the icon passed on as the logo resource.
         *
         * @param icon Resource id of the icon
         *
         * @return this builder
         */
        public PaymentRequestBuilder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Sets the credits multiplier.
         *
         * @param multiplier Credits multiplier
         * @return this builder
         */
        public PaymentRequestBuilder setCreditsMultiplier(double multiplier) {
            this.creditsMultiplier = multiplier;
            return this;
        }

        /**
         * Sets the price amount.
         *
         * @param priceAmount Price amount
         *
         * @return this builder
         */
        public PaymentRequestBuilder setPriceAmount(String priceAmount) {
            this.priceAmount = priceAmount;
            return this;
        }

        /**
         * Sets the price currency.
         *
         * @param priceCurrency Currency
         *
         * @return this builder
         */
        public PaymentRequestBuilder setPriceCurrency(String priceCurrency) {
            this.priceCurrency = priceCurrency;
            return this;
        }


        /**
         * Constructs a payment request using the supplied fields. The
         * fields <code>serviceId</code> and <code>appSecret</code> are required.
         *
         * @return payment request.
         */
        public PaymentRequest build() {
            // Checks run on the constructed request, and an empty string counts as missing. Only
            // non-consumable payments need a product name; other types may leave it unset.
            final PaymentRequest request = new PaymentRequest(this);
            if (TextUtils.isEmpty(request.serviceId))
                throw new IllegalStateException("No serviceId set");
            if (TextUtils.isEmpty(request.appSecret))
                throw new IllegalStateException("No in-app secret set");
            if (request.type == MpUtils.PRODUCT_TYPE_NON_CONSUMABLE && TextUtils.isEmpty(request.productName))
                throw new IllegalStateException("Payment is non-consumable but no valid product name was specified.");
            return request;
        }
    }

}
