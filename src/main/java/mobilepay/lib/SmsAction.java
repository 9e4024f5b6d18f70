/*
 * A game action that sends one SMS. execute passes the stored short code and message content to
 * ActionUtils.sendSms with a null third argument, and ignores context, navigator, data and
 * listener. toBundle and the Bundle constructor share their keys, and toBundle tags the Bundle
 * with type "mo".
 */
package mobilepay.lib;

import android.os.Bundle;

import java.util.Map;

import mobilepay.lib.model.GameAction;
import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.ModelCallback;
import mobilepay.lib.model.Navigator;

public final class SmsAction implements GameAction {

    private final String name;
    private final String shortCode;
    private final String content;

    public SmsAction(String name, String shortCode, String content) {
        this.name = name;
        this.shortCode = shortCode;
        this.content = content;
    }

    public SmsAction(Bundle bundle) {
        this(bundle.getString("com.renberio.android.bundle.NAME"), 
             bundle.getString("com.renberio.android.bundle.SHORTCODE"),
             bundle.getString("com.renberio.android.bundle.CONTENT"));
    }

    // ------------------------------------------
    // Public interface method

    @Override
    public final void execute(final GameContext context,
                              final Navigator navigator,
                              final Map data,
                              final ModelCallback.Listener listener) {
        // No listener or navigator callback is made here, so execute reports nothing back itself.
        ActionUtils.sendSms(shortCode, content, null);
    }

    /**
     * Cache attributes have no effect on this action.
     */
    @Override
    public final void addCacheEntry(final GameAction.GameActionAttribute attrib) {
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.renberio.android.bundle.NAME", this.name);
        bundle.putString("com.renberio.android.bundle.SHORTCODE", this.shortCode);
        bundle.putString("com.renberio.android.bundle.CONTENT", this.content);
        bundle.putString("com.renberio.android.bundle.TYPE", "mo");
        return bundle;
    }

}
