/*
 * Robolectric tests of flows that collect input in a form dialog: carrier billing with a phone
 * number, a prompt that sends an SMS, and a card form. They also check that typed input and the
 * service survive activity recreation. In these dialogs, button 4 submits and button 5 cancels.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mobilepay.lib.CardState;

@RunWith(RobolectricTestRunner.class)
public class FormFlowTest {
    private PaymentFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new PaymentFlow();
    }

    @After
    public void tearDown() throws Exception {
        flow.close();
    }

    /**
     * Fills the form's text fields in order. Fields beyond the values given keep their text, which
     * the tests use to change only the first field.
     */
    private static void type(Dialog dialog, String... values) {
        List<EditText> inputs = PaymentFlow.views(dialog, EditText.class);
        for (int i = 0; i < values.length; i++) {
            inputs.get(i).setText(values[i]);
        }
    }

    @Test
    public void carrierBillingFormValidatesPostsAndEndsWithTheStatus() throws Exception {
        MpActivity activity = flow.launch(PaymentFlow.request("dcb").setProductName("box").build());
        Dialog form = flow.buyAndWaitForForm();
        assertTrue(PaymentFlow.texts(form).contains("Enter your phone number to pay with your phone bill."));
        // "12ab" fails validation. The field shows an error and nothing is posted to the server.
        type(form, "12ab");
        form.findViewById(4).performClick();
        assertEquals("Enter 8 to 15 digits", String.valueOf(PaymentFlow.views(form, EditText.class).get(0).getError()));
        assertTrue(flow.server.payments().isEmpty());

        type(form, "+358401234567");
        PaymentFlow.views(form, CheckBox.class).get(0).setChecked(true);
        // A valid number with the checkbox ticked posts msisdn, terms, plan and operator, and the
        // flow ends with billing status 1.
        form.findViewById(4).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));
        Map<String, String> posted = flow.server.payments().get(0);
        assertEquals("+358401234567", posted.get("msisdn"));
        assertEquals("true", posted.get("terms"));
        assertEquals("once", posted.get("plan"));
        assertEquals("blue", posted.get("operator"));
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));

        // A second launch prefills the number entered in the previous flow.
        flow.launch(PaymentFlow.request("dcb").build());
        assertEquals("+358401234567", PaymentFlow.views(flow.buyAndWaitForForm(), EditText.class).get(0).getText().toString());
    }

    @Test
    public void cancellingTheFormEndsTheFlowCancelled() throws Exception {
        MpActivity activity = flow.launch(PaymentFlow.request("dcb").setProductName("box").build());
        flow.buyAndWaitForForm().findViewById(5).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));
        // Cancelling from the form posts nothing and returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(flow.server.payments().isEmpty());
    }

    @Test
    public void promptSmsAndPaymentActionsRunInOrder() throws Exception {
        MpActivity activity = flow.launch(PaymentFlow.request("prompt").build());
        Dialog form = flow.buyAndWaitForForm();
        assertEquals(1, PaymentFlow.views(form, EditText.class).size());
        // The prompt form has one field. Submitting "1234" sends the "PIN OK" SMS and then ends
        // billed.
        type(form, "1234");
        form.findViewById(4).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));
        assertEquals("PIN OK", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void cardFormPicksStateEncryptsAndShowsTheServerAnswer() throws Exception {
        Dialog form = flow.cardForm(PaymentFlow.request("web").setDisplayString("Boat upgrade").build());
        MpActivity activity = flow.controller.get();
        // The request's display string appears in the view with id 2.
        assertEquals("Boat upgrade", ((TextView) form.findViewById(2)).getText().toString());
        TextView state = PaymentFlow.views(form, TextView.class).stream()
                .filter(v -> v.getText().toString().startsWith("Billing state")).findFirst().get();
        state.performClick();
        AlertDialog picker = (AlertDialog) PaymentFlow.shown();
        // The picker's first entry is "Not applicable", so item 3 selects the third CardState, at
        // index 2.
        assertEquals("Not applicable", ((TextView) picker.getListView().getAdapter().getView(0, null, picker.getListView())
                .findViewById(android.R.id.text1)).getText().toString());
        shadowOf(picker).clickOnItem(3);
        assertEquals("Billing state: " + CardState.getAll()[2].code, state.getText().toString());

        // A card number ending in 2 is declined. The form stays open and shows the server's
        // message as well as the toast.
        type(form, "4111111111111112", "12/30", "123");
        form.findViewById(4).performClick();
        assertTrue(flow.waitFor(() -> "Card declined".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(PaymentFlow.texts(form).contains("Card declined"));

        // Only the card number is retyped. The expiry and code typed before are still in the form.
        type(form, "4111111111111111");
        form.findViewById(4).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));
        assertEquals("Payment is being processed", ShadowToast.getTextOfLatestToast());
        Map<String, String> posted = flow.server.payments().get(0);
        assertEquals(CardState.getAll()[2].code, posted.get("state"));
        // The posted card number is far longer than the 16 digits typed, so the raw digits are not
        // what gets sent.
        assertTrue(posted.get("card_number").length() > 100);
    }

    @Test
    public void billedCardShowsSuccessInTheFormThenEnds() throws Exception {
        // With the order pre-marked billed, the card flow shows a "Payment accepted" dialog that
        // must be confirmed with button 4 before the activity ends.
        flow.server.markBilled("web", null);
        Dialog form = flow.cardForm(PaymentFlow.request("web").build());
        MpActivity activity = flow.controller.get();
        type(form, "4111111111111111", "12/30", "123");
        form.findViewById(4).performClick();
        assertTrue(flow.waitFor(() -> PaymentFlow.shown() != null && PaymentFlow.texts(PaymentFlow.shown()).contains("Payment accepted")));
        PaymentFlow.shown().findViewById(4).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void nextActionInTheReplyRunsThroughTheService() throws Exception {
        flow.server.markBilled("web", null);
        Dialog form = flow.cardForm(PaymentFlow.request("web").setPriceAmount("20.00").build());
        MpActivity activity = flow.controller.get();
        type(form, "4111111111111111", "12/30", "123");
        form.findViewById(4).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        // The request's price amount, here "20.00", is posted to the server as "amount".
        assertEquals("20.00", flow.server.payments().get(0).get("amount"));
    }

    @Test
    public void recreatingKeepsTheTypedFormsAndTheService() throws Exception {
        MpActivity activity = flow.launch(PaymentFlow.request("dcb").build());
        // The phone number is typed but not submitted before recreation. It must reappear in the
        // recreated form and be the number posted.
        type(flow.buyAndWaitForForm(), "+358409999999");
        flow.controller.recreate();
        assertTrue(flow.waitFor(() -> PaymentFlow.shown() != null && !PaymentFlow.views(PaymentFlow.shown(), EditText.class).isEmpty()));
        Dialog form = PaymentFlow.shown();
        assertEquals("+358409999999", PaymentFlow.views(form, EditText.class).get(0).getText().toString());
        PaymentFlow.views(form, CheckBox.class).get(0).setChecked(true);
        form.findViewById(4).performClick();
        assertTrue(flow.waitFor(() -> !flow.server.payments().isEmpty()));
        assertEquals("+358409999999", flow.server.payments().get(0).get("msisdn"));
        assertTrue(flow.waitFor(flow.controller.get()::isFinishing));

        // A partial expiry of "1" is left in the card form before recreation. Afterwards the form
        // must again have three fields, with the number kept and the second field visible.
        type(flow.cardForm(PaymentFlow.request("web").build()), "4111111111111111", "1");
        flow.controller.recreate();
        assertTrue(flow.waitFor(() -> PaymentFlow.shown() != null && PaymentFlow.views(PaymentFlow.shown(), EditText.class).size() == 3));
        List<EditText> inputs = PaymentFlow.views(PaymentFlow.shown(), EditText.class);
        assertEquals("4111111111111111", inputs.get(0).getText().toString());
        assertEquals(View.VISIBLE, inputs.get(1).getVisibility());
        // The recreated activity still holds the web service, of type 4, without a new fetch being
        // required.
        assertEquals(4, MpActivity.getService(flow.controller.get()).getServiceType());
    }
}
