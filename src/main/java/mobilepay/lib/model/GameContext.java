/*
 * Holds one service's description, filled either by parse from the server's XML or by the Bundle
 * constructor from what toBundle wrote. Texts and flags live in maps keyed by name, while prices
 * and actions keep the order in which they arrive. A flag missing from the map reads as false.
 * Prices added later through addPrice are stored, but fallback ones are left out of getPriceCount
 * and getPrice.
 */
package mobilepay.lib.model;

import android.content.Context;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobilepay.lib.ActionUtils;
import mobilepay.lib.FetchException;

/**
 * A fetched service: its type, prices, texts and, for types 1 and 4, its actions. Type 1 is direct
 * carrier billing, 3 the widget, 4 the action-driven web flow; any other type pays by SMS.
 */
public final class GameContext {
    /**
     * These are the only text keys copied to and from a Bundle. parse also stores child elements
     * with other tag names, but those do not survive toBundle.
     */
    private static final String[] TEXTS = {"price_text_en", "price_text", "confirm_text_en", "confirm_text",
        "confirmation_message", "confirmation_note", "pending_text", "default_pending_text", "disclosure_html",
        "disclosure_text", "client_token", "version"};
    /**
     * Each is read from the service element's attribute with a default of false.
     */
    private static final String[] FLAGS = {"virtual_credits", "subscription", "retry", "reverse_buttons"};

    private String serviceId;
    private String secret;
    private int serviceType;
    /**
     * Values may be null; a text the server did not send reads as null.
     */
    private final Map<String, String> texts = new HashMap<String, String>();
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();
    /**
     * Also holds any fallback prices added through addPrice.
     */
    private final List<Price> prices = new ArrayList<Price>();
    private final List<GameAction> actions = new ArrayList<GameAction>();

    GameContext(String serviceId, String secret, int serviceType) {
        this.serviceId = serviceId;
        this.secret = secret;
        this.serviceType = serviceType;
    }

