/*
 * Drives MpActivity's SMS payment screens end to end through PaymentFlow. Each test launches a
 * request, waits for the payment dialog and clicks views by their ids, then checks the sent SMS,
 * the dialog texts, toasts and the activity's result. View 4 starts the purchase, 5 cancels on the
 * payment dialog, 6 steps through the information dialogs and 7 opens the price choice. Whether a
 * purchase ends billed or pending is set beforehand on the server with markBilled. The last test
 * checks the errors PaymentRequest's builder raises for incomplete requests.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import mobilepay.lib.model.StatusQueue;

@RunWith(RobolectricTestRunner.class)
public class SmsPaymentTest {
    private PaymentFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new PaymentFlow();
    }

    @After
    public void tearDown() throws Exception {
        flow.close();
    }

    private Dialog paymentDialog(PaymentRequest request) throws Exception {
        flow.launch(request);
        // Waits for a dialog holding view 4, so the loading dialog shown first is passed over.
        return flow.waitForDialog(4);
    }

    private Intent waitForResult(MpActivity activity) throws Exception {
        // Waits for the result rather than for finishing, since a pending payment sets its result
        // while a dialog is still up.
        assertTrue(flow.waitFor(() -> shadowOf(activity).getResultIntent() != null));
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void launchShowsPaymentDialogWithServicePriceText() throws Exception {
        Dialog dialog = paymentDialog(PaymentFlow.request("sms").build());
        assertTrue(PaymentFlow.texts(dialog).toString(),
                PaymentFlow.texts(dialog).contains("Buy for 0.99 EUR, charged to your phone bill."));
    }

    @Test
    public void buyingSendsTheSmsAndAPendingPaymentShowsThePendingDialog() throws Exception {
        Dialog dialog = paymentDialog(PaymentFlow.request("sms").setProductName("rod").build());
        MpActivity activity = flow.controller.get();
        dialog.findViewById(4).performClick();
        // The click brings up the processing dialog at once, without idling the looper.
        Dialog processing = PaymentFlow.shown();
        assertEquals("Processing your payment…", ((TextView) processing.findViewById(1)).getText().toString());
        // Five seconds of main-looper time switch its text to the longer-wait message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Still processing, please wait…", ((TextView) processing.findViewById(1)).getText().toString());

        Intent result = waitForResult(activity);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The purchase goes out as an SMS to 17999 whose text starts with the keyword.
        assertEquals("17999", sms.getDestinationAddress());
        assertTrue(sms.getText().startsWith("PAY SMS "));
        // No markBilled was set, so the result reports status 1 with a positive stored message id.
        assertEquals(1, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("rod", result.getStringExtra(MpActivity.RESULT_PRODUCT_NAME));
        assertEquals("sms", result.getStringExtra(MpActivity.RESULT_SERVICE_ID));
        assertTrue(result.getLongExtra(MpActivity.RESULT_MESSAGEID, -1) > 0);
        assertTrue(PaymentFlow.texts(PaymentFlow.shown()).contains("Your payment is on its way."));
        // "PAY SMS " is 8 characters; what follows is the tag the server recorded for this
        // payment.
        assertEquals(sms.getText().substring(8), flow.server.payments().get(0).get("tag"));
    }

    @Test
    public void billedPaymentEndsWithSuccessToastAndResult() throws Exception {
        flow.server.markBilled("sms", "rod");
        Dialog dialog = paymentDialog(PaymentFlow.request("sms").setProductName("rod").setDisplayString("Golden rod").build());
        MpActivity activity = flow.controller.get();
        dialog.findViewById(4).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));

        // A billed purchase finishes with RESULT_OK, and the response read from the intent carries
        // the service's price.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PaymentResponse response = new PaymentResponse(shadowOf(activity).getResultIntent());
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, response.getBillingStatus());
        assertEquals("0.99", response.getPriceAmount());
        assertEquals("EUR", response.getPriceCurrency());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("0.99 EUR"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Golden rod"));
    }

    @Test
    public void confirmationAndInformationDialogsLeadToThePayment() throws Exception {
        Dialog dialog = paymentDialog(PaymentFlow.request("confirm").build());
        // The confirm service labels view 4 Subscribe; view 6 leads first to the renewal terms,
        // then to the weekly price.
        assertEquals("Subscribe", ((Button) dialog.findViewById(4)).getText().toString());
        dialog.findViewById(6).performClick();
        Dialog checkout = PaymentFlow.shown();
        assertTrue(PaymentFlow.texts(checkout).contains("The subscription renews every week until you send STOP to 17999."));
        checkout.findViewById(6).performClick();
        Dialog price = PaymentFlow.shown();
        assertTrue(PaymentFlow.texts(price).contains("Subscribe for 2.00 EUR a week."));
        // Buying from the price dialog opens a disclosure dialog with view 5, whose view 4 finally
        // sends the PAY WEEK SMS.
        price.findViewById(4).performClick();
        Dialog disclosure = PaymentFlow.shown();
        assertNotNull(disclosure.findViewById(5));
        disclosure.findViewById(4).performClick();
        assertTrue(flow.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("PAY WEEK "));
    }

    @Test
    public void cancellingEndsCancelledAndQueuesOneReport() throws Exception {
        Dialog dialog = paymentDialog(PaymentFlow.request("sms").setProductName("rod").build());
        MpActivity activity = flow.controller.get();
        dialog.findViewById(5).performClick();

        // Cancelling finishes at once, without idling the looper, with status 0 and the request's
        // product and service.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("rod", result.getStringExtra(MpActivity.RESULT_PRODUCT_NAME));
        assertEquals("sms", result.getStringExtra(MpActivity.RESULT_SERVICE_ID));
        StatusQueue queue = new StatusQueue(activity);
        queue.load();
        // One cancel report is stored in the status queue for later sending.
        assertEquals(1, queue.size());
    }

    @Test
    public void backingOutOfLoadingEndsCancelled() throws Exception {
        MpActivity activity = flow.launch(PaymentFlow.request("sms").build());
        // Right after launch the shown dialog is the loading one; cancelling it, as the back key
        // does, ends the activity cancelled.
        PaymentFlow.shown().cancel();
        assertTrue(flow.waitFor(activity::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void virtualCreditsChoosePriceScaledByMultiplier() throws Exception {
        flow.server.markBilled("credits", null);
        Dialog dialog = paymentDialog(PaymentFlow.request("credits").setCreditsMultiplier(2).build());
        MpActivity activity = flow.controller.get();
        // 0 is View.VISIBLE, so the price chooser is shown for the credits service.
        assertEquals(0, dialog.findViewById(7).getVisibility());
        dialog.findViewById(7).performClick();
        AlertDialog choice = (AlertDialog) PaymentFlow.shown();
        ListView list = choice.getListView();
        assertEquals(3, list.getCount());
        // The chooser lists three prices with index 1 checked; the first entry reads 20 gold with
        // multiplier 2 applied.
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals("20 gold", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        shadowOf(choice).clickOnItem(0);
        // Picking an entry returns to the payment dialog, found again by view 7.
        flow.waitForDialog(7).findViewById(4).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));

        Intent result = shadowOf(activity).getResultIntent();
        // The first nine characters are the keyword of price index 0.
        assertEquals("PAY GOLD1", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().substring(0, 9));
        assertEquals("0.99", result.getStringExtra(MpActivity.RESULT_PRICE_AMOUNT));
        assertEquals("gold", result.getStringExtra(MpActivity.RESULT_CREDIT_NAME));
        // The price stays 0.99 while the credit amount, 20, is the scaled one.
        assertEquals("20", result.getStringExtra(MpActivity.RESULT_CREDIT_AMOUNT));
    }

    @Test
    public void nonConsumableAlreadyBilledEndsAtOnce() throws Exception {
        flow.server.markBilled("sms", "boat");
        flow.server.addPayment("sms", "boat", mobilepay.lib.DeviceInfo.getDeviceId(flow.app), "0.99", "EUR");
        // Requested as Boat but reported as boat, so the name is matched regardless of case, and
        // the activity finishes without running the purchase.
        MpActivity activity = flow.launch(PaymentFlow.request("sms").setType(MpUtils.PRODUCT_TYPE_NON_CONSUMABLE)
                .setProductName("Boat").build());
        assertTrue(flow.waitFor(activity::isFinishing));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("boat", result.getStringExtra(MpActivity.RESULT_PRODUCT_NAME));
        // No dialog with a buy button is on screen when it ends.
        assertNull(PaymentFlow.shown().findViewById(4));
    }

    @Test
    public void nonConsumableNotBilledRunsTheFlowButNotOnVirtualCredits() throws Exception {
        flow.server.markBilled("sms", "other");
        paymentDialog(PaymentFlow.request("sms").setType(MpUtils.PRODUCT_TYPE_NON_CONSUMABLE).setProductName("boat").build());
        // A billed mark on another product does not stop the flow for boat.
        assertFalse(flow.controller.get().isFinishing());

        MpActivity credits = flow.launch(PaymentFlow.request("credits").setType(MpUtils.PRODUCT_TYPE_NON_CONSUMABLE)
                .setProductName("boat").build());
        assertTrue(flow.waitFor(credits::isFinishing));
        // On the credits service a non-consumable request is refused with a toast and ends
        // cancelled.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("non-consumable payments are not supported"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(credits).getResultCode());
    }

    @Test
    public void buildChecksServiceSecretAndProductName() {
        // A null service id, an empty secret and a non-consumable type without a product name each
        // make build fail with its own message.
        assertBuildFails(new PaymentRequest.PaymentRequestBuilder().setService(null, "s"), "No serviceId set");
        assertBuildFails(new PaymentRequest.PaymentRequestBuilder().setService("sms", ""), "No in-app secret set");
        assertBuildFails(PaymentFlow.request("sms").setType(MpUtils.PRODUCT_TYPE_NON_CONSUMABLE),
                "Payment is non-consumable but no valid product name was specified.");
    }

    /**
     * Passes only when build throws IllegalStateException with exactly this message; a successful
     * build fails the test.
     */
    private static void assertBuildFails(PaymentRequest.PaymentRequestBuilder builder, String message) {
        try {
            builder.build();
        } catch (IllegalStateException e) {
            assertEquals(message, e.getMessage());
            return;
        }
        throw new AssertionError("built");
    }
}
