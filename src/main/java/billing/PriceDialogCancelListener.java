package billing;

import android.content.DialogInterface;

/**
 * Handles cancel of a price dialog: goes back to the dialog it was made for.
 */
final class PriceDialogCancelListener implements DialogInterface.OnCancelListener
{
  private MpActivity activity;
  private int dialogId;
  
  /**
   * @param activity Outer Activity reference
   * @param dialogId the dialog shown again on cancel; -1 for none
   */
  PriceDialogCancelListener(MpActivity activity, int dialogId)
  {
    this.activity = activity;
    this.dialogId = dialogId;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    if (this.dialogId >= 0)
    {
      this.activity.showDialog(this.dialogId);
    }
  }
}
