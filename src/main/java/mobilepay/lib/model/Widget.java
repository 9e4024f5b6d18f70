package mobilepay.lib.model;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import billing.MpUtils;
import mobilepay.lib.AppConfig;
import mobilepay.lib.DbHelper;
import mobilepay.lib.DialogFactory;
import mobilepay.lib.LocalStrings;

/**
 * The payment dialog of ids 2 and 13: buy (id 4), info (id 6), cancel (id 5) and, for services
 * with virtual credits, the price choice (id 7).
 */
public final class Widget {
    /**
     * Whether a failed fetch falls back to this dialog; the app sets it.
     */
    public static boolean enabled = false;

    private Widget() {
    }

    /**
     * A service of type 3 (widget) for the fallback, without texts or prices.
     */
    public static GameContext createServiceInfo(String serviceId, String appSecret) {
        return new GameContext(serviceId, appSecret, 3);
    }

    /**
     * With a nonzero error code the text gives the failure's reason; else the price (the caller's
     * amount and currency, or else the order's) and the display string. Button 7 starts hidden.
     */
    public static Dialog buildPaymentDialog(Context context, Navigator order, String priceAmount, String priceCurrency,
            String displayString, double creditsMultiplier, int errorCode) {
        String text;
        if (errorCode != 0) {
            text = LocalStrings.get(context, "widget_fallback_reason", new String[]{String.valueOf(errorCode)});
        } else {
            text = (priceAmount != null ? priceAmount : order.getPriceAmount()) + " "
                    + (priceCurrency != null ? priceCurrency : order.getPriceCurrency())
                    + (displayString != null ? " - " + displayString : "");
        }
        String[] buttons = {LocalStrings.get(context, "accept_and_buy", new String[0]),
            LocalStrings.get(context, "terms_and_conditions", new String[0]), LocalStrings.get(context, "cancel", new String[0])};
        Dialog dialog = new DialogFactory(context).createButtonDialog(text, buttons, null);
        Button choose = new Button(context);
        choose.setId(7);
        choose.setText(LocalStrings.get(context, "change_price", new String[0]));
        choose.setVisibility(View.GONE);
        ((ViewGroup) dialog.findViewById(4).getParent()).addView(choose);
        return dialog;
    }

    /**
     * Shows the service's price text (the English one when the device is in English or no
     * localized one exists) in place of the text built, if the service has one; labels button 4
     * "subscribe" for subscriptions, shows button 7 only for services with virtual credits, and
     * sets the listener on the buttons. On a widget service (type 3), buy opens the widget page.
     */
    public static void setupPaymentDialog(final Dialog dialog, final Navigator order, View.OnClickListener listener, GameContext service) {
        String language = dialog.getContext().getResources().getConfiguration().locale.getLanguage();
        String text = service.getPriceTextLocalized();
        if (service.getPriceTextEnglish() != null && (text == null || "en".equals(language))) {
            text = service.getPriceTextEnglish();
        }
        if (text != null) {
            ((TextView) dialog.findViewById(1)).setText(Html.fromHtml(text));
        }
        if (service.isSubscription()) {
            ((Button) dialog.findViewById(4)).setText(LocalStrings.get(dialog.getContext(), "subscribe", new String[0]));
        }
        dialog.findViewById(7).setVisibility(service.hasVirtualCredits() ? View.VISIBLE : View.GONE);
        for (int id : new int[]{4, 5, 6, 7}) {
            dialog.findViewById(id).setOnClickListener(listener);
        }
        if (service.getServiceType() == 3) {
            dialog.findViewById(4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWidgetPage(v.getContext(), dialog, order);
                }
            });
        }
    }

    /**
     * Opens the billing server's widget page for the order in the browser, saves the order as
     * pending and hands it to the activity as the payment's result; the server tells its status later.
     */
    private static void openWidgetPage(Context activity, Dialog dialog, Navigator order) {
        Uri page = Uri.parse(AppConfig.serverUrl + "/widget").buildUpon()
                .appendQueryParameter("sid", order.getServiceId())
                .appendQueryParameter("tag", order.getTag())
                .appendQueryParameter("product", order.getProductName())
                .appendQueryParameter("device", order.getUserId()).build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
        order.setStatus(MpUtils.MESSAGE_STATUS_PENDING);
        DbHelper helper = DbHelper.getInstance(activity.getApplicationContext());
        order.save(helper.getDatabase());
        helper.close();
        dialog.dismiss();
        ((ModelCallback.Listener) activity).onOrderStatus(order);
    }
}
