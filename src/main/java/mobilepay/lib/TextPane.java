/*
 * Shows a labelled text field whose content is submitted under param and may be checked against a
 * regular expression. The value comes from the constructor or a bundle and is replaced in
 * createView by any non-empty remembered preference. oneRow chooses between a FrameLayout with the
 * label drawn over the field and an ErrorClearingWatcher on the label, and a vertical label, field
 * and optional error view with an ErrorShowingWatcher. validate requires the whole text to match
 * the pattern, reporting failure in the error view when one was added, or on the field itself
 * otherwise.
 */
package mobilepay.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * TextPane displays label and input field that allows user to type an input
 * value.
 * 
 * <p>
 * You can set initial input value, input type, input validation rules and
 * specify whether this input value should be remembered for later usages.
 * TextPane will layout error messages if validation fails.
 */
public final class TextPane extends FormPane {
  private String label;
  private String param;
  private String errorLabel;
  private String value;
  private String pattern;
  private int inputType;
  private boolean remember;
  /**
   * inputId and errorViewId are assigned in createView and used to find the views again in
   * readValue, saveValue and validate.
   */
  private int inputId;
  private boolean oneRow;
  private int errorViewId;

  protected TextPane(String label, String param, String initialValue, String pattern, String errorLabel, int inputType, boolean initialRemember) {
    this.label = label;
    this.param = param;
    this.value = initialValue;
    this.pattern = pattern;
    this.errorLabel = errorLabel;
    this.inputType = inputType;
    this.remember = initialRemember;
  }

  protected TextPane(Bundle data) {
    this.label = data.getString("com.renberio.android.key.LABEL");
    this.param = data.getString("com.renberio.android.key.PARAM");
    this.value = data.getString("com.renberio.android.key.VALUE");
    // Error label and pattern use a different key prefix from the other fields; toBundle writes
    // the same keys, so they round-trip.
    this.errorLabel = data.getString("con.fortumo.android.key.ERROR_LABEL");
    this.pattern = data.getString("con.fortumo.android.key.PATTERN");
    this.inputType = data.getInt("com.renberio.android.key.TYPE", 0);
    // The default is the field's initial value, false, since nothing has set it yet.
    this.remember = data.getBoolean("com.renberio.android.key.REMEMBER", this.remember);
    this.oneRow = data.getBoolean("com.renberio.android.key.ONE_ROW", false);
  }

  @Override
  public final View createView(Context context, DialogFactory f) {
    // Only a non-empty remembered value replaces the current one; for a param of "msisdn"
    // readPreference may also supply the device number.
    String newValue = PaymentForm.readPreference(context, this.param);
    if (!TextUtils.isEmpty(newValue)) {
      this.value = newValue;
    }
    TextView paneLabel = new TextView(context);
    ViewGroup.LayoutParams labelParams = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.FILL_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    paneLabel.setLayoutParams(labelParams);
    paneLabel.setText(this.label);
    paneLabel.setTextSize(15.0F);
    paneLabel.setPadding(0, 0, 0, LocalStrings.dpToPx(context, 6.0F));
    EditText paneEditText = f.createEditText();
    ViewGroup.LayoutParams inputParams = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.FILL_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    paneEditText.setLayoutParams(inputParams);
    this.inputId = PaymentForm.nextId();
    paneEditText.setId(this.inputId);
    paneEditText.setText(this.value);
    paneEditText.setTextSize(15.0F);
    paneEditText.setTextColor(Color.WHITE);
    // The stored int is applied unchanged; a bundle without a type gives 0.
    paneEditText.setInputType(this.inputType);
    // The error view is always created and given an id, but it is attached only in the two-row
    // layout when errorLabel is non-null, so otherwise validate cannot find it.
    TextView errorView = new TextView(context);
    errorView.setTextColor(Color.RED);
    errorView.setText(this.errorLabel);
    this.errorViewId = PaymentForm.nextId();
    errorView.setId(this.errorViewId);
    errorView.setVisibility(View.GONE);
    if (this.oneRow) {
      paneLabel.setPadding(
        LocalStrings.dpToPx(context, 12.0F),
                LocalStrings.dpToPx(context, 8.0F),
        LocalStrings.dpToPx(context, 12.0F),
        LocalStrings.dpToPx(context, 8.0F)
      );
      paneLabel.setTextColor(-1711276033);
      paneLabel.setGravity(Gravity.CENTER_HORIZONTAL);
      TextWatcher watcher = new ErrorClearingWatcher(paneLabel);
      paneEditText.addTextChangedListener(watcher);
      // Calling the watcher once with the prefilled text processes the label before any typing
      // happens.
      watcher.afterTextChanged(paneEditText.getText());
      FrameLayout frameLayout = new FrameLayout(context);
      frameLayout.setPadding(0, LocalStrings.dpToPx(context, 8.0F), 0, LocalStrings.dpToPx(context, 8.0F));
      frameLayout.addView(paneEditText);
      // The label is added after the field so the FrameLayout draws it on top.
      frameLayout.addView(paneLabel);
      return frameLayout;
    } else {
      paneEditText.addTextChangedListener(new ErrorShowingWatcher(errorView));
      LinearLayout res = new LinearLayout(context);
      res.setOrientation(LinearLayout.VERTICAL);
      res.addView(paneLabel);
      res.addView(paneEditText);
      if (this.errorLabel != null) {
        res.addView(errorView);
      }
      return res;
    }
  }

