/*
 * Presents one choice as a RadioGroup and tracks which option index is selected, checking it
 * against an expected index. The selected index comes from the constructor or a bundle, is
 * replaced in createView by a remembered preference matching an option's value, and is refreshed
 * from the live group by saveValue. Each button's generated view id is stored in optionIds at the
 * option's position, which lets selectedIndex map the group's checked id back to an option.
 * toBundle and the Bundle constructor share keys, so the pane survives PaymentForm state saving.
 */
package mobilepay.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * RadioPane displays a list of radio buttons for user to choose one of options.
 * 
 * <p>
 * You specify initial selected option and the expected option index that will
 * be used to check if user has selected correct option.
 * 
 * <p>
 * RadioPane shows an error message if user has selected wrong option.
 * 
 */
public final class RadioPane extends FormPane {
  private String param;
  private int selected;
  /**
   * optionIds[i] is the view id of the button for options[i]; entries stay 0 until createView
   * fills them.
   */
  private int[] optionIds;
  private int groupId;
  /**
   * -1 turns validation off for this pane.
   */
  private int expected;
  private String errorLabel;
  private int errorViewId;
  private PaymentForm.PaymentOption[] options;
  private boolean remember;

  /**
   * optionIds is sized from options, so options must not be null.
   */
  protected RadioPane(String param, PaymentForm.PaymentOption[] options, int initialselected, int expected, String errorLabel, boolean initialRemember) {
    // -1 ids mean no view has been created yet.
    this.groupId = -1;
    this.errorViewId = -1;
    this.param = param;
    this.options = options;
    this.selected = initialselected;
    this.expected = expected;
    this.errorLabel = errorLabel;
    this.optionIds = new int[options.length];
    this.remember = initialRemember;
  }

  protected RadioPane(Bundle data) {
    this.groupId = -1;
    this.errorViewId = -1;
    this.param = data.getString("com.renberio.android.key.PARAM");
    this.selected = data.getInt("com.renberio.android.key.SELECTED");
    // A missing expected index defaults to -1, turning validation off, while a missing selected
    // index defaults to 0.
    this.expected = data.getInt("com.renberio.android.key.EXPECTED", -1);
    this.errorLabel = data.getString("com.renberio.android.key.ERROR_LABEL");
    this.remember = data.getBoolean("com.renberio.android.key.REMEMBER");
    int size = data.getInt("com.renberio.android.key.COUNT");
    this.options = new PaymentForm.PaymentOption[size];
    this.optionIds = new int[size];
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
    RadioGroup group = new RadioGroup(context);
    this.groupId = PaymentForm.nextId();
    group.setId(this.groupId);
    for (int i = 0; i < this.options.length; i++) {
      RadioButton o = f.createRadioButton();
      o.setText(this.options[i].label);
      this.optionIds[i] = PaymentForm.nextId();
      o.setId(this.optionIds[i]);
      group.addView(o);
      // An out-of-range selected index checks no button; readValue then falls back to option 0, so
      // for three options and selected 5 it returns options[0].value.
      if (this.selected == i) {
        o.setChecked(true);
      }
    }
    // Without an error label no error view exists, and validate then always returns true for this
    // pane.
    if (this.errorLabel != null) {
      TextView errorView = new TextView(context);
      errorView.setTextColor(Color.RED);
      errorView.setText(this.errorLabel);
      this.errorViewId = PaymentForm.nextId();
      errorView.setId(this.errorViewId);
      errorView.setVisibility(View.GONE);
      group.addView(errorView);
    }
    return group;
  }

  @Override
  public final String getParam() {
    return this.param;
  }

  @Override
  public final String readValue(View v) {
    RadioGroup group = (RadioGroup)v.findViewById(this.groupId);
    String value = null;
    if (group != null) {
      PaymentForm.PaymentOption option = this.options[this.selectedIndex(group)];
      if (option != null) {
        value = option.value;
      }
    }
    return value;
  }

  @Override
  public final Bundle saveValue(View v) {
    RadioGroup group = (RadioGroup)v.findViewById(this.groupId);
    if (group != null) {
      // Storing the live index here makes toBundle save what the user picked rather than the
      // initial choice.
      this.selected = this.selectedIndex(group);
    }
    return this.toBundle();
  }

  // Falls back to the first option when no known button is checked.
  private int selectedIndex(RadioGroup g) {
    // With nothing checked the group reports -1, which matches no id from nextId, so the method
    // returns 0.
    int checkedId = g.getCheckedRadioButtonId();
    for (int i = 0; i < this.optionIds.length; i++) {
      if (this.optionIds[i] == checkedId) {
        return i;
      }
    }
    return 0;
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
    boolean        ok            = true;
    RadioGroup     group         = (RadioGroup)v.findViewById(this.groupId);
    TextView       errorView = (TextView)v.findViewById(this.errorViewId);
    if (errorView != null && group != null) {
      // With validation off the error view is left in whatever state it already had.
      if (this.expected == -1 || TextUtils.isEmpty(this.errorLabel)) {
      } else if (this.selectedIndex(group) == this.expected) {
        errorView.setVisibility(View.GONE);
      } else {
        ok = false;
        errorView.setVisibility(View.VISIBLE);
      }
    }
    return ok;
  }

  @Override
  public final boolean isRemembered() {
    return remember;
  }

}
