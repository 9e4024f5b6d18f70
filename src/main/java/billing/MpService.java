/*
 * Background service that owns one payment processor and relays between it and the UI. A start
 * intent carrying a parameters bundle builds the game context, picks a processor by service type
 * and sets the carrier codes. Later calls feed that processor messages, parameters and actions.
 * Processor callbacks are forwarded to the main thread through a handler. onDialogBuilderReady
 * then blocks on lock until applyParameters or handleAction notifies it. Purchases are looked up
 * or recorded in the local database, and they are broadcast when billed or recently pending.
 */
package billing;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;

import mobilepay.lib.ActionDialogBuilder;
import mobilepay.lib.CarrierInfo;
import mobilepay.lib.DbHelper;
import mobilepay.lib.DeviceInfo;
import mobilepay.lib.FetchException;
import mobilepay.lib.PaymentStatusUpdater;
import mobilepay.lib.PurchaseRecordWriter;
import mobilepay.lib.model.GameAction;
import mobilepay.lib.model.HttpAction;
import mobilepay.lib.model.MessageChecker;
import mobilepay.lib.model.ModelCallback;
import mobilepay.lib.model.Navigator;

public class MpService extends Service implements ModelCallback.Listener {

    /**
     * Gives a bound client in the same process direct access to this service instance.
     */
    public final class LocalBinder extends Binder {
        final MpService mpService = MpService.this;
    }

    private final Binder binder = new LocalBinder();
    /**
     * Tied to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    private ModelCallback processor = null;
    mobilepay.lib.model.GameContext serviceParams;
    ModelCallback.Listener listener = null;
    /**
     * Passed along with every message in processMessage; null until setExtras is called.
     */
    Map extras = null;
    /**
     * Monitor shared by onDialogBuilderReady, which waits on it, and by applyParameters and
     * handleAction, which notify it.
     */
    Object lock = new Object();
    /**
     * Holds the id from the most recent onOrderResult; volatile so other threads reading it see
     * the latest write.
     */
    volatile int requestId;

