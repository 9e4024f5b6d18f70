/*
 * Handles the buttons of dialog 7, the confirmation step. YES shows dialog 3 and updates the
 * order, and NO cancels the activity; both log analytics events built from the service parameters.
 */
package billing;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  ConfirmClickListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  /* (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public final void onClick(View v)
  {
    // Any exception in these steps delivers the current order's status.
    try
    {
      this.activity.dismissDialog(7);
      switch (v.getId())
      {
        case  4: // YES
          this.activity.showDialog(3);
          // Logged after dialog 3 is shown and before the order update starts.
          Analytics.logEvent("Payment confirmation accepted", MpActivity.getServiceParamsOf(this.activity));
          MpActivity.updateOrderAndReport(this.activity);
          break;
        case  5: // NO
          // The activity is cancelled before the two decline events are logged, so an exception
          // from logging still falls into the catch below.
          this.activity.finishCancelled();
          Analytics.logEvent("Payment confirmation declined", MpActivity.getServiceParamsOf(this.activity));
          Analytics.logEvent("Payment declined", MpActivity.getServiceParamsOf(this.activity));
          break;
        default:
          break;
      }
    }
    catch(final Exception ex)
    {
      this.activity.onOrderStatus(MpActivity.getOrder(this.activity));
    }
  }
}
