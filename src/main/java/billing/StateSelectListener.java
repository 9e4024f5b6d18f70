package billing;

import android.content.DialogInterface;

import mobilepay.lib.CardState;

final class StateSelectListener implements DialogInterface.OnClickListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  StateSelectListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
   *      int)
   * @param dialog reference to the dialog of this call back.
   * @param which index of the click item that starting from 0.
   */
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    // Without a builder, the choice is dropped and only the dialog closes.
    if (MpActivity.getActionDialogBuilder(this.activity) != null)
    {
      // Item 0 means no state and stores an empty code. Item n maps to CardState.getAll()[n - 1]; for
      // example, item 3 takes index 2.
      MpActivity.getActionDialogBuilder(this.activity).setParameter("__state__",
          (which > 0 ? CardState.getAll()[which - 1].code : ""));
    }
  }
}
