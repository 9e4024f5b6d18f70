/*
 * A single checkbox field of a payment form. It is built from constructor arguments or from a
 * Bundle that uses the same keys toBundle writes. createView makes the CheckBox, letting a stored
 * preference override the initial state, and records a fresh view id. readValue, saveValue and
 * validate find the box through that id, so createView must run before them.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

public final class CheckboxAction extends FormPane {

    private String  label;
    private String  param;
    private boolean checked;
    /**
     * Validation rule for the box: 0 means no check, 1 means the box must be checked and 2 means
     * it must be unchecked.
     */
    private int     expected;
    private String  errorLabel;
    private boolean remember;
    private int viewId;

    protected CheckboxAction(String label,
                          String param,
                          boolean checked,
                          int expected,
                          String errorLabel,
                          boolean remember) {
        this.label = label;
        this.param = param;
        this.checked = checked;
        this.expected = expected;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    /**
     * Constructor for creation from Bundle Data
     */
    protected CheckboxAction(Bundle bundle) {
        this.label = bundle.getString("com.renberio.android.key.LABEL");
        this.param = bundle.getString("com.renberio.android.key.PARAM");
        // A missing key gives false; a missing EXPECTED gives 0, which turns validation off.
        this.checked = bundle.getBoolean("com.renberio.android.key.CHECKED", false);
        this.expected = bundle.getInt("com.fortumo.adnroid.key.EXPECTED", 0);
        this.errorLabel = bundle.getString("com.renberio.android.key.ERROR_LABEL");
        this.remember = bundle.getBoolean("com.renberio.android.key.REMEMBER");
    }

    // public interface methods

    @Override
    public final View createView(Context context, DialogFactory factory) {
        // restore the stored checkbox state
        String value = PaymentForm.readPreference(context, param);
        // A null or empty preference keeps the state from the constructor or Bundle. Any other
        // string that is not "true" (ignoring case) parses to false.
        if (!TextUtils.isEmpty(value)) {
            checked = Boolean.parseBoolean(value);
        }
        CheckBox cb = factory.createCheckBox();
        // The label is parsed as HTML, so it can carry simple markup.
        cb.setText(Html.fromHtml(label));
        cb.setChecked(checked);
        // A new id is taken on every createView. readValue, saveValue and validate look the box
        // up by the latest id.
        viewId = PaymentForm.nextId();
        cb.setId(viewId);
        return cb;
    }

    @Override
    public final String getParam() {
        return param;
    }

    @Override
    public final String readValue(View view) {
        // Yields "true" or "false". This line does no null check, so the view passed in must
        // contain the box.
        return Boolean.toString(((CheckBox) view.findViewById(viewId)).isChecked());
    }

    @Override
    public final Bundle saveValue(View view) {
        CheckBox checkbox = (CheckBox) view.findViewById(viewId);
        // If the box is not found, the last known state is kept, and the Bundle still holds a
        // complete set of fields.
        if(checkbox != null) {
            checked = checkbox.isChecked();
        }
        return toBundle();
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.renberio.android.key.LABEL", this.label);
        bundle.putString("com.renberio.android.key.PARAM", this.param);
        bundle.putBoolean("com.renberio.android.key.CHECKED", this.checked);
        bundle.putInt("com.fortumo.adnroid.key.EXPECTED", this.expected);
        bundle.putString("com.renberio.android.key.ERROR_LABEL", this.errorLabel);
        bundle.putBoolean("com.renberio.android.key.REMEMBER", this.remember);
        return bundle;
    }

    @Override
    public final boolean validate(View formView) {
        boolean result = true;
        CheckBox pane = (CheckBox) formView.findViewById(viewId);
        // Validation runs only when a rule is set, the box is found and there is an error text to
        // show; otherwise the field counts as valid.
        if(expected != 0 && pane != null && !TextUtils.isEmpty(errorLabel)) {
            // Example: expected 2 with the box checked gives valid = false, so the error is shown.
            boolean valid = (pane.isChecked() && (expected == 1)) || !pane.isChecked() && (expected == 2);
            if(!valid) {
                pane.setError(errorLabel);
                result = false;
            } else {
                // Clears an error left on the box by an earlier failed pass.
                pane.setError(null);
            }
        }
        return result;
    }

    @Override
    public final boolean isRemembered() {
        return remember;
    }

}
