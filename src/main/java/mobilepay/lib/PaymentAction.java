/*
 * A game action that ends a flow with a payment outcome. It keeps a name and a status string.
 * execute converts the status with PaymentCode.fromStatus and passes the resulting code to
 * navigator.handlePaymentCode. toBundle writes name and status under the keys the Bundle
 * constructor reads, and adds a "payment" type tag.
 */
package mobilepay.lib;

import android.os.Bundle;

import java.util.Map;

import mobilepay.lib.model.GameAction;
import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.ModelCallback;
import mobilepay.lib.model.Navigator;

public final class PaymentAction implements GameAction {

    private String name;
    private String status;

    /**
     * Constructor for creation from Bundle data
     */
    public PaymentAction(Bundle bundle) {
        // Missing keys give a null name and status, and the null status is later passed to
        // fromStatus as is.
        this(bundle.getString("com.renberio.android.bundle.NAME"),
                bundle.getString("com.renberio.android.bundle.STATUS"));
    }

    public PaymentAction(String name, String status) {
        this.name = name;
        this.status = status;
    }

    //---------------------------------------------------------------
    // Public interface methods

    @Override
    public final void execute(final GameContext context,
                              final Navigator navigator,
                              final Map data,
                              final ModelCallback.Listener listener) {
        // Context, data and listener are not used; the navigator is called without a null check.
        navigator.handlePaymentCode(PaymentCode.fromStatus(status));
    }

    @Override
    public final void addCacheEntry(final GameAction.GameActionAttribute attrib) {
        // nothing to do here
    }


    @Override
    public final String getName() {
        return this.name;
    }


    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.renberio.android.bundle.NAME", this.name);
        bundle.putString("com.renberio.android.bundle.STATUS", this.status);
        bundle.putString("com.renberio.android.bundle.TYPE", "payment");
        return bundle;
    }

}
