package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * One part of a PaymentForm. The View passed to readValue, saveValue and validate is the form's
 * container, in which the pane finds its own views.
 */
public abstract class FormPane {

    public abstract View createView(Context context, DialogFactory factory);

    /**
     * The name the pane's value is sent under, or null for a pane without a value. The defaults
     * here are those of a pane without a value.
     */
    public String getParam() {
        return null;
    }

    public String readValue(View v) {
        return null;
    }

    /**
     * Takes the state on screen, then gives toBundle.
     */
    public Bundle saveValue(View v) {
        return toBundle();
    }

    public abstract Bundle toBundle();

    public boolean validate(View v) {
        return true;
    }

    public boolean isRemembered() {
        return false;
    }
}
