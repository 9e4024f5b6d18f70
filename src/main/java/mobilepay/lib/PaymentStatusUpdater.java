package mobilepay.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import mobilepay.lib.model.HttpAction;
import mobilepay.lib.model.Navigator;

/**
 * Asks the server for a message's status and stores what it answers.
 */
public final class PaymentStatusUpdater {
    private final SQLiteDatabase db;

    public PaymentStatusUpdater(Context context, SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * False when the server gave no answer; the message is then left as it was.
     */
    public boolean update(Navigator msg) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sid", msg.getServiceId());
        msg.putParams(params);
        try {
            XmlPullParser answer = HttpAction.parse(HttpAction.post("/status", params));
            msg.handlePaymentCode(PaymentCode.fromStatus(answer.getAttributeValue(null, "status")));
            msg.setPaymentCode(answer.getAttributeValue(null, "code"));
            msg.save(db);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
