package billing;

import android.content.DialogInterface;

final class CreditPriceCancelListener implements DialogInterface.OnCancelListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  CreditPriceCancelListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Cancelling the credit price choice (dialog 6) shows the payment dialog (2) again.
   */
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.showDialog(2);
  }
}
