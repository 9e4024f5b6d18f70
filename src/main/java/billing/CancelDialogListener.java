package billing;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  CancelDialogListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Shows the param dialog again when it applies, otherwise the payment dialog.
   */
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // Any missing piece (service, builder or payment type 4) falls back to dialog 2. The null
    // check comes first, so getServiceType is never called on null.
    if (MpActivity.getService(this.activity) == null ||
        MpActivity.getActionDialogBuilder(this.activity) == null ||
        MpActivity.getService(this.activity).getServiceType() != 4)
    {
      this.activity.showDialog(2);
      return;
    }
    this.activity.showDialog(1);
  }
}
