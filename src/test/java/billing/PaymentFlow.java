package billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mobilepay.lib.AppConfig;
import mobilepay.lib.model.ServiceFetcher;
import standin.BillingServer;

/**
 * Plays Android's part around a payment flow: the billing stand-in, a carrier, MpService's binder
 * and the delivery of started services.
 */
final class PaymentFlow {
    final Application app = RuntimeEnvironment.getApplication();
    final BillingServer server;
    final MpService service;
    final List<Intent> otherServices = new ArrayList<Intent>();
    ActivityController<MpActivity> controller;

    PaymentFlow() throws Exception {
        server = new BillingServer();
        AppConfig.serverUrl = server.url();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("24405");
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        service = Robolectric.buildService(MpService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MpService.class), service.onBind(null));
    }

    static PaymentRequest.PaymentRequestBuilder request(String serviceId) {
        return new PaymentRequest.PaymentRequestBuilder().setService(serviceId, serviceId + "_secret");
    }

    MpActivity launch(PaymentRequest request) {
        controller = Robolectric.buildActivity(MpActivity.class, request.toIntent(app)).setup();
        return controller.get();
    }

    /**
     * Lets the loopers, the started services and the worker threads run until the condition
     * holds, for ten seconds at most.
     */
    boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (MpService.class.getName().equals(started.getComponent().getClassName())) {
                    service.onStartCommand(started, 0, 1);
                } else {
                    otherServices.add(started);
                }
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits for the dialog that shows a view with that id. */
    Dialog waitForDialog(int viewId) throws InterruptedException {
        waitFor(() -> shown() != null && shown().findViewById(viewId) != null);
        return shown();
    }

    /** Launches the request and waits for the card form, the dialog with three inputs; null if it never shows. */
    Dialog cardForm(PaymentRequest request) throws InterruptedException {
        launch(request);
        return waitFor(() -> shown() != null && views(shown(), EditText.class).size() == 3) ? shown() : null;
    }

    static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the dialog's shown text views and buttons, in order, buttons in brackets. */
    static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            texts.add("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The dialog's views of that class, in order. */
    static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<T>();
        find(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** Presses buy on the payment dialog and waits for the form (dialog 1) that follows. */
    Dialog buyAndWaitForForm() throws InterruptedException {
        Dialog payment = waitForDialog(4);
        payment.findViewById(4).performClick();
        waitFor(() -> shown() != null && shown() != payment && !views(shown(), android.widget.EditText.class).isEmpty());
        return shown();
    }

    /**
     * Lets the fetches under way answer, then ends the service's processor, so that no worker of
     * this flow reaches the next test.
     */
    void close() throws InterruptedException {
        waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(frame -> frame.getClassName().startsWith(ServiceFetcher.class.getName())
                        || frame.getClassName().equals(ServiceStartRunnable.class.getName())));
        service.setListener(null);
        service.onDestroy();
        server.stop();
    }
}
