/*
 * Tests the payment actions built from XML in three ways: a ui_dialog form that lets no submit
 * through until every field passes its rule, a round trip of several action kinds through a Bundle
 * and back, and an http action reading replies from a local server. Each test parses markup with
 * parse, runs the action with the shared listener and reads what came back from heard by position,
 * so the order of callbacks is part of what is checked. Dialog widgets are found by walking the
 * view tree with views, whose order follows the layout. Bundles are compared as the sorted text
 * from dump.
 */
package mobilepay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import billing.MpUtils;
import mobilepay.lib.model.GameAction;
import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.HttpAction;
import mobilepay.lib.model.ModelCallback;
import mobilepay.lib.model.Navigator;

@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {
    /**
     * Taken through Robolectric's full setup so it can host the form's dialog and serve as context
     * when actions are rebuilt from bundles.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each listener callback appends its argument here in arrival order; JUnit makes a new
     * instance for each test method, so index 0 is the first callback of the current test.
     */
    private final List<Object> heard = new ArrayList<Object>();
    private final ModelCallback.Listener listener = new ModelCallback.Listener() {
        public void onOrderStatus(Navigator order) {
            heard.add(order);
        }

        public void onDialogBuilderReady(ActionDialogBuilder builder) {
            heard.add(builder);
        }

        public void onFetchError(FetchException e) {
            heard.add(e);
        }

        // Records the action rather than the order, unlike the other callbacks, which record their
        // only argument.
        public void onOrderResult(HttpAction action, Navigator order, int requestId) {
            heard.add(action);
        }
    };

    /**
     * nextTag moves past the document start onto the root action element, so parseAction begins at
     * that element.
     */
    private static GameAction parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return ActionUtils.parseAction(parser);
    }

    /**
     * Collects matches depth first, parent before children; a plain View is added if it matches
     * and its loop never runs, so list positions follow layout order, e.g. the second RadioButton
     * in the group is get(1).
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Keys are written in sorted order and inner bundles are expanded recursively, so bundles with
     * the same entries give the same text whatever order they were filled in, e.g.
     * {a=1;b={c=x;};}.
     */
    private static String dump(Bundle bundle) {
        StringBuilder s = new StringBuilder("{");
        for (String key : new TreeSet<String>(bundle.keySet())) {
            Object value = bundle.get(key);
            s.append(key).append('=').append(value instanceof Bundle ? dump((Bundle) value) : value).append(';');
        }
        return s.append('}').toString();
    }

    @Test
    public void formValidatesPatternCheckboxRadioAndSpinner() throws Exception {
        // With the state set below, every field fails its rule: the code needs three digits, terms
        // must be ticked, the radio group wants index 1 with nothing chosen, and the select starts
        // at index 1 but wants 0.
        parse("<action kind=\"ui_dialog\"><input label=\"Code\" param=\"code\" pattern=\"[0-9]{3}\" error_label=\"Three digits\""
                + " compact=\"false\" remember=\"false\"/><checkbox label=\"Terms\" param=\"terms\" expected=\"true\" error_label=\"Accept\"/>"
                + "<radiogroup param=\"plan\" expected=\"1\" error_label=\"Pick monthly\"><radiobutton label=\"Once\" value=\"o\"/>"
                + "<radiobutton label=\"Monthly\" value=\"m\"/></radiogroup><select param=\"op\" selected=\"1\" expected=\"0\""
                + " error_label=\"Pick blue\"><option label=\"Blue\" value=\"b\"/><option label=\"Red\" value=\"r\"/></select></action>")
                .execute(null, null, null, listener);
        // The form reaches the test through onDialogBuilderReady as the first entry heard, since
        // execute ran with no context or order.
        PaymentForm form = (PaymentForm) heard.get(0);
        DialogFactory factory = new DialogFactory(activity);
        Dialog dialog = form.createDialog(activity, factory);
        form.prepareDialog(activity, dialog, factory);
        List<Integer> clicks = new ArrayList<Integer>();
        // The cast picks the DialogInterface.OnClickListener overload; the button index is
        // recorded only when the form lets a click through.
        form.addListener((android.content.DialogInterface.OnClickListener) (d, which) -> clicks.add(which));
        View root = dialog.getWindow().getDecorView();
        EditText code = views(root, EditText.class, new ArrayList<EditText>()).get(0);
        CheckBox terms = views(root, CheckBox.class, new ArrayList<CheckBox>()).get(0);
        code.setText("12");
        // The view with id 4 serves as the submit button; with invalid fields the click must not
        // reach the listener.
        dialog.findViewById(4).performClick();
        assertTrue(clicks.isEmpty());
        List<String> errors = new ArrayList<String>();
        for (TextView view : views(root, TextView.class, new ArrayList<TextView>())) {
            // -65536 is 0xFFFF0000, opaque red, the colour of the error labels; EditTexts are
            // skipped so typed text never counts, and hidden labels are left out.
            if (view.getVisibility() == View.VISIBLE && !(view instanceof EditText) && view.getCurrentTextColor() == -65536) {
                errors.add(view.getText().toString());
            }
        }
        assertEquals("[Three digits, Pick monthly, Pick blue]", errors.toString());
        // The checkbox reports its error through setError, not through a red label, which is why
        // Accept is missing from the list above.
        assertEquals("Accept", String.valueOf(terms.getError()));

        // Each field is now made valid: three digits, the box ticked, the second radio (Monthly,
        // index 1) and the first option (Blue, index 0).
        code.setText("123");
        terms.setChecked(true);
        views(root, RadioButton.class, new ArrayList<RadioButton>()).get(1).setChecked(true);
        views(root, Spinner.class, new ArrayList<Spinner>()).get(0).setSelection(0);
        dialog.findViewById(4).performClick();
        assertEquals(1, clicks.size());
        Map inputs = form.collectInputs();
        // A TreeMap sorts the keys so the expected text does not depend on map order; the radio
        // group and select give their value attributes m and b, and the checkbox gives true.
        assertEquals("{code=123, op=b, plan=m, terms=true}", new java.util.TreeMap(inputs).toString());
    }

    @Test
    public void actionsSurviveTheirBundleRoundTrip() throws Exception {
        // One sample for each action kind, two of them nesting a child action, so nested actions
        // must survive the round trip as well.
        String[] actions = {
            "<action kind=\"payment\" name=\"p\" status=\"billed\"/>",
            "<action kind=\"mo\" name=\"m\" shortcode=\"17999\" content=\"PAY\"/>",
            "<action kind=\"ui_prompt\" name=\"pin\" param=\"pin\" pattern=\"[0-9]{4}\" label=\"PIN\" input_type=\"14\" remember=\"true\"/>",
            "<action kind=\"trigger\" type=\"sms\" pattern=\"OK.*\"><action kind=\"payment\" name=\"p\" status=\"billed\"/></action>",
            "<action kind=\"ui_predefined\" name=\"card\" submit=\"charge\"><action kind=\"http\" name=\"charge\" url=\"/card\"/></action>",
            "<action kind=\"ui_dialog\"><text>Hello</text><input label=\"Phone\" param=\"msisdn\"/></action>",
        };
        for (String xml : actions) {
            Bundle bundle = parse(xml).toBundle();
            // Rebuilding from the bundle and writing it out again must give the same sorted dump;
            // the XML is the failure message, so a failure names the action kind.
            assertEquals(xml, dump(bundle), dump(ActionUtils.createAction(activity, null, bundle).toBundle()));
        }
        // The rebuilt ui_predefined action must still carry its nested charge action into the card
        // dialog builder's saved state.
        Bundle card = parse(actions[4]).toBundle();
        ActionUtils.createAction(activity, null, card).execute(null, null, null, listener);
        assertTrue(((CcDialogBuilder) heard.get(0)).collectInSaveState().getBundle("com.renberio.android.bundle.ACTIONS")
                .containsKey("charge"));
    }

    @Test
    public void httpActionReadsTheReplyAndReportsFailures() throws Exception {
        // Port 0 lets the system pick a free loopback port; the real port is read back when
        // serverUrl is set.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /ok replies with billed status, a payment code, a message and a next action; /error
            // replies with only an error; any other path, such as /empty, gets no body.
            byte[] body = (path.equals("/ok") ? "<reply status=\"billed\" code=\"PC9\" message=\"Thanks\">"
                    + "<action kind=\"payment\" name=\"next\" status=\"failed\"/></reply>"
                    : path.equals("/error") ? "<reply error=\"Card declined\"/>" : "").getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no response body, which the /empty case needs.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The actions' urls are bare paths, and the asserts below need them to reach this server,
        // so the address is set before any execute.
        AppConfig.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // Minimal service data: an id and one price, counted by price_count and stored as the
        // bundle under price0.
        Bundle data = new Bundle();
        data.putString("service_id", "web");
        data.putInt("price_count", 1);
        Bundle price = new Bundle();
        price.putString("amount", "4.99");
        data.putBundle("price0", price);
        GameContext service = new GameContext(activity, data);
        Navigator order = new Navigator.OrderBuilder(service).build();

        HttpAction ok = (HttpAction) parse("<action kind=\"http\" name=\"a\" url=\"/ok\"/>");
        // The asserts follow at once, so the test relies on execute finishing the request before
        // it returns.
        ok.execute(service, order, null, listener);
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, order.getStatus());
        assertEquals("PC9", order.getPaymentCode());
        assertEquals("Thanks", ok.getSuccessText());
        assertEquals("next", ok.getNextAction().getName());

        HttpAction error = (HttpAction) parse("<action kind=\"http\" name=\"b\" url=\"/error\"/>");
        error.execute(service, order, null, listener);
        assertEquals("Card declined", error.getErrorText());
        assertNull(error.getSuccessText());
        // An error reply leaves the order at the billed status that the first reply set.
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, order.getStatus());

        // The empty reply and then, with the server stopped, the failed connection each reach
        // onFetchError; they are found at indices 0 and 1, which shows the earlier success and
        // error replies sent nothing to the listener.
        parse("<action kind=\"http\" name=\"c\" url=\"/empty\"/>").execute(service, order, null, listener);
        server.stop(0);
        parse("<action kind=\"http\" name=\"d\" url=\"/ok\"/>").execute(service, order, null, listener);
        assertEquals(FetchException.NO_DATA, ((FetchException) heard.get(0)).getErrorCode());
        assertEquals(FetchException.CONNECTION, ((FetchException) heard.get(1)).getErrorCode());
    }
}
