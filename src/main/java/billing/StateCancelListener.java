package billing;

import android.content.DialogInterface;

final class StateCancelListener implements DialogInterface.OnCancelListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  StateCancelListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Cancelling the state picker (dialog 16) only removes it; the card form stays.
   */
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.removeDialog(16);
  }
}
