/*
 * Builds a payment dialog from an ordered list of form panes and moves their state between live
 * views, bundles and remembered preferences. PaymentFormBuilder appends panes and button texts to
 * a single form. createDialog then stacks each pane's view in a vertical container whose generated
 * id is kept in containerId, and wraps it in a ScrollView passed to the DialogFactory.
 * attachDialog binds the dialog's buttons and cancel event to listeners tied to this form, while
 * submitIfValid and collectInputs find the pane views again through the stored dialog and
 * containerId. collectInSaveState and the Bundle constructor write and read the same keys, with
 * each pane's class encoded as an integer from 1 to 6.
 */
package mobilepay.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * PaymentForm - basic class for constructing payment forms with input validation.
 */
public final class PaymentForm extends ActionDialogBuilder {
    /**
     * Pairs the text shown to the user with the value submitted under the pane's param; radio and
     * spinner panes compare remembered preferences against value, not label.
     */
    public static final class PaymentOption {
        public final String label;
        public final String value;

        public PaymentOption(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Every add call appends to the one form created in the constructor, so panes appear on screen
     * in call order. build returns that same instance rather than a copy, so calls made on the
     * builder after build still change the built form.
     */
    public static final class PaymentFormBuilder {
        private PaymentForm form;

        public PaymentFormBuilder() {
            form = new PaymentForm();
        }

        public final PaymentFormBuilder addLabel(String label) {
            form.panes.add(new LabelPane(label));
            return this;
        }

        public final PaymentFormBuilder addInput(String label, String param, String initialValue, String check,
                String errorLabel, int type, boolean remember, boolean oneRow) {
            // oneRow is applied through a setter because the TextPane constructor takes no such
            // argument; it must be set before createView builds the view.
            TextPane tp = new TextPane(label, param, initialValue, check, errorLabel, type, remember);
            tp.setOneRow(oneRow);
            form.panes.add(tp);
            return this;
        }

        public final PaymentFormBuilder addCheckBox(String label, String param, boolean checked, int expected,
                String errorLabel, boolean remember) {
            form.panes.add(new CheckboxAction(label, param, checked, expected, errorLabel, remember));
            return this;
        }

        public final PaymentFormBuilder addRadio(String param, PaymentOption[] options, int selected, int expected,
                String errorLabel, boolean remember) {
            form.panes.add(new RadioPane(param, options, selected, expected, errorLabel, remember));
            return this;
        }

        public final PaymentFormBuilder addSpinner(String param, PaymentOption[] options, int selected, int expected,
                String errorLabel, boolean remember) {
            form.panes.add(new SpinnerPane(param, options, selected, expected, errorLabel, remember));
            return this;
        }

        public final PaymentFormBuilder addHidden(String html) {
            ParamPane pp = new ParamPane(html);
            // The hidden pane gets a reference to its form here; the Bundle constructor does the
            // same for restored type-5 panes, so both paths link it.
            pp.setForm(form);
            form.panes.add(pp);
            return this;
        }

        public final PaymentFormBuilder setSubmitText(String label) {
            form.submitText = label;
            return this;
        }

        public final PaymentFormBuilder setCancelText(String label) {
            form.cancelText = label;
            return this;
        }

        public final PaymentFormBuilder setShowIcon() {
            // Makes createDialog place an icon to the left of the first pane's view.
            form.showIcon = true;
            return this;
        }

        public final PaymentForm build() {
            return form;
        }
    }

    /**
     * -1 selects the library's "cart" drawable in createDialog; any other value is loaded as a
     * resource id through Resources.getDrawable.
     */
    private int iconId = -1;

    /**
     * Custom label for the Submit button.
     */
    protected String submitText;

    /**
     * Custom label for the Cancel button.
     *
     * <p>
     * When null, a default cancel label is used.
     */
    protected String cancelText;

    /**
     * Text to display in the window title.
     */
    private String headerText;

    /**
     * Indicates whether to show the icon in the dialog.
     *
     * <p>
     * Defaults to false.
     */
    protected boolean showIcon;

    /**
     * List of FormPane objects.
     */
    protected final ArrayList panes = new ArrayList();

    /**
     * Id of the vertical layout holding all pane views. It is assigned by createDialog and used by
     * submitIfValid, collectInputs and collectInSaveState to find those views inside the dialog.
     */
    int containerId;
    /**
     * The dialog last returned by createDialog. While it is null, collectInputs returns an empty
     * map and collectInSaveState saves each pane's stored fields instead of live view values.
     */
    Dialog dialog = null;
    /**
     * Static and shared by every form and pane in the process, so the view ids handed out by
     * nextId do not repeat between dialogs.
     */
    private static int idCounter = 100;

    /**
     * Validates every pane and, when all of them pass, notifies the click
     * listener as if the positive button was pressed.
     */
    static void submitIfValid(PaymentForm form) {
        // valid starts true, so with no dialog or no container view the listener is notified
        // without any pane being validated.
        boolean valid = true;
        if (form.dialog != null) {
            View v = form.dialog.findViewById(form.containerId);
            if (v != null) {
                for (Object pane : form.panes) {
                    // validate is placed before && so each pane still runs and shows its own error
                    // after an earlier pane has failed; with the operands swapped, checking would
                    // stop at the first failure.
                    valid = ((FormPane) pane).validate(v) && valid;
                }
            }
        }
        if (valid && form.onClickListener != null) {
            form.onClickListener.onClick(form.dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    protected PaymentForm() {
    }

    /**
     * Create a PaymentForm from a bundle.
     *
     * @param data
     *            data which should be used to recreate the form
     */
    public PaymentForm(Bundle data) {
        // These keys match the ones written by collectInSaveState; a missing string key leaves the
        // field null, so createDialog falls back to default labels.
        submitText = data.getString("com.renberio.android.key.SUBMIT_TEXT_KEY");
        cancelText = data.getString("com.renberio.android.key.CANCLE_TEXT_KEY");
        headerText = data.getString("com.renberio.android.key.HEADER_TEXT_KEY");
        iconId = data.getInt("com.renberio.android.key.ICON_ID_KEY", -1);
        showIcon = data.getBoolean("com.renberio.android.key.SHOW_ICON_KEY", false);
        // A bundle with no pane count yields 0 and therefore a form with no panes.
        int numPanes = data.getInt("com.renberio.android.key.PANE_COUNT");
        for (int i = 0; i < numPanes; i++) {
            // Type codes mirror collectInSaveState: 1 text, 2 label, 3 checkbox, 4 radio, 5
            // hidden, 6 spinner. A missing or unknown code reaches the default branch and the pane
            // is skipped, so the restored list can be shorter than the saved count.
            int paneType = data.getInt("com.renberio.android.key.PANE_TYPE" + i, 0);
            Bundle paneBundle = data.getBundle("com.renberio.android.bundle.PANE" + i);
            FormPane pane;
            switch (paneType) {
                case 1 :
                    pane = new TextPane(paneBundle);
                    break;
                case 2 :
                    pane = new LabelPane(paneBundle);
                    break;
                case 3 :
                    pane = new CheckboxAction(paneBundle);
                    break;
                case 4 :
                    pane = new RadioPane(paneBundle);
                    break;
                case 5 :
                    pane = new ParamPane(paneBundle);
                    ((ParamPane) pane).setForm(this);
                    break;
                case 6 :
                    pane = new SpinnerPane(paneBundle);
                    break;
                default :
                    pane = null;
            }
            if (pane != null) {
                panes.add(pane);
            }
        }
    }

    @Override
    public final void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /**
     * Reads a remembered user input; an empty "msisdn" entry falls back to the
     * number known for the device.
     */
    protected static String readPreference(Context context, String key) {
        // collectInputs writes to the same preferences file.
        String value = context.getSharedPreferences("com.renberio.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE).getString(key, null);
        // The device number is used only when the stored entry is null or empty and the key equals
        // "msisdn" ignoring case; for example key "MSISDN" with nothing saved returns
        // DeviceInfo.getMsisdn(context), while any other key returns the stored value or null.
        return TextUtils.isEmpty(value) && "msisdn".equalsIgnoreCase(key) ? DeviceInfo.getMsisdn(context) : value;
    }

    @Override
    public final Bundle collectInSaveState() {
        // With a live dialog each pane saves what the user currently sees; otherwise it saves its
        // own fields through toBundle.
        View v = dialog != null ? dialog.findViewById(containerId) : null;
        Bundle formBundle = new Bundle();
        // This type marker is written but not read back by the Bundle constructor above.
        formBundle.putString("com.renberio.android.key.ATYPE", "DCB");
        formBundle.putInt("com.renberio.android.key.PANE_COUNT", panes.size());
        formBundle.putString("com.renberio.android.key.SUBMIT_TEXT_KEY", submitText);
        formBundle.putString("com.renberio.android.key.CANCLE_TEXT_KEY", cancelText);
        formBundle.putString("com.renberio.android.key.HEADER_TEXT_KEY", headerText);
        formBundle.putBoolean("com.renberio.android.key.SHOW_ICON_KEY", showIcon);
        formBundle.putInt("com.renberio.android.key.ICON_ID_KEY", iconId);
        for (int i = 0; i < panes.size(); i++) {
            FormPane pane = (FormPane) panes.get(i);
            // A pane matching none of the six classes is stored with type 0; its bundle is still
            // written, but the Bundle constructor drops it on restore.
            int paneType =
                pane instanceof LabelPane ? 2
                    : pane instanceof TextPane ? 1
                        : pane instanceof CheckboxAction ? 3
                            : pane instanceof RadioPane ? 4 : pane instanceof ParamPane ? 5 : pane instanceof SpinnerPane ? 6 : 0;
            formBundle.putInt("com.renberio.android.key.PANE_TYPE" + i, paneType);
            Bundle paneData = null;
            if (v != null) {
                // saveValue also copies the view's current value into the pane's fields before
                // building the bundle.
                paneData = pane.saveValue(v);
            } else {
                paneData = pane.toBundle();
            }
            formBundle.putBundle("com.renberio.android.bundle.PANE" + i, paneData);
        }
        return formBundle;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final Dialog createDialog(Context context, DialogFactory factory) {
        // Slot 0 holds the submit text, slot 1 is left null and slot 2 holds the cancel text, each
        // falling back to the localized "ok" or "cancel"; DialogFactory.buildDialog decides how
        // slots become buttons.
        String[] buttons = new String[3];
        buttons[0] = submitText != null ? submitText : LocalStrings.get(context, "ok", new String[0]);
        buttons[1] = null;
        buttons[2] = cancelText != null ? cancelText : LocalStrings.get(context, "cancel", new String[0]);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumWidth(LocalStrings.dpToPx(context, 280.0f));
        // A fresh id on every call overwrites containerId, so lookups always target the container
        // of the most recently built dialog.
        containerId = nextId();
        layout.setId(containerId);
        for (int i = 0; i < panes.size(); i++) {
            View paneLayout = ((FormPane) panes.get(i)).createView(context, factory);
            // A pane that returns no view is left out of the layout but stays in panes.
            if (paneLayout != null) {
                // Only the pane at index 0 gets the icon row; if that pane returns null, no icon
                // is shown at all, because the icon is added only together with pane 0's view.
                if (!showIcon || i != 0) {
                    layout.addView(paneLayout);
                } else {
                    LinearLayout row = new LinearLayout(context);
                    row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    LinearLayout.LayoutParams paneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The pane beside the icon gets 24dp margins on both sides, and the icon
                    // itself 12dp on its left and bottom.
                    paneParams.leftMargin = LocalStrings.dpToPx(context, 24.0f);
                    paneParams.rightMargin = LocalStrings.dpToPx(context, 24.0f);
                    paneLayout.setLayoutParams(paneParams);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    ImageView icon = new ImageView(context);
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    iconParams.leftMargin = LocalStrings.dpToPx(context, 12.0f);
                    iconParams.bottomMargin = LocalStrings.dpToPx(context, 12.0f);
                    icon.setLayoutParams(iconParams);
                    if (iconId == -1) {
                        icon.setImageDrawable(LocalStrings.getDrawable(context, "cart"));
                    } else {
                        Resources res = context.getResources();
                        icon.setImageDrawable(res.getDrawable(iconId));
                    }
                    row.addView(icon);
                    row.addView(paneLayout);
                    layout.addView(row);
                }
            }
        }
        // The ScrollView lets long forms scroll inside the dialog instead of being cut off.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        // The stored dialog is what submitIfValid, collectInputs and collectInSaveState search for
        // containerId.
        dialog = factory.buildDialog(headerText, buttons, scroll);
        return dialog;
    }

    @Override
    public final Map collectInputs() {
        HashMap paramMap = new HashMap();
        if (dialog != null) {
            View v = dialog.findViewById(containerId);
            // A pane contributes only when both its param and its value are non-empty, so an empty
            // field is neither sent nor saved, and any earlier remembered value for it is kept.
            if (v != null && dialog != null) {
                Context context = dialog.getContext();
                SharedPreferences.Editor editor = context.getSharedPreferences("com.renberio.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE)
                    .edit();
                for (Object item : panes) {
                    FormPane pane = (FormPane) item;
                    String param = pane.getParam();
                    String value = pane.readValue(v);
                    if (!TextUtils.isEmpty(param) && !TextUtils.isEmpty(value)) {
                        if (pane.isRemembered()) {
                            editor.putString(param, value);
                        }
                        // When two panes share a param, the later one overwrites the earlier in
                        // both the map and the preferences.
                        paramMap.put(param, value);
                    }
                }
                // All remembered values are written through PrefsHelper.apply once, after every
                // pane has been read.
                PrefsHelper.apply(editor);
            }
        }
        return paramMap;
    }

    protected static int nextId() {
        // Post-increment, so the first id returned is 100 and each call returns the next integer.
        return idCounter++;
    }

    @Override
    public final void attachDialog(Context context, Dialog dialog, DialogFactory factory) {
        // When a different dialog is passed in, a new dialog is built and its view with id 9 is
        // moved into the given one. The parent is cleared first because Android rejects adding a
        // view that still has a parent. createDialog also replaces this.dialog with the newly
        // built dialog.
        if (dialog != this.dialog) {
            View view = createDialog(context, factory).findViewById(9);
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeAllViews();
            dialog.setContentView(view);
        }
        // If no button has id 4, the dialog is shown so that its window view tree exists. The tree
        // is then searched depth-first for a Button whose text equals the submit text (by default
        // the localized "ok"), ignoring case, and the first match wins.
        Button positiveBtn = (Button) dialog.findViewById(4);
        // Buttons are looked up by fixed ids: 4 for the positive button here and 5 for the
        // negative one below.
        if (positiveBtn == null) {
            dialog.show();
            if (positiveBtn == null) {
                String buttonText = submitText != null ? submitText : LocalStrings.get(context, "ok", new String[0]);
                Stack stack = new Stack();
                stack.push(dialog.getWindow().getDecorView());
                // The label lets the break leave both the child loop and the stack loop at the
                // first matching button.
                button: while (!stack.isEmpty()) {
                    View elem = (View) stack.pop();
                    if (elem instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) elem;
                        for (int i = 0; i < group.getChildCount(); i++) {
                            View c = group.getChildAt(i);
                            if (c instanceof Button && buttonText.equalsIgnoreCase(((Button) c).getText().toString())) {
                                positiveBtn = (Button) c;
                                break button;
                            }
                            stack.push(c);
                        }
                    }
                }
            }
        }
        // Any existing click handler on the positive button is replaced by a SubmitClickListener
        // bound to this form.
        positiveBtn.setOnClickListener(new SubmitClickListener(this));
        Button negativeBtn = (Button) dialog.findViewById(5);
        if (negativeBtn != null) {
            // The negative button is optional; when present, its clicks go to a
            // CancelButtonListener holding the dialog.
            negativeBtn.setOnClickListener(new CancelButtonListener(dialog));
        }
        // Cancelling the dialog, for example with the back key, is routed to a CancelListener
        // bound to this form.
        dialog.setOnCancelListener(new CancelListener(this));
    }
}
