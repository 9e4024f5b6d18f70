package billing;

import android.content.DialogInterface;

final class ParamLogListener implements DialogInterface.OnClickListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  ParamLogListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // A builder is expected here, since dialog 1 is only shown when getActionDialogBuilder is not
    // null.
    // apply params
    MpActivity.getMpService(this.activity).applyParameters(MpActivity.getActionDialogBuilder(this.activity).collectInputs());
    // Removing rather than dismissing dialog 1 makes it be built again the next time it is shown.
    this.activity.removeDialog(1);
  }
}
