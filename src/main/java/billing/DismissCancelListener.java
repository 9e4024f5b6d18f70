package billing;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  DismissCancelListener(final MpActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * User cancels the param dialog
   */
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // Cancelling the param dialog still submits the order without applying params. Dialog 1 is
    // then removed so it is rebuilt.
    MpActivity.submitOrder(this.activity);
    this.activity.removeDialog(1);
  }
}
