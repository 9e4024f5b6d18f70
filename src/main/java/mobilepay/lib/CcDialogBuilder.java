/*
 * The card-payment form. createDialog builds three card fields, a state line and a hidden error
 * line, or only a message once a success text is present; attachDialog wires the buttons each time
 * the dialog is prepared. submit checks the fields and passes the card data to the submit action
 * through the EventListener. The state chosen in the activity's picker arrives as the "__state__"
 * parameter and is redrawn at once. collectInSaveState and the Bundle constructor carry cache,
 * parameters, actions and typed text across a restart.
 */
package mobilepay.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braintreegateway.encryption.Braintree;

import java.util.HashMap;
import java.util.Map;

import mobilepay.lib.model.GameAction;
import mobilepay.lib.model.GameContext;

/**
 * The card form of a predefined action. The cache holds the action's attributes: "submit" names
 * the action (of the actions map) fired on submit, "title" the dialog's header. On submit the card
 * fields, encrypted when the EventListener gives a Braintree, and the "__state__" parameter are
 * handed to that action as cache entries.
 */
public final class CcDialogBuilder extends ActionDialogBuilder {
    private static final String[] FIELDS = {"card_number", "card_expiry", "card_cvv"};
    /**
     * Indexed like FIELDS: a card number of 12 to 19 digits, an expiry as MM/YY with month 01 to
     * 12 ("07/27" passes, "13/27" fails), and a CVV of 3 or 4 digits. String.matches needs the
     * whole text to match, so a number with spaces or dashes fails.
     */
    private static final String[] PATTERNS = {"\\d{12,19}", "(0[1-9]|1[0-2])/\\d{2}", "\\d{3,4}"};
    /**
     * Also indexed like FIELDS; the CVV field uses number-password input, so its digits are
     * hidden.
     */
    private static final int[] INPUT_TYPES = {InputType.TYPE_CLASS_NUMBER,
        InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE,
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD};
    private final Map cache;
    private final Map actions;
    /**
     * Field texts restored from saved state, put into the fields when they are next built; each
     * stays null on a fresh builder.
     */
    private final String[] typed = new String[FIELDS.length];
    /**
     * Stays null until createDialog builds the fields, which is why collectInSaveState falls back
     * to typed.
     */
    private EditText[] inputs;
    private TextView stateView;
    private int iconId = -1;

    public CcDialogBuilder(GameContext service, String name, Map cache, Map actions) {
        this.cache = cache;
        this.actions = actions;
    }

    /**
     * Restores a builder from collectInSaveState; its actions are rebuilt for the service.
     */
    public CcDialogBuilder(Context context, GameContext service, Bundle data) {
        // The bundle must hold every key collectInSaveState writes. Cache and parameters come back
        // as string maps; actions start empty and are filled from the ACTIONS bundle, each rebuilt
        // by createAction from its own TYPE.
        this(service, null, toMap(data.getBundle("com.renberio.android.bundle.CACHE")), new HashMap());
        Bundle actionData = data.getBundle("com.renberio.android.bundle.ACTIONS");
        for (String key : actionData.keySet()) {
            actions.put(key, ActionUtils.createAction(context, service, actionData.getBundle(key)));
        }
        parameters.putAll(toMap(data.getBundle("com.renberio.android.bundle.PARAMETERS")));
        for (int i = 0; i < FIELDS.length; i++) {
            typed[i] = data.getString("com.renberio.android.key." + FIELDS[i]);
        }
    }

