/*
 * Helpers for the library's actions: createAction rebuilds one from a saved Bundle, and
 * parseAction builds a tree of them from XML. Smaller helpers read typed attributes, skip
 * elements, normalize product names and send an SMS. Both builders pick the concrete class from a
 * type string and throw on an unknown one.
 */
package mobilepay.lib;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobilepay.lib.model.GameAction;
import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.HttpAction;

public final class ActionUtils {
    private ActionUtils() {
    }

    /**
     * Rebuilds an action from its bundle, by the bundle's TYPE.
     */
    public static GameAction createAction(Context context, GameContext service, Bundle bundle) {
        // A missing TYPE gives null, which matches no branch and reaches the exception, whose
        // message then ends in null.
        String type = bundle.getString("com.renberio.android.bundle.TYPE");
        if ("payment".equals(type)) {
            return new PaymentAction(bundle);
        } else if ("ui_dialog".equals(type)) {
            return new DcbDialogAction(bundle);
        } else if ("ui_predefined".equals(type)) {
            return new PredefinedAction(context, service, bundle);
        } else if ("ui_prompt".equals(type)) {
            return new PromptAction(bundle);
        } else if ("mo".equals(type)) {
            return new SmsAction(bundle);
        } else if ("trigger".equals(type)) {
            return new TriggerAction(context, service, bundle);
        } else if ("http".equals(type)) {
            return new HttpAction(bundle);
        }
        throw new IllegalArgumentException("Unknown action type " + type);
    }

    /**
     * Reads the action element the parser stands on, up to its end tag. Its kind attribute names
     * the action; its other attributes become the action's cache entries, and its child actions
     * those of a predefined action or a trigger.
     */
    public static GameAction parseAction(XmlPullParser parser) throws IOException, XmlPullParserException {
        String kind = parser.getAttributeValue(null, "kind");
        String name = parser.getAttributeValue(null, "name");
        // A ui_dialog element is handed whole to DcbDialogAction and returns at once, skipping the
        // attribute copy and the child loop below.
        if ("ui_dialog".equals(kind)) {
            return new DcbDialogAction(parser);
        }
        List<GameAction.GameActionAttribute> attributes = new ArrayList<GameAction.GameActionAttribute>();
        // Every attribute, kind and name included, is copied now, because nextTag below leaves
        // this start tag and its attributes can no longer be read.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attributes.add(new GameAction.GameActionAttribute(parser.getAttributeName(i), parser.getAttributeValue(i)));
        }
        GameAction action;
        if ("payment".equals(kind)) {
            action = new PaymentAction(name, parser.getAttributeValue(null, "status"));
        } else if ("ui_prompt".equals(kind)) {
            action = new PromptAction(name, parser.getAttributeValue(null, "param"), parser.getAttributeValue(null, "pattern"),
                    parser.getAttributeValue(null, "label"), parser.getAttributeValue(null, "error_label"),
                    parser.getAttributeValue(null, "display_error"), getBooleanAttribute(parser, "remember", false),
                    getIntAttribute(parser, "input_type", 0));
        } else if ("mo".equals(kind)) {
            action = new SmsAction(name, parser.getAttributeValue(null, "shortcode"), parser.getAttributeValue(null, "content"));
        } else if ("trigger".equals(kind)) {
            action = new TriggerAction(parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "pattern"));
        } else if ("http".equals(kind)) {
            action = new HttpAction(name);
        } else if (!"ui_predefined".equals(kind)) {
            throw new XmlPullParserException("Unknown action kind " + kind);
        } else {
            action = null;
        }
        List<GameAction> children = new ArrayList<GameAction>();
        // nextTag skips whitespace and returns START_TAG for each child, which the recursive call
        // reads up to its end tag; on this element's own END_TAG the loop stops. Other
        // non-whitespace content makes nextTag throw. Example: a trigger element holding one mo
        // element yields one child, then stops at the trigger's end tag.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            children.add(parseAction(parser));
        }
        if (action == null) {
            action = new PredefinedAction(name, children);
        }
        // Children become a trigger's reactions in document order; for payment, prompt, mo and
        // http actions they are parsed and then dropped.
        for (GameAction child : children) {
            if (action instanceof TriggerAction) {
                ((TriggerAction) action).addReaction(child);
            }
        }
        // The attributes copied above become cache entries in document order, after the children
        // are read.
        for (GameAction.GameActionAttribute attribute : attributes) {
            action.addCacheEntry(attribute);
        }
        return action;
    }

    /**
     * Example: input_type=" 3 " gives 3, while an absent value or "abc" gives defaultValue.
     */
    public static int getIntAttribute(XmlPullParser parser, String name, int defaultValue) {
        String value = parser.getAttributeValue(null, name);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBooleanAttribute(XmlPullParser parser, String name, boolean defaultValue) {
        String value = parser.getAttributeValue(null, name);
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" give false,
        // not defaultValue.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Moves the parser from a start tag to its matching end tag.
     */
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Depth starts at 1 for the start tag already read. Example from <a><b/></a> standing on
        // a: b's start makes 2, b's end 1, a's end 0, and the parser rests on a's end tag.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // A document that ends early stops the walk rather than looping on END_DOCUMENT.
                return;
            }
        }
    }

    /**
     * Product names are kept trimmed and in lower case, so " Sword " and "sword" are one product.
     */
    public static String normalize(String productName) {
        // Locale.ENGLISH keeps lower-casing the same on every device; under a Turkish default
        // locale "I" would otherwise become a dotless i.
        return productName == null ? null : productName.trim().toLowerCase(Locale.ENGLISH);
    }

    public static void sendSms(String to, String text, PendingIntent sentIntent) {
        // No service centre and no delivery intent are passed; sentIntent alone reports whether
        // the send went out.
        SmsManager.getDefault().sendTextMessage(to, null, text, sentIntent, null);
    }
}
