package mobilepay.lib.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import billing.MpUtils;
import mobilepay.lib.ActionDialogBuilder;
import mobilepay.lib.DbHelper;
import mobilepay.lib.FetchException;

/**
 * Base of the payment processors. process and performAction return at once; the work runs on a
 * worker thread, since the listener may block it while the user fills in a form. The order's final
 * status is reported once through onOrderStatus, also when shutdown ends the work early.
 */
public abstract class ModelCallback {

    /**
     * What a processor reports.
     */
    public interface Listener {
        void onOrderStatus(Navigator order);

        void onDialogBuilderReady(ActionDialogBuilder builder);

        void onFetchError(FetchException e);

        void onOrderResult(HttpAction action, Navigator order, int requestId);
    }

    protected Context context;
    protected DbHelper dbHelper;
    protected GameContext service;
    protected volatile Listener listener;
    protected final Map<String, String> parameters = new HashMap<String, String>();
    protected volatile Navigator order;
    protected volatile boolean stopped;
    private Thread worker;
    private boolean reported;

    public void init(Context context, DbHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    public void setGameContext(GameContext service) {
        this.service = service;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    /**
     * Starts the payment of that order; extras are added to the parameters.
     */
    public final void process(final Navigator order, Map extras) {
        this.order = order;
        synchronized (this) {
            reported = false;
            if (extras != null) {
                parameters.putAll(extras);
            }
        }
        startWorker(new Runnable() {
            @Override
            public void run() {
                work(order);
            }
        });
    }

    /**
     * Runs one action with the service, the current order and the parameters. The flow ends
     * when the action gave the order a status.
     */
    public void performAction(final GameAction action) {
        startWorker(new Runnable() {
            @Override
            public void run() {
                runAction(action);
                reportIfSettled();
            }
        });
    }

    /**
     * Reports the order once an action gave it a status.
     */
    protected final void reportIfSettled() {
        Navigator current = order;
        if (current != null && current.getStatus() != MpUtils.MESSAGE_STATUS_NOT_SENT) {
            reportStatus();
        }
    }

    /**
     * Stops the work and reports the order's status, if not reported yet.
     */
    public void shutdown() {
        stopped = true;
        Thread running = worker;
        if (running != null && running != Thread.currentThread()) {
            running.interrupt();
        }
        reportStatus();
    }

    /**
     * The processor's work for one order, on the worker thread.
     */
    protected abstract void work(Navigator order);

    protected final void runAction(GameAction action) {
        Map<String, String> data;
        synchronized (this) {
            data = new HashMap<String, String>(parameters);
        }
        action.execute(service, order, data, listener);
    }

    /**
     * Stores the order and reports its status once.
     */
    protected final void reportStatus() {
        Navigator current = order;
        synchronized (this) {
            if (reported || current == null) {
                return;
            }
            reported = true;
        }
        saveOrder();
        Listener l = listener;
        if (l != null) {
            l.onOrderStatus(current);
        }
    }

    protected final void saveOrder() {
        Navigator current = order;
        if (current != null) {
            current.save(dbHelper.getDatabase());
            dbHelper.close();
        }
    }

    private void startWorker(Runnable work) {
        stopped = false;
        worker = new Thread(work, getClass().getSimpleName());
        worker.start();
    }
}
