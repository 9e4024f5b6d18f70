/*
 * Robolectric tests that launch MpActivity through a PaymentFlow helper and check its toasts,
 * dialogs, result intents and queued reports. They cover fetch failures, the widget fallback,
 * errors inside a flow, activity recreation at each stage, request ids, and what leaving the
 * activity starts and stops. Each test gets a new PaymentFlow, which is closed afterwards.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import mobilepay.lib.FetchException;
import mobilepay.lib.model.HttpAction;
import mobilepay.lib.model.StatusQueue;
import mobilepay.lib.model.Widget;

@RunWith(RobolectricTestRunner.class)
public class FetchAndLifecycleTest {
    private PaymentFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new PaymentFlow();
    }

    @After
    public void tearDown() throws Exception {
        // Widget.enabled is static, so a test that sets it would otherwise leak the fallback into
        // later tests.
        Widget.enabled = false;
        flow.close();
    }

    private String text(String key) {
        // The string resource is looked up by name, so expectations follow the app's own texts
        // rather than copies.
        return flow.app.getString(flow.app.getResources().getIdentifier(key, "string", flow.app.getPackageName()));
    }

    private void setCarrier(String operator) {
        // An operator string is MCC followed by MNC. For example, "25001" is MCC 250 with MNC 01,
        // which changes the carrier the fetch sends.
        shadowOf((TelephonyManager) flow.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(operator);
    }

    /**
     * Checks that a failed fetch finishes the activity with RESULT_OK, billing status 0 and the
     * product name, after showing the expected toast. It also checks the count of queued reports.
     */
    private void assertFailsWith(String serviceId, String secret, String message, int reports) throws Exception {
        MpActivity activity = flow.launch(new PaymentRequest.PaymentRequestBuilder().setService(serviceId, secret)
                .setProductName("rod").build());
        assertTrue(serviceId, flow.waitFor(activity::isFinishing));
        assertEquals(serviceId, message, ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("rod", result.getStringExtra(MpActivity.RESULT_PRODUCT_NAME));
        // A fresh queue only sees stored reports after load.
        StatusQueue queue = new StatusQueue(flow.app);
        queue.load();
        assertEquals(reports, queue.size());
    }

    @Test
    public void eachFetchFailureShowsItsMessageAndEndsAsFailure() throws Exception {
        assertFailsWith("nope", "x", "Unknown service", 1);
        assertFailsWith("sms", "wrong", "Wrong app secret", 2);
        assertFailsWith("nodata", "x", text("fetching_fail_no_data"), 3);
        assertFailsWith("unavailable", "x", text("fetching_fail_generic"), 4);
        // The carrier set here stays in effect for the following assertions until it is set again.
        setCarrier("25001");
        assertFailsWith("sms", "sms_secret", "Payments are switched off in your country.", 5);
        setCarrier("310260");
        assertFailsWith("sms", "sms_secret", text("fetching_fail_unsupported_country"), 6);
        setCarrier("24412");
        assertFailsWith("sms", "sms_secret", text("fetching_fail_unsupported_network"), 7);
        // With the server stopped, the fetch cannot connect, which maps to the generic failure
        // text.
        flow.server.stop();
        assertFailsWith("sms", "sms_secret", text("fetching_fail_generic"), 8);
        // SmsSender checks airplane mode before any network call, so the airplane text wins even
        // with the server still stopped.
        Settings.Global.putInt(flow.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertFailsWith("sms", "sms_secret", text("fetching_fail_airplane_mode_enabled"), 9);
    }

    @Test
    public void widgetFallbackShowsTheReasonAndClosingCancels() throws Exception {
        // The "unavailable" service fails its fetch. With the fallback on, the widget dialog shows
        // the failure code in its text instead of a toast.
        Widget.enabled = true;
        MpActivity activity = flow.launch(PaymentFlow.request("unavailable").build());
        Dialog widget = flow.waitForDialog(4);
        assertTrue(PaymentFlow.texts(widget).toString(), PaymentFlow.texts(widget).contains("Payment is not available right now (error 99)."));
        assertNull(shadowOf(activity).getDialogById(0));
        // Button 5 is cancel in the widget dialog, so the flow ends as RESULT_CANCELED.
        widget.findViewById(5).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // A service fetched as type "widget" shows its own price text in the same dialog.
        flow.launch(PaymentFlow.request("widget").build());
        assertTrue(PaymentFlow.texts(flow.waitForDialog(4)).contains("Pay with the web widget."));
    }

    @Test
    public void widgetAcceptOpensTheServerPageAndEndsPending() throws Exception {
        Widget.enabled = true;
        MpActivity activity = flow.launch(PaymentFlow.request("unavailable").setProductName("Rod").build());
        // Button 4 opens the widget page, saves the order as pending and ends the activity.
        flow.waitForDialog(4).findViewById(4).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(MpActivity.getOrder(activity).getTag(), page.getData().getQueryParameter("tag"));
        assertTrue(new String(new URL(page.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("rod"));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(MpUtils.MESSAGE_STATUS_PENDING, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        long id = result.getLongExtra(MpActivity.RESULT_MESSAGEID, -1);
        assertEquals(MpActivity.getOrder(activity).getId(), id);
        // Once the test server marks the order billed, the test expects getPaymentResponse to
        // report billed for the same message id.
        flow.server.markBilled("unavailable", null);
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, MpUtils.getPaymentResponse(flow.app, id).getBillingStatus());
    }

    @Test
    public void errorsDuringAFlowShowTheirOwnToasts() throws Exception {
        MpActivity activity = flow.launch(PaymentFlow.request("dcb").build());
        Dialog form = flow.buyAndWaitForForm();
        PaymentFlow.views(form, EditText.class).get(0).setText("+358401234567");
        PaymentFlow.views(form, CheckBox.class).get(0).setChecked(true);
        // The server is stopped after the form is filled, so only the form's submit hits the
        // connection error.
        flow.server.stop();
        form.findViewById(4).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));
        assertEquals(text("cc_connection_error"), ShadowToast.getTextOfLatestToast());

        // Calls onFetchError directly to check how each code maps to a toast: AIRPLANE_MODE gives
        // the airplane text, and -1 falls back to the unknown-error text.
        activity.onFetchError(new FetchException(FetchException.AIRPLANE_MODE, "Airplane mode", null));
        assertEquals(text("fetching_fail_airplane_mode_enabled"), ShadowToast.getTextOfLatestToast());
        activity.onFetchError(new FetchException(-1, "Server error", null));
        assertEquals(text("cc_unknown_error"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatingWhileFetchingKeepsTheFetch() throws Exception {
        MpActivity first = flow.launch(PaymentFlow.request("sms").build());
        assertTrue(flow.waitFor(() -> MpActivity.isFetching(first)));
        flow.controller.recreate();
        MpActivity second = flow.controller.get();
        assertTrue(PaymentFlow.texts(flow.waitForDialog(4)).contains("Buy for 0.99 EUR, charged to your phone bill."));
        assertEquals(MpActivity.getRequestId(first), MpActivity.getRequestId(second));
    }

    @Test
    public void recreatingOnThePaymentDialogKeepsServiceAndPriceChoice() throws Exception {
        // On the "credits" service, button 7 opens the price choice, and item 0 picks the price
        // that later yields the "PAY GOLD1 " SMS.
        flow.launch(PaymentFlow.request("credits").build());
        flow.waitForDialog(7).findViewById(7).performClick();
        shadowOf((android.app.AlertDialog) PaymentFlow.shown()).clickOnItem(0);
        flow.waitForDialog(4);
        // After recreation, the chosen price's text and SMS must still apply, so the choice
        // survives with the service.
        flow.controller.recreate();
        Dialog dialog = flow.waitForDialog(4);
        assertTrue(PaymentFlow.texts(dialog).contains("Buy gold coins, charged to your phone bill."));
        dialog.findViewById(4).performClick();
        assertTrue(flow.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("PAY GOLD1 "));
    }

    @Test
    public void recreatingWhileProcessingDeliversToTheNewActivity() throws Exception {
        flow.launch(PaymentFlow.request("sms").build());
        flow.waitForDialog(4).findViewById(4).performClick();
        flow.controller.recreate();
        MpActivity second = flow.controller.get();
        assertTrue(flow.waitFor(() -> shadowOf(second).getResultIntent() != null));
        // A billing status of 1 reaching the second activity shows that a result produced after
        // recreation is delivered to the new instance.
        assertEquals(1, shadowOf(second).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void resultsForAnotherRequestAreDroppedAndEachFlowHasItsOwnId() throws Exception {
        MpActivity activity = flow.launch(PaymentFlow.request("sms").build());
        flow.waitForDialog(4);
        MpActivity other = flow.launch(PaymentFlow.request("sms").build());
        assertNotEquals(MpActivity.getRequestId(activity), MpActivity.getRequestId(other));
        // A result tagged with a request id other than the activity's own, here its id plus 100,
        // must be ignored and leave the activity running.
        activity.onOrderResult(new HttpAction("charge"), MpActivity.getOrder(activity), MpActivity.getRequestId(activity) + 100);
        assertFalse(activity.isFinishing());
        activity.onOrderResult(new HttpAction("charge"), MpActivity.getOrder(activity), MpActivity.getRequestId(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingEndsTheSessionStartsTheUpdateSetsTheFinishKeyAndStopsOnlyItsService() throws Exception {
        // The first activity and its controller are kept, so it is still open when the second one
        // leaves.
        MpActivity other = flow.launch(PaymentFlow.request("sms").build());
        org.robolectric.android.controller.ActivityController<MpActivity> otherController = flow.controller;
        flow.waitForDialog(4);
        ShadowLog.clear();
        // EXTRA_UI_FINISH_KEY names a preference that leaving sets to true. Here that preference
        // is "payment_done".
        Intent intent = PaymentFlow.request("sms").setProductName("rod").build().toIntent(flow.app)
                .putExtra(MpActivity.EXTRA_UI_FINISH_KEY, "payment_done");
        flow.controller = org.robolectric.Robolectric.buildActivity(MpActivity.class, intent).setup();
        flow.waitFor(() -> MpActivity.getService(flow.controller.get()) != null);
        flow.waitForDialog(4).findViewById(5).performClick();
        // The shared service's listener is pointed back at the first activity before the second is
        // destroyed.
        flow.service.setListener(other);
        flow.controller.pause().stop().destroy();
        assertTrue(flow.waitFor(() -> ShadowLog.getLogsForTag("MpAnalytics").stream().anyMatch(l -> l.msg.startsWith("session ended"))));
        assertTrue(flow.otherServices.stream().anyMatch(i -> i.getComponent().getClassName().equals(StatusUpdateService.class.getName())));
        assertTrue(flow.app.getSharedPreferences("com.renberio.android.PREFS", 0).getBoolean("payment_done", false));
        // While the first activity is still open, destroying the second must not stop the shared
        // service.
        assertFalse(shadowOf(flow.service).isStoppedBySelf());

        other.finishCancelled();
        otherController.pause().stop().destroy();
        // Only after the first activity also finishes and is destroyed does the service stop
        // itself.
        assertTrue(shadowOf(flow.service).isStoppedBySelf());
    }
}
