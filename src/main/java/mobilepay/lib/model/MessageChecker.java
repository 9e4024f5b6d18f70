/*
 * check loads every stored message through Navigator.findAll and counts those with pending status,
 * closing the helper afterward. getPendingCount returns that count, which is 0 until check has
 * run.
 */
package mobilepay.lib.model;

import android.content.Context;

import billing.MpUtils;
import mobilepay.lib.DbHelper;

/**
 * Counts the messages still pending in the database.
 */
public final class MessageChecker {
    private final Context context;
    private int pendingCount;

    public MessageChecker(Context context) {
        this.context = context;
    }

    public void check() {
        DbHelper helper = DbHelper.getInstance(context.getApplicationContext());
        int count = 0;
        for (Navigator msg : Navigator.findAll(helper.getDatabase())) {
            if (msg.getStatus() == MpUtils.MESSAGE_STATUS_PENDING) {
                count++;
            }
        }
        helper.close();
        pendingCount = count;
    }

    public int getPendingCount() {
        return pendingCount;
    }
}
