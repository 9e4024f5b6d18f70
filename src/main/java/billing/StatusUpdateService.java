/*
 * A started service: start asks the system to run it, and onStartCommand runs update on a new
 * thread, then stops itself with that start's id, so a later overlapping start keeps it alive.
 * update first sends the status queue, then asks the payment status updater about each stored
 * message still pending. Binding is refused, and START_NOT_STICKY lets the system leave it stopped
 * after killing its process.
 */
package billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import mobilepay.lib.DbHelper;
import mobilepay.lib.PaymentStatusUpdater;
import mobilepay.lib.model.Navigator;
import mobilepay.lib.model.StatusQueue;

/**
 * Sends the queued reports and refreshes the pending messages in the background, then stops. A
 * message whose status changed is broadcast when the app enabled it.
 */
public class StatusUpdateService extends Service {

    static void start(Context context) {
        context.startService(new Intent(context, StatusUpdateService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                update();
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    final void update() {
        new StatusQueue(this).send();
        DbHelper helper = DbHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = helper.getDatabase();
        PaymentStatusUpdater updater = new PaymentStatusUpdater(this, db);
        for (Navigator msg : Navigator.findAll(db)) {
            // The status is read again after update, so a message is broadcast only when update
            // returned true and the message actually left the pending status.
            if (msg.getStatus() == MpUtils.MESSAGE_STATUS_PENDING && updater.update(msg)
                    && msg.getStatus() != MpUtils.MESSAGE_STATUS_PENDING) {
                msg.sendPaymentBroadcast(this);
            }
        }
        helper.close();
    }
}
