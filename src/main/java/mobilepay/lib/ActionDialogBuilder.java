package mobilepay.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the dialog of a form step (dialog 1) and hands what the user does to the listeners the
 * activity adds each time the dialog is prepared.
 */
public abstract class ActionDialogBuilder {
    protected DialogInterface.OnClickListener onClickListener;
    protected DialogInterface.OnCancelListener onCancelListener;
    protected EventListener eventListener;
    protected final Map parameters = new HashMap();
    private final Map values = new HashMap();
    private Dialog shownDialog;

    public abstract Dialog createDialog(Context context, DialogFactory factory);

    public abstract void attachDialog(Context context, Dialog dialog, DialogFactory factory);

    public abstract Bundle collectInSaveState();

    public abstract Map collectInputs();

    public abstract void setIconId(int iconId);

    public final void prepareDialog(Context context, Dialog dialog, DialogFactory factory) {
        shownDialog = dialog;
        attachDialog(context, dialog, factory);
    }

    public final void dismiss() {
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
    }

    /**
     * Shows the text in the error view (id 3) of the shown dialog, if it has one; "network" stands
     * for the connection error text.
     */
    public final void showError(String error) {
        TextView errorView = shownDialog != null ? (TextView) shownDialog.findViewById(3) : null;
        if (errorView != null) {
            errorView.setText("network".equals(error) ? LocalStrings.get(shownDialog.getContext(), "cc_connection_error", new String[0]) : error);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Live map of values handed to the builder, e.g. "__success__".
     */
    public final Map getValues() {
        return values;
    }

    public final String getParameter(String key) {
        return (String) parameters.get(key);
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public final void addListener(DialogInterface.OnClickListener listener) {
        onClickListener = listener;
    }

    public final void addListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
    }

    public final void addListener(EventListener listener) {
        eventListener = listener;
    }
}
