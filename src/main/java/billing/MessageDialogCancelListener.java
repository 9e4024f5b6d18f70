package billing;

import android.content.DialogInterface;

/**
 * Handles cancel of the pending and failed message dialogs (8 and 9).
 */
final class MessageDialogCancelListener implements DialogInterface.OnCancelListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  MessageDialogCancelListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.finish();
  }
}
