/*
 * Presents one choice as a Spinner whose items are the option labels, and tracks the selected
 * position against an expected index. The selected index comes from the constructor or a bundle,
 * is replaced in createView by a remembered preference matching an option's value, and is
 * refreshed from the spinner by saveValue. Values are never stored in the adapter: readValue maps
 * the spinner's position back into the options array. toBundle and the Bundle constructor share
 * keys, so the pane survives PaymentForm state saving.
 */
package mobilepay.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * SpinnerPane displays a list of options using spinner for user to select one of them.  
 * 
 * <p>You specify initial selected option and expected option index which will 
 * be used to check whether correct option is selected or not.
 * 
 * <p>SpinnerPane shows an error message if wrong option has been selected.
 * 
 */
public final class SpinnerPane extends FormPane {
  private String param;
  private int selected;
  /**
   * Both ids stay -1 until createView assigns them from PaymentForm.nextId.
   */
  private int spinnerId;
  private int expected;
  private String errorLabel;
  private int errorViewId;
  private PaymentForm.PaymentOption[] options;
  private boolean remember;

  protected SpinnerPane(String param, PaymentForm.PaymentOption[] options, int initialSelected, int expected, String errorLabel, boolean initialRemember) {
    this.spinnerId = -1;
    this.errorViewId = -1;
    this.param = param;
    this.options = options;
    this.selected = initialSelected;
    this.expected = expected;
    this.errorLabel = errorLabel;
    this.remember = initialRemember;
  }

  protected SpinnerPane(Bundle data) {
    this.spinnerId = -1;
    this.errorViewId = -1;
    this.param = data.getString("com.renberio.android.key.PARAM");
    this.selected = data.getInt("com.renberio.android.key.SELECTED");
    // A missing expected index defaults to -1, which turns validation off.
    this.expected = data.getInt("com.renberio.android.key.EXPECTED", -1);
    this.errorLabel = data.getString("com.renberio.android.key.ERROR_LABEL");
    this.remember = data.getBoolean("com.renberio.android.key.REMEMBER");
    int size = data.getInt("com.renberio.android.key.COUNT");
    this.options = new PaymentForm.PaymentOption[size];
    for (int i = 0; i < size; i++) {
      this.options[i] = new PaymentForm.PaymentOption(
        data.getString("com.renberio.android.key.LABEL" + i),
        data.getString("com.renberio.android.key.VALUE" + i)
      );
    }
  }

  @Override
  public final View createView(Context context, DialogFactory f) {
    // A remembered value overrides the initial selection; the first option whose value equals it
    // wins, and with no match the previous index is kept.
    String newValue = PaymentForm.readPreference(context, this.param);
    if (!TextUtils.isEmpty(newValue)) {
      for (int i = 0; i < this.options.length; i++) {
        if (newValue.equals(this.options[i].value)) {
          this.selected = i;
          break;
        }
      }
    }
    LinearLayout layout = new LinearLayout(context);
    layout.setPadding(0, LocalStrings.dpToPx(context, 8.0F), 0, LocalStrings.dpToPx(context, 8.0F));
    Spinner spinner = f.createSpinner();
    this.spinnerId = PaymentForm.nextId();
    spinner.setId(this.spinnerId);
    // This local array shadows the field and holds only labels; positions in the adapter line up
    // with indexes in this.options.
    String options[] = new String[this.options.length];
    for (int i = 0; i < options.length; i++) {
      options[i] = this.options[i].label;
    }
    ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, options);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // An out-of-range index is not applied, so the spinner keeps its default position.
    if (this.selected >= 0 && this.selected < this.options.length) {
      spinner.setSelection(this.selected);
    }
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(spinner);
    // Without an error label no error view exists, and validate then always returns true.
    if (this.errorLabel != null) {
      TextView errorView = new TextView(context);
      errorView.setTextColor(Color.RED);
      errorView.setText(this.errorLabel);
      this.errorViewId = PaymentForm.nextId();
      errorView.setId(this.errorViewId);
      errorView.setVisibility(View.GONE);
      layout.addView(errorView);
    }
    return layout;
  }

  @Override
  public final String getParam() {
    return this.param;
  }

  @Override
  public final String readValue(View v) {
    Spinner spinner = (Spinner)v.findViewById(this.spinnerId);
    // The spinner position is used directly as an index into options, relying on the adapter
    // having been built from that array in the same order.
    return spinner == null ? null : this.options[spinner.getSelectedItemPosition()].value;
  }

  @Override
  public final Bundle saveValue(View v) {
    Spinner spinner = (Spinner)v.findViewById(this.spinnerId);
    if (spinner != null) {
      // Storing the live position here makes toBundle save the user's choice rather than the
      // initial one.
      this.selected = spinner.getSelectedItemPosition();
    }
    return this.toBundle();
  }

  @Override
  public final Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString("com.renberio.android.key.PARAM", this.param);
    bundle.putInt("com.renberio.android.key.SELECTED", this.selected);
    bundle.putInt("com.renberio.android.key.EXPECTED", this.expected);
    bundle.putString("com.renberio.android.key.ERROR_LABEL", this.errorLabel);
    bundle.putBoolean("com.renberio.android.key.REMEMBER", this.remember);
    bundle.putInt("com.renberio.android.key.COUNT", this.options.length);
    for (int i = 0; i < this.options.length; i++) {
      bundle.putString("com.renberio.android.key.LABEL" + i, this.options[i].label);
      bundle.putString("com.renberio.android.key.VALUE" + i, this.options[i].value);
    }
    return bundle;
  }

  @Override
  public final boolean validate(View v) {
    boolean           ok = true;
    Spinner           s = (Spinner)v.findViewById(this.spinnerId);
    TextView          errorView = (TextView)v.findViewById(this.errorViewId);
    // Missing views, or an expected index of -1 or an empty error label, leave ok true and the
    // error view unchanged.
    if ((errorView == null)||(s == null)) {
    } else if (this.expected == -1||(TextUtils.isEmpty(this.errorLabel))) {
    } else if (s.getSelectedItemPosition() == this.expected) {
      errorView.setVisibility(View.GONE);
    } else {
      ok = false;
      errorView.setVisibility(View.VISIBLE);
    }
    return ok;
  }

  @Override
  public final boolean isRemembered() {
    return remember;
  }
}
