/*
 * Checks how Navigator orders are built from a loaded service, how they are saved and found again,
 * and how ResultDeliveryRunnable ends the activity for each billing status. setUp launches a
 * payment for the credits service and waits for its dialog, then takes the service from the
 * activity. The orders use that service's prices, keywords and credit names. order() builds the
 * same credits order at price index 1 with the chosen status.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mobilepay.lib.DbHelper;
import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.Navigator;

@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
    private PaymentFlow flow;
    private MpActivity activity;
    private GameContext service;

    @Before
    public void setUp() throws Exception {
        flow = new PaymentFlow();
        activity = flow.launch(PaymentFlow.request("credits").setDisplayString("Coins").build());
        // Waiting for the payment dialog means the service is taken only after the activity has
        // shown it.
        flow.waitForDialog(4);
        service = MpActivity.getService(activity);
    }

    @After
    public void tearDown() throws Exception {
        flow.close();
    }

    private Navigator order(int status) {
        Navigator order = new Navigator.OrderBuilder(service).setPriceIndex(1).setProduct("coins", 0).build();
        order.setStatus(status);
        return order;
    }

    @Test
    public void orderBuilderTakesTheChosenPriceAndTheOverride() {
        Navigator chosen = new Navigator.OrderBuilder(service).setPriceIndex(2).setDeviceId("d1").build();
        // Price index 2 carries 2.99, 40 credits and keyword PAY GOLD3, and setDeviceId becomes
        // the order's user id.
        assertEquals("2.99", chosen.getPriceAmount());
        assertEquals("40", chosen.getCreditAmount());
        assertEquals("PAY GOLD3", chosen.getKeyword());
        assertEquals("d1", chosen.getUserId());
        // With no index set, the order takes 0.99, the first price.
        assertEquals("0.99", new Navigator.OrderBuilder(service).build().getPriceAmount());
        // A null currency in the override keeps the service's EUR.
        Navigator overridden = new Navigator.OrderBuilder(service).setPriceIndex(2).setPriceOverride("5.00", null).build();
        assertEquals("5.00", overridden.getPriceAmount());
        assertEquals("EUR", overridden.getPriceCurrency());
    }

    @Test
    public void navigatorStorageRoundTrip() {
        DbHelper helper = DbHelper.getInstance(flow.app);
        SQLiteDatabase db = helper.getDatabase();
        Navigator first = order(MpUtils.MESSAGE_STATUS_PENDING);
        first.save(db);
        // Saving the same order again updates its row, so findById below returns the second
        // status.
        first.setStatus(MpUtils.MESSAGE_STATUS_BILLED);
        first.save(db);
        Navigator stored = Navigator.findById(db, first.getId());
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED, stored.getStatus());
        assertEquals("coins", stored.getProductName());
        assertEquals("1.99", stored.getPriceAmount());
        assertEquals("gold", stored.getCreditName());
        assertEquals(first.getTag(), stored.getTag());
        assertEquals(first.getTimestamp(), stored.getTimestamp());
        Navigator newer = order(MpUtils.MESSAGE_STATUS_FAILED);
        newer.save(db);
        // find by service and product returns the newer of the two coins orders.
        assertEquals(newer.getId(), Navigator.find(db, "credits", "coins").getId());
        // Three rows exist although only two orders are saved here, the first of them twice.
        assertEquals(3, Navigator.findAll(db).size());
        helper.close();
    }

    @Test
    public void resultDeliveryHandlesEachStatus() throws Exception {
        new ResultDeliveryRunnable(activity, order(MpUtils.MESSAGE_STATUS_FAILED)).run();
        // A failed order keeps the activity open, sets status 3 without price extras and shows the
        // payment_failed text in a dialog.
        assertFalse(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertFalse(shadowOf(activity).getResultIntent().hasExtra(MpActivity.RESULT_PRICE_AMOUNT));
        assertTrue(PaymentFlow.texts(PaymentFlow.shown()).contains(flow.app.getString(
                flow.app.getResources().getIdentifier("payment_failed", "string", flow.app.getPackageName()))));

        new ResultDeliveryRunnable(activity, order(MpUtils.MESSAGE_STATUS_BILLED)).run();
        assertTrue(activity.isFinishing());
        // Index 1 gives 25 gold at 1.99 EUR, and the success toast names both.
        assertEquals("25", shadowOf(activity).getResultIntent().getStringExtra(MpActivity.RESULT_CREDIT_AMOUNT));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("1.99 EUR"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("25 gold"));

        assertNotNull(flow.cardForm(PaymentFlow.request("web").build()));
        MpActivity web = flow.controller.get();
        // On the web service's activity, reached through its card form, a pending order also
        // finishes it.
        new ResultDeliveryRunnable(web, order(MpUtils.MESSAGE_STATUS_PENDING)).run();
        assertTrue(web.isFinishing());

        MpActivity noService = flow.launch(PaymentFlow.request("sms").build());
        // The same billed credits order delivered to an sms activity shows the already-purchased
        // text instead.
        new ResultDeliveryRunnable(noService, order(MpUtils.MESSAGE_STATUS_BILLED)).run();
        assertEquals(flow.app.getString(flow.app.getResources().getIdentifier("nonconsumable_already_purchased", "string",
                flow.app.getPackageName())), ShadowToast.getTextOfLatestToast());
        MpActivity cancelled = flow.launch(PaymentFlow.request("sms").build());
        // A null order ends the activity cancelled.
        new ResultDeliveryRunnable(cancelled, null).run();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