    public MpService() {
        super();
        requestId = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public final synchronized void setExtras(Map params) {
        extras = params;
    }

    public final synchronized void setListener(ModelCallback.Listener l) {
        listener = l;
    }

    public final ModelCallback.Listener getListener() {
        return listener;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // Not sticky: after being killed, the service is not restarted with a null intent unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        // Intents without this bundle leave the processor and parameters untouched; a bundle with
        // no prices still replaces serviceParams but keeps the current processor.
        Bundle paramsBundle = intent.getBundleExtra("com.renberio.android.extra.SERVICE");
        if (paramsBundle != null) {
            serviceParams = new mobilepay.lib.model.GameContext(this, paramsBundle);
            if (serviceParams.getPriceCount() > 0) {
                // Each bundle with prices gets a fresh processor, and the old one is shut down and
                // detached first.
                if (processor != null)
                    releaseProcessor();
                if (processor == null) {
                    // Type 1 and type 4 get dedicated managers; any other value falls back to the
                    // general manager.
                    if (serviceParams.getServiceType() == 1)
                        processor = new mobilepay.lib.model.DirectPaymentManager();
                    else
                        if (serviceParams.getServiceType() == 4)
                            processor = new mobilepay.lib.model.WebPaymentManager();
                        else
                            processor = new mobilepay.lib.model.PaymentManager();
                    // The order is init with the shared database helper, then context, then
                    // listener.
                    processor.init(this, DbHelper.getInstance(getApplicationContext()));
                    processor.setGameContext(serviceParams);
                    processor.setListener(this);
                }
                CarrierInfo carrier = DeviceInfo.getCarrierInfo(this);
                processor.setParameter("mcc", carrier.getMcc());
                processor.setParameter("mnc", carrier.getMnc());
            }
        }
    }

    public final void processMessage(Navigator msg) {
        // Needs a processor created by a start intent with prices; before that, processor is null
        // and this throws NullPointerException.
        processor.process(msg, extras);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseProcessor();
    }

    private void releaseProcessor() {
        if (processor != null) {
            processor.shutdown();
            processor.setListener(null);
            processor = null;
        }
    }

    public final void cancelMessage(Navigator msg) {
        // Locks the message so the status change does not interleave with other code synchronized
        // on it; only service types 1 and 4 reset the status to not sent.
        synchronized (msg) {
            if (serviceParams.getServiceType() == 1 ||
                    serviceParams.getServiceType() == 4)
                msg.setStatus(MpUtils.MESSAGE_STATUS_NOT_SENT);
        }
        if (processor != null) {
            if (processor instanceof mobilepay.lib.model.DirectPaymentManager)
                ((mobilepay.lib.model.DirectPaymentManager) processor).cancel();
            else
                if (processor instanceof mobilepay.lib.model.WebPaymentManager)
                    ((mobilepay.lib.model.WebPaymentManager) processor).cancel();
            // The processor is shut down but not cleared, so later calls still reach this
            // instance.
            processor.shutdown();
        }
    }

    @Override
    public final void onOrderStatus(final Navigator order) {
        // Broadcasts first, then starts the status update service if any messages are still
        // pending, then posts the UI update.
        order.sendPaymentBroadcast(this);
        MessageChecker checker = new MessageChecker(this);
        checker.check();
        if (checker.getPendingCount() > 0)
            StatusUpdateService.start(this);
        handler.post(new OrderStatusRunnable(this, order));
    }

    private boolean deliverMessage(Navigator msg) {
        boolean success = false;
        if (msg != null) {
            if (msg.getStatus() == MpUtils.MESSAGE_STATUS_BILLED) {
                success = true;
                msg.sendPaymentBroadcast(this);
                handler.post(new OrderStatusRunnable(this, msg));
            }
            else
                if (msg.getStatus() == MpUtils.MESSAGE_STATUS_PENDING && System.currentTimeMillis() - msg.getTimestamp() < 3 * 60 * 60 * 1000) {
                    final DbHelper helper = DbHelper.getInstance(getApplicationContext());
                    final SQLiteDatabase db = helper.getDatabase();
                    PaymentStatusUpdater statusUpdater = new PaymentStatusUpdater(this, db);
                    statusUpdater.update(msg);
                    // Success counts a message still pending after the refresh as well as a billed
                    // one.
                    if (msg.getStatus() == MpUtils.MESSAGE_STATUS_PENDING || msg.getStatus() == MpUtils.MESSAGE_STATUS_BILLED) {
                        success = true;
                        msg.sendPaymentBroadcast(this);
                        handler.post(new OrderStatusRunnable(this, msg));
                    }
                    else helper.close();
                }
        }
        return success;
    }

    // Looks the purchase up in the local database first
    public final boolean processPurchase(String productName, String serviceId, String appSecret) {
        // Returns whatever deliverMessage returns; a record that is still not found after writing
        // yields false.
        DbHelper helper = DbHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = helper.getDatabase();
        Navigator msg = Navigator.find(db, serviceId, productName);
        if (msg != null)
            helper.close();
        else {
            // Otherwise records it and looks it up again
            PurchaseRecordWriter writer = new PurchaseRecordWriter(this, db);
            writer.record(serviceId, appSecret, productName);
            msg = Navigator.find(db, serviceId, productName);
            helper.close();
        }
        return deliverMessage(msg);
    }

    public final void applyParameters(Map params) {
        // Keys and values must be Strings or a ClassCastException is thrown; the notify then
        // resumes a thread blocked in onDialogBuilderReady.
        for (Object key: params.keySet()) processor.setParameter((String) key, (String) params.get(key));
        synchronized (lock) {
            // notify wakes a single waiter, and a signal sent while nobody waits is lost.
            lock.notify();
        }
    }

    public final void handleAction(GameAction action) {
        processor.performAction(action);
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public final void onDialogBuilderReady(ActionDialogBuilder builder) {
        // The calling thread blocks after posting; if it were the main thread, the posted runnable
        // could not run while the wait lasts.
        handler.post(new DialogBuilderRunnable(this, builder));
        synchronized (lock) {
            try {
                // An interrupt ends the wait silently and the callback returns as if resumed.
                lock.wait();
            } catch (InterruptedException e) {}
        }
    }

    @Override
    public final void onFetchError(FetchException e) {
        handler.post(new FetchErrorRunnable(this, e));
    }

    @Override
    public final void onOrderResult(HttpAction httpAction, Navigator order, int requestId) {
        // Each order result runs on its own new thread, and the id is stored before that thread
        // starts.
        this.requestId = requestId;
        new OrderResultThread(this, order, httpAction, requestId).start();
    }
}
