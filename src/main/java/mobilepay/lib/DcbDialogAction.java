/*
 * A game action that shows a payment form dialog. The PaymentForm is either assembled from the XML
 * child elements the parser meets, through PaymentForm.PaymentFormBuilder, or restored from a
 * Bundle under the wrapper key. execute passes that prebuilt form to the listener's
 * onDialogBuilderReady. toBundle stores the form's saved state under the same wrapper key, so the
 * Bundle constructor can rebuild it.
 */
package mobilepay.lib;

import android.os.Bundle;
import android.text.InputType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import mobilepay.lib.model.GameAction;
import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.ModelCallback;
import mobilepay.lib.model.Navigator;

public final class DcbDialogAction implements GameAction {

    private PaymentForm dialog;

    public DcbDialogAction(Bundle bundle) {
        Bundle wrapper = bundle.getBundle("com.renberio.android.bundle.WRAPPER");
        dialog = new PaymentForm(wrapper);
    }

    public DcbDialogAction(XmlPullParser parser) throws IOException, XmlPullParserException {
        PaymentForm.PaymentFormBuilder builder = new PaymentForm.PaymentFormBuilder();
        // A parser that is not on <action> is not rejected; parsing continues from wherever it
        // stands.
        // The loop stops at the first END_TAG at this level. Each branch must therefore consume
        // its whole child element, through nextText, skipElement or parseOptions, so that the
        // END_TAG met here is the one closing <action>.
        int eventType = parser.next();

        while ((eventType != XmlPullParser.END_DOCUMENT) && (eventType != XmlPullParser.END_TAG)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // Tag names match without regard to case; nextText reads the element's text and
                // leaves the parser on its closing tag.
                if (tag.equalsIgnoreCase("text")) {
                    builder.addLabel(parser.nextText());
                } else if (tag.equalsIgnoreCase("webview")) {
                    // The text of a webview element is added to the form as a hidden entry.
                    builder.addHidden(parser.nextText());
                } else if (tag.equalsIgnoreCase("input")) {
                    // Attributes are read before skipElement, because they can only be read while
                    // the parser is on the start tag. An absent attribute gives null.
                    String label = parser.getAttributeValue(null, "label");
                    String param = parser.getAttributeValue(null, "param");
                    String value = parser.getAttributeValue(null, "value");
                    String pattern = parser.getAttributeValue(null, "pattern");
                    String errorLabel = parser.getAttributeValue(null, "error_label");
                    // The type goes straight to the form as an Android InputType value and
                    // defaults to plain text; remember defaults to true.
                    int type = ActionUtils.getIntAttribute(parser, "type", InputType.TYPE_CLASS_TEXT);
                    boolean secure = ActionUtils.getBooleanAttribute(parser, "compact", true);
                    boolean remember = ActionUtils.getBooleanAttribute(parser, "remember", true);
                    builder.addInput(label, param, value, pattern, errorLabel, type, remember, secure);
                    ActionUtils.skipElement(parser);
                } else if (tag.equalsIgnoreCase("checkbox")) {
                    String label = parser.getAttributeValue(null, "label");
                    String param = parser.getAttributeValue(null, "param");
                    String errorLabel = parser.getAttributeValue(null, "error_label");
                    boolean checked = ActionUtils.getBooleanAttribute(parser, "checked", false);
                    boolean remember = ActionUtils.getBooleanAttribute(parser, "remember", true);
                    // The expected attribute maps "true" to 1, "false" to 2, and anything else or
                    // no attribute to 0, which means no check. "TRUE" also gives 1.
                    int expected = 0;
                    String s = parser.getAttributeValue(null, "expected");
                    if ("true".equalsIgnoreCase(s)) {
                        expected = 1;
                    }
                    if ("false".equalsIgnoreCase(s)) {
                        expected = 2;
                    }
                    builder.addCheckBox(label, param, checked, expected, errorLabel, remember);
                    ActionUtils.skipElement(parser);
                } else if (tag.equalsIgnoreCase("radiogroup")) {
                    String param = parser.getAttributeValue(null, "param");
                    String errorLabel = parser.getAttributeValue(null, "error_label");
                    // With no attribute, selected is 0 and expected is -1.
                    int selected = ActionUtils.getIntAttribute(parser, "selected", 0);
                    int expected = ActionUtils.getIntAttribute(parser, "expected", -1);
                    boolean remember = ActionUtils.getBooleanAttribute(parser, "remember", true);
                    // parseOptions reads up to and including the group's closing tag, so no
                    // skipElement follows here.
                    builder.addRadio(param, parseOptions(parser, "radiobutton"), selected, expected,
                            errorLabel, remember);
                } else if (tag.equalsIgnoreCase("select")) {
                    String param = parser.getAttributeValue(null, "param");
                    String errorLabel = parser.getAttributeValue(null, "error_label");
                    int selected = ActionUtils.getIntAttribute(parser, "selected", 0);
                    int expected = ActionUtils.getIntAttribute(parser, "expected", -1);
                    boolean remember = ActionUtils.getBooleanAttribute(parser, "remember", true);
                    builder.addSpinner(param, parseOptions(parser, "option"), selected, expected,
                            errorLabel, remember);
                } else if (tag.equalsIgnoreCase("accept_button")) {
                    // The element text becomes the submit button label; cancel_button sets the
                    // cancel label the same way.
                    builder.setSubmitText(parser.nextText());
                } else if (tag.equalsIgnoreCase("cancel_button")) {
                    builder.setCancelText(parser.nextText());
                } else if (tag.equalsIgnoreCase("show_icon")) {
                    // The element being present is enough to turn the icon on; its content is
                    // skipped.
                    builder.setShowIcon();
                    ActionUtils.skipElement(parser);
                } else {
                    // Unknown elements are skipped together with all their nested children, so
                    // their tags cannot end this loop.
                    ActionUtils.skipElement(parser);
                }
            }
            // After each branch the parser sits on the end tag of that child, so next() moves on
            // to the following sibling.
            eventType = parser.next();
        }
        dialog = builder.build();
    }

    /**
     * Collects label and value pairs from children named tag, in document order. The loop stops at
     * the first end tag at this level, which closes the group element. A group with no matching
     * children gives an empty array, and a missing label or value gives null.
     */
    private static PaymentForm.PaymentOption[] parseOptions(XmlPullParser parser, String tag) throws IOException,
            XmlPullParserException {
        ArrayList options = new ArrayList();
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(tag)) {
                String label = parser.getAttributeValue(null, "label");
                String value = parser.getAttributeValue(null, "value");
                options.add(new PaymentForm.PaymentOption(label, value));
                ActionUtils.skipElement(parser);
            }
            eventType = parser.next();
        }
        return (PaymentForm.PaymentOption[]) options.toArray(new PaymentForm.PaymentOption[options.size()]);
    }

    //---------------------------------------------------------------
    // Public interface methods

    @Override
    public final void execute(final GameContext context, final Navigator navigator, final Map data,
            final ModelCallback.Listener listener) {
        // Context, navigator and data are not used; the listener is called without a null check.
        listener.onDialogBuilderReady(dialog);
    }

    /**
     * Cache attributes have no effect on this action.
     */
    @Override
    public final void addCacheEntry(final GameAction.GameActionAttribute attrib) {
    }

    @Override
    public final String getName() {
        return "DCB Dialog";
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.renberio.android.bundle.NAME", getName());
        // The type tag is written next to the name; the Bundle constructor here does not read it
        // back.
        bundle.putString("com.renberio.android.bundle.TYPE", "ui_dialog");
        // Without a form, no wrapper entry is written, so a later Bundle constructor receives a
        // null wrapper.
        if (dialog != null) {
            bundle.putBundle("com.renberio.android.bundle.WRAPPER", dialog.collectInSaveState());
        }
        return bundle;
    }
}
