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
     * The name the pane's value is sent under, or null for a pane without a value.
     */
    public abstract String getParam();

    public abstract String readValue(View v);

    /**
     * Takes the state on screen, then gives toBundle.
     */
    public abstract Bundle saveValue(View v);

    public abstract Bundle toBundle();

    public abstract boolean validate(View v);

    public abstract boolean isRemembered();
}