  @Override
  public final String getParam() {
    return this.param;
  }

  @Override
  public final String readValue(View v) {
    EditText e = (EditText)v.findViewById(this.inputId);
    // The full text is returned, including an empty string; collectInputs skips empty values.
    return e.getText().toString();
  }

  @Override
  public final Bundle saveValue(View v) {
    EditText e = (EditText)v.findViewById(this.inputId);
    if (e != null) {
      // Storing the live text here makes toBundle save what the user typed.
      this.value = e.getText().toString();
    }
    return this.toBundle();
  }

  @Override
  public final Bundle toBundle() {
    Bundle data = new Bundle();
    data.putString("com.renberio.android.key.LABEL", this.label);
    data.putString("com.renberio.android.key.PARAM", this.param);
    data.putString("com.renberio.android.key.VALUE", this.value);
    data.putString("con.fortumo.android.key.ERROR_LABEL", this.errorLabel);
    data.putString("con.fortumo.android.key.PATTERN", this.pattern);
    data.putInt("com.renberio.android.key.TYPE", this.inputType);
    data.putBoolean("com.renberio.android.key.REMEMBER", this.remember);
    data.putBoolean("com.renberio.android.key.ONE_ROW", this.oneRow);
    return data;
  }

  @Override
  public final boolean validate(View v) {
    boolean    ok            = true;
    EditText   e             = (EditText)v.findViewById(this.inputId);
    TextView   errorView = (TextView)v.findViewById(this.errorViewId);
    // A null or empty pattern means the field always passes and any shown error is left as it is.
    if (e != null && !TextUtils.isEmpty(this.pattern)) {
      // String.matches needs the whole text to match, so the pattern "[0-9]{4}" accepts "1234" but
      // rejects "12345".
      if (e.getText().toString().matches(this.pattern)) {
        // Only the field's inline error is cleared here; this method does not hide the separate
        // error view.
        e.setError(null);
      } else {
        ok = false;
        // The error view is absent in the one-row layout or when errorLabel is null, so the
        // message is shown on the field instead.
        if (errorView == null) {
          e.setError(this.errorLabel);
        } else {
          errorView.setVisibility(View.VISIBLE);
        }
      }
    }
    return ok;
  }

  @Override
  public final boolean isRemembered() {
    return remember;
  }

  /**
   * Takes effect only if called before createView, which reads oneRow to choose the layout.
   */
  public final void setOneRow(boolean b) {
    this.oneRow = b;
  }
}
