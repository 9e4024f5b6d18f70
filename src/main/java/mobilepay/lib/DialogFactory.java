/*
 * Builds every dialog in code rather than from layouts. A vertical LinearLayout holds an optional
 * header, a hidden TextView, the caller's content and a row of up to three equal-width buttons.
 * Callers find the parts by fixed ids: 1 for a message text, 2 for the hidden view, 9 for the
 * whole layout, and 4, 6 and 5 for the buttons. One listener serves all buttons, so it tells them
 * apart by view id.
 */
package mobilepay.lib;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Builds the library's dialogs: a plain Dialog without title whose content is one LinearLayout.
 * Buttons get ids 4 (positive), 6 (middle) and 5 (negative).
 */
public final class DialogFactory {
    /**
     * Indexed by slot, so slot 0 gets id 4, slot 1 gets 6 and slot 2 gets 5. The id stays with the
     * slot even when the buttons are shown reversed.
     */
    private static final int[] BUTTON_IDS = {4, 6, 5};
    private final Context context;
    /**
     * Read when a layout is built, so it affects only dialogs created after setFeature.
     */
    private boolean reverseButtons;

    public DialogFactory(Context context) {
        this.context = context;
    }

    /**
     * The text is in the TextView with id 1.
     */
    public final Dialog createProgressDialog(String text) {
        LinearLayout layout = new LinearLayout(context);
        // Converts 16 dp to pixels for the screen's density.
        int padding = LocalStrings.dpToPx(context, 16.0f);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setId(1);
        textView.setText(text);
        layout.addView(textView);
        return newDialog(layout);
    }

    public final Dialog createMessageDialog(String text, View.OnClickListener listener) {
        // Only the first slot has a label, so the result is a single OK button. Button arrays must
        // hold three entries, because layout reads indexes 0 to 2.
        return createButtonDialog(text, new String[]{LocalStrings.get(context, "ok", new String[0]), null, null}, listener);
    }

    /**
     * The text is shown as HTML in the TextView with id 1.
     */
    public final Dialog createButtonDialog(String text, String[] buttons, View.OnClickListener listener) {
        TextView textView = new TextView(context);
        textView.setId(1);
        // A null text leaves the TextView empty instead of reaching Html.fromHtml.
        if (text != null) {
            textView.setText(Html.fromHtml(text));
        }
        return createViewDialog(buttons, textView, listener);
    }

    public final Dialog createViewDialog(String[] buttons, View content, View.OnClickListener listener) {
        // Passes no header, so only the hidden view, the content and the buttons appear.
        return newDialog(layout(null, buttons, content, listener));
    }

    /**
     * The whole content is the view with id 9; its buttons get no listener.
     */
    public final Dialog buildDialog(String header, String[] buttons, View content) {
        return newDialog(layout(header, buttons, content, null));
    }

    public final boolean isBackEnabled() {
        // Always false for dialogs from this factory.
        return false;
    }

    /**
     * Only "DialogFactory.FEATURE_REVERSE_BUTTON_ORDER" is known: "true" puts the buttons in
     * reverse order.
     */
    public final void setFeature(String name, String value) {
        if ("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER".equals(name)) {
            // parseBoolean is true only for "true" in any letter case. Any other value, null
            // included, turns reversing off.
            reverseButtons = Boolean.parseBoolean(value);
        }
    }

    public final CheckBox createCheckBox() {
        return new CheckBox(context);
    }

    public final RadioButton createRadioButton() {
        return new RadioButton(context);
    }

    public final Spinner createSpinner() {
        return new Spinner(context);
    }

    public final EditText createEditText() {
        return new EditText(context);
    }

    /**
     * Header (when given), a hidden TextView with id 2, the content and a row of the buttons whose
     * label is not null.
     */
    private LinearLayout layout(String header, String[] buttons, View content, View.OnClickListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setId(9);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = LocalStrings.dpToPx(context, 12.0f);
        layout.setPadding(padding, padding, padding, padding);
        if (header != null) {
            TextView headerView = new TextView(context);
            headerView.setText(header);
            headerView.setTextSize(18.0f);
            layout.addView(headerView);
        }
        // Added to every layout, ahead of the content, so id 2 can always be looked up.
        TextView display = new TextView(context);
        display.setId(2);
        display.setVisibility(View.GONE);
        layout.addView(display);
        layout.addView(content);
        LinearLayout buttonRow = new LinearLayout(context);
        for (int i = 0; i < 3; i++) {
            // With reverse on, i = 0, 1, 2 reads slots 2, 1, 0. For example, {"OK", null,
            // "Cancel"} shows Cancel then OK, and without reverse it shows OK then Cancel.
            int slot = reverseButtons ? 2 - i : i;
            if (buttons[slot] != null) {
                Button button = new Button(context);
                button.setId(BUTTON_IDS[slot]);
                button.setText(buttons[slot]);
                button.setOnClickListener(listener);
                // A width of 0 with weight 1 splits the row equally among the buttons actually
                // added.
                buttonRow.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }
        layout.addView(buttonRow);
        return layout;
    }

    private Dialog newDialog(View content) {
        Dialog dialog = new Dialog(context);
        // Must come before setContentView, because the platform rejects window feature requests
        // once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        return dialog;
    }
}
