/*
 * Checks the static MpUtils helpers against a fresh PaymentFlow for each test, which provides a
 * local billing server, a carrier and a bound MpService under Robolectric. Each test seeds the
 * server with payments or billed marks. It then reads results through MpUtils and compares them
 * with the local database, the server's records, the broadcasts sent or the StatusUpdateService.
 * Calls that block on the network run through inBackground, so the main looper keeps turning while
 * a worker waits. history() is also called for its side effect of storing the service's payments
 * locally, which later local and lookup calls rely on.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobilepay.lib.AppConfig;
import mobilepay.lib.DbHelper;
import mobilepay.lib.DeviceInfo;
import mobilepay.lib.LocalStrings;
import mobilepay.lib.model.Navigator;
import mobilepay.lib.model.ServiceXmlCache;
import mobilepay.lib.model.StatusQueue;

@RunWith(RobolectricTestRunner.class)
public class MpUtilsTest {
    private PaymentFlow flow;
    /**
     * Passed to addPayment so that the seeded payments carry the same device id the app reports.
     */
    private String device;

    @Before
    public void setUp() throws Exception {
        flow = new PaymentFlow();
        device = DeviceInfo.getDeviceId(flow.app);
    }

    @After
    public void tearDown() throws Exception {
        flow.close();
    }

    private List<PaymentResponse> history(String serviceId) {
        return MpUtils.getPurchaseHistory(flow.app, serviceId, serviceId + "_secret", 10);
    }

    private int local(String product) {
        // Reads the stored status for service "sms" without asking the server, so it lags behind
        // markBilled until remote or history refreshes the row.
        return MpUtils.getLocalNonConsumablePaymentStatus(flow.app, "sms", product);
    }

    private int remote(String product) {
        return MpUtils.getNonConsumablePaymentStatus(flow.app, "sms", "sms_secret", product);
    }

    /** Runs the call on a worker thread while the main looper turns, as an app would. */
    @SuppressWarnings("unchecked")
    private <T> T inBackground(Callable<T> call) throws Exception {
        // One slot holds either the value or the thrown error, so a single non-null check marks
        // completion; a call that returns null is never seen as done and fails after the
        // ten-second wait.
        AtomicReference<Object> result = new AtomicReference<Object>();
        new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Throwable e) {
                result.set(e);
            }
        }).start();
        // waitFor turns the main looper in 50 ms steps, so anything the worker posts to the main
        // thread runs while the test waits.
        assertTrue(flow.waitFor(() -> result.get() != null));
        if (result.get() instanceof Throwable) {
            // Rethrows the worker's failure on the test thread with its cause, so an assertion
            // inside the call fails the test.
            throw new AssertionError((Throwable) result.get());
        }
        return (T) result.get();
    }

    private List<Intent> broadcasts() {
        // Robolectric records every broadcast the app sends, whether or not a receiver takes it;
        // only payment-status ones are kept.
        return shadowOf(flow.app).getBroadcastIntents().stream()
                .filter(i -> Navigator.ACTION_PAYMENT_STATUS.equals(i.getAction())).collect(Collectors.toList());
    }

    private Intent buy(String product) throws Exception {
        // Clicks view 4, the buy button, on the payment dialog, waits until the activity finishes
        // and returns the result it set.
        MpActivity activity = flow.launch(PaymentFlow.request("sms").setProductName(product).build());
        flow.waitForDialog(4).findViewById(4).performClick();
        assertTrue(flow.waitFor(activity::isFinishing));
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void paymentResponseRefreshesAStoredPendingMessage() throws Exception {
        flow.server.addPayment("sms", "rod", device, "0.99", "EUR");
        // history stores the pending payment locally and gives its message id; marking it billed
        // afterwards leaves the stored row pending until something refreshes it.
        long id = history("sms").get(0).getMessageId();
        flow.server.markBilled("sms", "rod");
        // The server's own record supplies the payment code and timestamp, which the test cannot
        // know in advance.
        Map<String, String> heard = flow.server.payments().get(0);

        PaymentResponse r = MpUtils.getPaymentResponse(flow.app, id);
        // Expects status 2 and every field as the server holds it, with the date equal to the
        // recorded timestamp in milliseconds.
        assertEquals(Arrays.asList(id, 2, "rod", heard.get("code"), device, "sms", "0.99", "EUR", Long.valueOf(heard.get("timestamp"))),
                Arrays.asList(r.getMessageId(), r.getBillingStatus(), r.getProductName(), r.getPaymentCode(), r.getUserId(),
                        r.getServiceId(), r.getPriceAmount(), r.getPriceCurrency(), r.getDate().getTime()));
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, local("rod"));
        try {
            // An id 100 past a known one has no row and raises IllegalArgumentException with this
            // exact message.
            MpUtils.getPaymentResponse(flow.app, id + 100);
            throw new AssertionError("found");
        } catch (IllegalArgumentException e) {
            assertEquals("Message with id=" + (id + 100) + " not found", e.getMessage());
        }
    }

    @Test
    public void purchaseHistoryListsPendingAndBilledPaymentsOfTheServiceOnly() throws Exception {
        // Marking before adding makes boat billed on the server while rod stays pending.
        flow.server.markBilled("sms", "boat");
        flow.server.addPayment("sms", "rod", device, "0.99", "EUR");
        flow.server.addPayment("sms", "boat", device, "0.99", "EUR");
        flow.server.addPayment("credits", "gold", device, "1.99", "EUR");
        assertEquals(1, history("credits").size());
        DbHelper helper = DbHelper.getInstance(flow.app);
        // Rows written straight into the messages table with NOT_SENT and FAILED statuses, which
        // the sms history must leave out.
        for (int status : new int[] {MpUtils.MESSAGE_STATUS_NOT_SENT, MpUtils.MESSAGE_STATUS_FAILED}) {
            ContentValues v = new ContentValues();
            v.put("service_id", "sms");
            v.put("product_name", "net" + status);
            v.put("status", status);
            helper.getDatabase().insert("messages", null, v);
            // Closed after each insert; getDatabase is called again on the next pass.
            helper.close();
        }

        // Only the two server payments remain, in the order added: rod pending with 1, boat billed
        // with 2, and no credits row.
        assertEquals("[rod 1 sms, boat 2 sms]", history("sms").stream()
                .map(r -> r.getProductName() + " " + r.getBillingStatus() + " " + r.getServiceId()).collect(Collectors.toList()).toString());
    }

    @Test
    public void nonConsumableStatusReadsLocallyAndAsksTheServerUnlessBilled() throws Exception {
        flow.server.markBilled("sms", "rod");
        flow.server.addPayment("sms", "rod", device, "0.99", "EUR");
        flow.server.addPayment("sms", "boat", device, "0.99", "EUR");
        // Nothing is stored for rod yet, so the local read gives NOT_SENT even though the server
        // has it billed.
        assertEquals(MpUtils.MESSAGE_STATUS_NOT_SENT, local(" Rod "));
        // The name is padded and capitalised, yet the answer matches rod and is stored, as the
        // upper-case local read on the next line shows.
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, remote(" Rod "));
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, local("ROD"));

        history("sms");
        assertEquals(MpUtils.MESSAGE_STATUS_PENDING, remote("Boat"));
        flow.server.markBilled("sms", "boat");
        // local does not contact the server, so it keeps reporting pending after markBilled.
        assertEquals(MpUtils.MESSAGE_STATUS_PENDING, local("boat"));
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, remote("boat"));
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, local("boat"));
    }

    @Test
    public void supportedOperatorDependsOnTheCarrierAndTheTimeout() throws Exception {
        assertTrue(inBackground(() -> MpUtils.isSupportedOperator(flow.app, "sms", "sms_secret")));
        // Switches the simulated network operator to another code, for which the call returns
        // false.
        shadowOf((TelephonyManager) flow.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("24406");
        assertFalse(inBackground(() -> MpUtils.isSupportedOperator(flow.app, "sms", "sms_secret", 5000)));

        // A server that takes the call and never answers: the wait lasts one second at least.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 takes a free port, and with a backlog of 1 on loopback the connection is
            // accepted but no response is ever written; serverUrl is static and the next
            // PaymentFlow sets it again.
            AppConfig.serverUrl = "http://127.0.0.1:" + silent.getLocalPort();
            long waited = inBackground(() -> {
                long start = System.currentTimeMillis();
                // A 200 ms timeout still yields false, and the measured time shows the wait did
                // not end before one second.
                assertFalse(MpUtils.isSupportedOperator(flow.app, "sms", "sms_secret", 200));
                return System.currentTimeMillis() - start;
            });
            assertTrue(String.valueOf(waited), waited >= 1000 && waited < 3000);
        }
    }

    @Test
    public void priceDataComesFromTheCacheOrAFetchOrIsEmpty() throws Exception {
        assertEquals(Arrays.asList("0.99 EUR", "1.99 EUR", "2.99 EUR"), MpUtils.getFetchedPriceData(flow.app, "credits", "credits_secret"));
        // The fetch runs asynchronously; the test sees it complete when the cached service version
        // for the current carrier appears.
        MpUtils.fetchPaymentData(flow.app, "sms", "sms_secret");
        assertTrue(flow.waitFor(() -> "3".equals(ServiceXmlCache.readCachedVersion(flow.app, "sms", DeviceInfo.getCarrierInfo(flow.app)))));
        assertEquals("1", ServiceXmlCache.readCachedVersion(flow.app, "credits", DeviceInfo.getCarrierInfo(flow.app)));

        flow.server.stop();
        // With the server stopped, the sms prices come from the cache written above.
        assertEquals(Arrays.asList("0.99 EUR"), MpUtils.getFetchedPriceData(flow.app, "sms", "sms_secret"));
        // confirm was never fetched and the server is down, so the result is an empty list.
        assertTrue(MpUtils.getFetchedPriceData(flow.app, "confirm", "confirm_secret").isEmpty());
    }

    @Test
    public void resourcePathOverridesTextsAtOnceAndInThePaymentDialog() throws Exception {
        File texts = new File(flow.app.getFilesDir(), "texts.properties");
        try (FileOutputStream out = new FileOutputStream(texts)) {
            out.write("accept_and_buy=Pay by phone\n".getBytes(StandardCharsets.UTF_8));
        }
        MpUtils.setResourcePath(flow.app, texts.getPath());
        try {
            assertEquals("Pay by phone", LocalStrings.get(flow.app, "accept_and_buy", new String[0]));
            // Keys the file lacks fall back to the bundled text.
            assertEquals("Cancel", LocalStrings.get(flow.app, "cancel", new String[0]));
            flow.launch(PaymentFlow.request("sms").build());
            assertEquals("Pay by phone", ((Button) flow.waitForDialog(4).findViewById(4)).getText().toString());
        } finally {
            // Reset in finally so that a failed assertion does not leave the override set.
            MpUtils.setResourcePath(flow.app, null);
        }
    }

    @Test
    public void paymentBroadcastOnceEnabledCarriesTheResultUnderThePermission() throws Exception {
        flow.server.markBilled("sms", null);
        assertFalse(MpUtils.isPaymentBroadcastEnabled(flow.app));
        buy("rod");
        // A purchase made with broadcasts off sends no payment-status broadcast.
        assertTrue(broadcasts().isEmpty());

        // A permission the app does not hold: recorded, but no receiver of the app gets it.
        MpUtils.enablePaymentBroadcast(flow.app, "example.permission.PAYMENT_STATUS");
        assertTrue(MpUtils.isPaymentBroadcastEnabled(flow.app));
        List<Intent> received = new ArrayList<Intent>();
        flow.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(Navigator.ACTION_PAYMENT_STATUS));
        Intent result = buy("boat");
        assertEquals(1, broadcasts().size());
        Intent sent = broadcasts().get(0);
        // Every extra of the activity result appears in the broadcast with the same value,
        // compared as strings.
        for (String key : result.getExtras().keySet()) {
            assertEquals(key, String.valueOf(result.getExtras().get(key)), String.valueOf(sent.getExtras().get(key)));
        }
        assertEquals("boat", sent.getStringExtra(MpActivity.RESULT_PRODUCT_NAME));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void statusUpdateServiceSendsReportsRefreshesPendingAndStops() throws Exception {
        flow.server.addPayment("sms", "rod", device, "0.99", "EUR");
        flow.server.addPayment("sms", "boat", device, "0.99", "EUR");
        history("sms");
        // Queues a cancel report for product net that the service has to send.
        Navigator.reportCancelled(flow.app, "sms", "net");
        flow.server.markBilled("sms", "rod");
        MpUtils.enablePaymentBroadcast(flow.app, "com.renberio.fishingonline.PAYMENT_BROADCAST_PERMISSION");

        StatusUpdateService service = Robolectric.buildService(StatusUpdateService.class).create().get();
        // A null intent with start id 1; the service is expected to stop itself with that same id
        // when done.
        service.onStartCommand(null, 0, 1);
        assertTrue(flow.waitFor(() -> shadowOf(service).isStoppedBySelf()));
        assertEquals(1, shadowOf(service).getStopSelfId());

        Map<String, String> report = flow.server.reports().get(0);
        assertEquals("1 sms net cancel", flow.server.reports().size() + " " + report.get("sid") + " " + report.get("product")
                + " " + report.get("event"));
        StatusQueue queue = new StatusQueue(flow.app);
        queue.load();
        assertEquals(0, queue.size());
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, local("rod"));
        // rod follows the server to billed, while boat is still pending there and stays pending.
        assertEquals(MpUtils.MESSAGE_STATUS_PENDING, local("boat"));
        // Only rod, whose status changed, is broadcast, and it carries the billed status.
        assertEquals(1, broadcasts().size());
        assertEquals("rod", broadcasts().get(0).getStringExtra(MpActivity.RESULT_PRODUCT_NAME));
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, broadcasts().get(0).getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }
}