    public GameContext(Context context, Bundle bundle) {
        // A missing "type" reads as 0 from the Bundle, which makes an SMS service.
        this(bundle.getString("service_id"), bundle.getString("secret"), bundle.getInt("type"));
        for (String key : TEXTS) {
            texts.put(key, bundle.getString(key));
        }
        for (String key : FLAGS) {
            flags.put(key, bundle.getBoolean(key));
        }
        // Reads price0 to price(n-1), matching the keys toBundle writes; a missing count gives no
        // prices.
        for (int i = 0; i < bundle.getInt("price_count"); i++) {
            prices.add(new Price(bundle.getBundle("price" + i)));
        }
        for (int i = 0; i < bundle.getInt("action_count"); i++) {
            // Each action is rebuilt with this service passed in, so actions are restored after
            // the service fields they may read.
            actions.add(ActionUtils.createAction(context, this, bundle.getBundle("action" + i)));
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("service_id", serviceId);
        bundle.putString("secret", secret);
        bundle.putInt("type", serviceType);
        for (String key : TEXTS) {
            bundle.putString(key, texts.get(key));
        }
        for (String key : FLAGS) {
            // flag turns a missing entry into false, so a plain boolean is always written.
            bundle.putBoolean(key, flag(key));
        }
        // Writes the full list, fallback prices included, not the filtered one that getPriceCount
        // counts.
        bundle.putInt("price_count", prices.size());
        for (int i = 0; i < prices.size(); i++) {
            bundle.putBundle("price" + i, prices.get(i).toBundle());
        }
        bundle.putInt("action_count", actions.size());
        for (int i = 0; i < actions.size(); i++) {
            bundle.putBundle("action" + i, actions.get(i).toBundle());
        }
        return bundle;
    }

    /**
     * Reads the service data the server sends:
     * <pre>
     * &lt;response code="0"&gt;&lt;service type=".." virtual_credits="true" ..&gt;
     *   &lt;price_text&gt;..&lt;/price_text&gt; ..
     *   &lt;price id=".." amount="0.99" currency="EUR" credits="10" credit_name="gold" display=".."
     *     shortcode="1234" keyword="PAY"/&gt; ..
     *   &lt;action kind=".." ..&gt;..&lt;/action&gt; ..
     * &lt;/service&gt;&lt;/response&gt;
     * </pre>
     * A nonzero code throws it with the answer's message and details.
     */
    static GameContext parse(String serviceId, String secret, String xml) throws FetchException {
        try {
            XmlPullParser parser = HttpAction.parse(xml);
            // The root element's code; a missing attribute counts as 0, meaning success.
            int code = ActionUtils.getIntAttribute(parser, "code", 0);
            if (code != 0) {
                // Rethrown unchanged by the first catch below, so a server error keeps its own
                // code rather than becoming NO_DATA.
                throw new FetchException(code, parser.getAttributeValue(null, "message"), parser.getAttributeValue(null, "details"));
            }
            // Moves to the service element, which must be the first child of the root.
            parser.nextTag();
            GameContext service = new GameContext(serviceId, secret, ActionUtils.getIntAttribute(parser, "type", 0));
            for (String key : FLAGS) {
                service.flags.put(key, ActionUtils.getBooleanAttribute(parser, key, false));
            }
            // Read from service attributes. A child element with the same tag name would later
            // overwrite the value through the loop's text branch.
            service.texts.put("client_token", parser.getAttributeValue(null, "client_token"));
            service.texts.put("version", parser.getAttributeValue(null, "version"));
            // Loops over the service's children until its end tag. The price and text branches
            // leave the parser on the element's end tag, so the next nextTag reaches the next
            // sibling.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("price")) {
                    Price price = new Price();
                    price.setPriceId(parser.getAttributeValue(null, "id"));
                    price.setAmount(parser.getAttributeValue(null, "amount"));
                    price.setCurrency(parser.getAttributeValue(null, "currency"));
                    price.setCreditAmount(parser.getAttributeValue(null, "credits"));
                    price.setCreditName(parser.getAttributeValue(null, "credit_name"));
                    price.setDisplayString(parser.getAttributeValue(null, "display"));
                    price.setShortCode(parser.getAttributeValue(null, "shortcode"));
                    price.setKeyword(parser.getAttributeValue(null, "keyword"));
                    service.prices.add(price);
                    ActionUtils.skipElement(parser);
                } else if (tag.equals("action")) {
                    service.actions.add(ActionUtils.parseAction(parser));
                } else {
                    // nextText needs a text-only element; nested markup makes it throw, which ends
                    // as NO_DATA.
                    service.texts.put(tag, parser.nextText());
                }
            }
            return service;
        } catch (FetchException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as malformed XML, becomes NO_DATA, with the cause's text in
            // the details.
            throw new FetchException(FetchException.NO_DATA, "No data", "Unreadable service data: " + e);
        }
    }

    private boolean flag(String key) {
        // Boolean.TRUE.equals makes both a missing key and a null value false.
        return Boolean.TRUE.equals(flags.get(key));
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getSecret() {
        return secret;
    }

    public int getServiceType() {
        return serviceType;
    }

    public String getVersion() {
        return texts.get("version");
    }

    /**
     * The service's own prices: a fallback price added for a dialog is never counted or listed.
     */
    public int getPriceCount() {
        // Builds a fresh filtered list on each call. For example, two service prices plus one
        // fallback give a count of 2.
        return listedPrices().size();
    }

    public Price getPrice(int index) {
        // The index counts only non-fallback prices, so with prices [A, fallback, B], getPrice(1)
        // is B.
        return listedPrices().get(index);
    }

    private List<Price> listedPrices() {
        List<Price> listed = new ArrayList<Price>();
        for (Price price : prices) {
            if (!price.isFallback()) {
                listed.add(price);
            }
        }
        return listed;
    }

    public void addPrice(Price price) {
        // Not filtered here, so a fallback price is kept in the list and saved by toBundle.
        prices.add(price);
    }

    public List<GameAction> getActions() {
        // Returns the list itself, so a caller's changes alter this service and what toBundle
        // writes.
        return actions;
    }

    public boolean hasVirtualCredits() {
        return flag("virtual_credits");
    }

    public boolean isSubscription() {
        return flag("subscription");
    }

    public boolean isRetryAllowed() {
        return flag("retry");
    }

    public boolean isReverseButtonOrder() {
        return flag("reverse_buttons");
    }

    public String getClientToken() {
        return texts.get("client_token");
    }

    public String getConfirmTextEnglish() {
        return texts.get("confirm_text_en");
    }

    public String getConfirmTextLocalized() {
        return texts.get("confirm_text");
    }

    public String getConfirmationMessage() {
        return texts.get("confirmation_message");
    }

    public String getConfirmationNote() {
        return texts.get("confirmation_note");
    }

    public String getPriceTextEnglish() {
        return texts.get("price_text_en");
    }

    public String getPriceTextLocalized() {
        return texts.get("price_text");
    }

    public String getPendingText() {
        return texts.get("pending_text");
    }

    public String getDefaultPendingText() {
        return texts.get("default_pending_text");
    }

    public String getDisclosureHtml() {
        return texts.get("disclosure_html");
    }

    public String getDisclosureText() {
        return texts.get("disclosure_text");
    }
}