    /**
     * With "__success__" among the values, only that text and an ok button are shown.
     */
    @Override
    public final Dialog createDialog(final Context context, DialogFactory factory) {
        String success = (String) getValues().get("__success__");
        if (success != null) {
            return factory.createMessageDialog(success, null);
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumWidth(LocalStrings.dpToPx(context, 280.0f));
        inputs = new EditText[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            inputs[i] = factory.createEditText();
            inputs[i].setHint(LocalStrings.get(context, "cc_" + FIELDS[i], new String[0]));
            inputs[i].setInputType(INPUT_TYPES[i]);
            // A fresh form gets null and starts empty; a restored one shows what the user had
            // typed.
            inputs[i].setText(typed[i]);
            layout.addView(inputs[i]);
        }
        stateView = new TextView(context);
        stateView.setPadding(0, LocalStrings.dpToPx(context, 8.0f), 0, LocalStrings.dpToPx(context, 8.0f));
        // Dialog 16 is the activity's state picker; its choice comes back through setParameter.
        stateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).showDialog(16);
            }
        });
        // showState has to run after stateView exists, since it takes its context from stateView.
        showState();
        layout.addView(stateView);
        TextView errorView = new TextView(context);
        // Id 3 is the view showError looks up, so error texts appear below the state line.
        errorView.setId(3);
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(View.GONE);
        layout.addView(errorView);
        String[] buttons = {LocalStrings.get(context, "cc_pay", new String[0]), null, LocalStrings.get(context, "cancel", new String[0])};
        return factory.buildDialog((String) cache.get("title"), buttons, layout);
    }

    /**
     * The positive button (id 4) submits the card, or on the success text hands the parameters on
     * as a positive click, which lets the flow end with the order's status.
     */
    @Override
    public final void attachDialog(final Context context, final Dialog dialog, DialogFactory factory) {
        // Read once per prepare, so the button follows whichever kind of dialog was built.
        final boolean success = getValues().get("__success__") != null;
        dialog.findViewById(4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!success) {
                    submit(context);
                } else if (onClickListener != null) {
                    onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        // The cancel view is wired only when the dialog has one.
        View cancel = dialog.findViewById(5);
        if (cancel != null) {
            cancel.setOnClickListener(new CancelButtonListener(dialog));
        }
        // Set on every prepare, so a cancel always reaches the builder's current cancel listener.
        dialog.setOnCancelListener(new CancelListener(this));
    }

    /**
     * A field not matching its pattern, or a failed encryption, shows an error text and fires
     * nothing.
     */
    private void submit(Context context) {
        // Fields are checked in order and the first mismatch stops the submit: an invalid number
        // hides any expiry error. The message key is "cc_invalid_" plus the field, e.g.
        // cc_invalid_card_expiry.
        String[] values = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = inputs[i].getText().toString();
            if (!values[i].matches(PATTERNS[i])) {
                showError(LocalStrings.get(context, "cc_invalid_" + FIELDS[i], new String[0]));
                return;
            }
        }
        // eventListener must be set before a submit; with no Braintree the raw values go to the
        // action.
        Braintree braintree = eventListener.getBraintree();
        // The action is looked up in actions under the cache's "submit" value.
        GameAction action = (GameAction) actions.get(cache.get("submit"));
        try {
            for (int i = 0; i < FIELDS.length; i++) {
                action.addCacheEntry(new GameAction.GameActionAttribute(FIELDS[i], braintree != null ? braintree.encrypt(values[i]) : values[i]));
            }
        } catch (Exception e) {
            showError(LocalStrings.get(context, "cc_unknown_error", new String[0]));
            return;
        }
        // The state goes in last, as null when none was chosen.
        action.addCacheEntry(new GameAction.GameActionAttribute("state", getParameter("__state__")));
        eventListener.onActionEvent(action);
    }

    @Override
    public final void setParameter(String key, String value) {
        // Before createDialog the value is only stored; showState later reads it when the form is
        // built.
        super.setParameter(key, value);
        if (stateView != null) {
            showState();
        }
    }

    /**
     * No state chosen, or "" (not applicable), shows the not-applicable text.
     */
    private void showState() {
        // Example: "__state__" set to "TX" fills cc_card_state with TX.
        String state = getParameter("__state__");
        Context context = stateView.getContext();
        stateView.setText(LocalStrings.get(context, "cc_card_state", new String[]{TextUtils.isEmpty(state)
            ? LocalStrings.get(context, "cc_card_state_na", new String[0]) : state}));
    }

    @Override
    public final Bundle collectInSaveState() {
        Bundle data = new Bundle();
        // ATYPE "CCB" marks which kind of builder saved this bundle.
        data.putString("com.renberio.android.key.ATYPE", "CCB");
        data.putBundle("com.renberio.android.bundle.CACHE", toBundle(cache));
        data.putBundle("com.renberio.android.bundle.PARAMETERS", toBundle(parameters));
        Bundle actionData = new Bundle();
        // Each action saves itself with toBundle; the Bundle constructor rebuilds it through
        // createAction.
        for (Object key : actions.keySet()) {
            actionData.putBundle((String) key, ((GameAction) actions.get(key)).toBundle());
        }
        data.putBundle("com.renberio.android.bundle.ACTIONS", actionData);
        for (int i = 0; i < FIELDS.length; i++) {
            // Uses the live field text once the form is built, else the restored text, so saving
            // before any build still keeps it.
            data.putString("com.renberio.android.key." + FIELDS[i], inputs != null ? inputs[i].getText().toString() : typed[i]);
        }
        return data;
    }

    @Override
    public final Map collectInputs() {
        // The live parameters map, "__state__" included, not a copy.
        return parameters;
    }

    @Override
    public final void setIconId(int iconId) {
        this.iconId = iconId;
    }

    private static Bundle toBundle(Map map) {
        Bundle bundle = new Bundle();
        for (Object key : map.keySet()) {
            // Each value is cast to String, so the maps must hold only strings.
            bundle.putString((String) key, (String) map.get(key));
        }
        return bundle;
    }

    private static Map toMap(Bundle bundle) {
        Map map = new HashMap();
        for (String key : bundle.keySet()) {
            // getString gives null for a key whose value is not a string.
            map.put(key, bundle.getString(key));
        }
        return map;
    }
}
