package billing;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches MpActivity for the service given with -Dservice (its secret is the id and
 * "_secret") against the billing stand-in, and prints the dialog that shows, or the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPayment {

    @Test
    public void start() throws Exception {
        PaymentFlow flow = new PaymentFlow();
        String serviceId = System.getProperty("service", "sms");
        MpActivity activity = flow.launch(PaymentFlow.request(serviceId).setProductName("golden_rod")
                .setDisplayString("Golden rod").build());
        flow.waitFor(() -> activity.isFinishing() || (PaymentFlow.shown() != null && PaymentFlow.shown().findViewById(1) == null));
        Dialog dialog = PaymentFlow.shown();
        System.out.println("Service " + serviceId + ":");
        if (!activity.isFinishing() && dialog != null) {
            for (String text : PaymentFlow.texts(dialog)) {
                System.out.println("  " + text);
            }
        } else {
            System.out.println("  " + ShadowToast.getTextOfLatestToast() + " (finished: " + activity.isFinishing() + ")");
        }
        flow.close();
    }
}
