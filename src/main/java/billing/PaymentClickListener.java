/*
 * Routes the payment dialog's buttons to the next step. The confirm path goes to dialog 7 when the
 * service has a confirmation message or note, and otherwise shows dialog 3 and updates the order.
 * The other buttons open dialog 4 or 6, or finish the activity as cancelled.
 */
package billing;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;

/**
 * Handles dialog 2, the payment dialog. An exception from any button delivers the current
 * order's status.
 */
final class PaymentClickListener implements View.OnClickListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  PaymentClickListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  /* (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public final void onClick(View v)
  {
    try
    {
      // Dismissed before the switch, so every button closes dialog 2, and a failure here also
      // lands in the catch.
      this.activity.dismissDialog(2);
      switch (v.getId())
      {
        case  4: // YES
          if (TextUtils.isEmpty(MpActivity.getService(this.activity).getConfirmationMessage()) &&
              TextUtils.isEmpty(MpActivity.getService(this.activity).getConfirmationNote()))
          {
            this.activity.showDialog(3);
            MpActivity.updateOrderAndReport(this.activity);
          }
          else
          {
            this.activity.showDialog(7);
          }
          break;
        case  5: // NO
          // The decline event is logged before the activity is cancelled.
          Analytics.logEvent("Payment declined", MpActivity.getServiceParamsOf(this.activity));
          this.activity.finishCancelled();
          break;
        case  6: // INFORMATION
          this.activity.showDialog(4);
          Analytics.logEvent("Payment info clicked", MpActivity.getServiceParamsOf(this.activity));
          break;
        case  7:
          this.activity.showDialog(6);
          break;
        case R.id.runapp: // Back to app
        	{
        		HashMap<String, String> map = new HashMap<String, String>();
        		// Reports how many trials are left, read from the private mp.wrapped.prefs store;
        		// a missing mp.wrapped.count entry reports "0".
        		map.put("trials left",String.valueOf(activity.getSharedPreferences("mp.wrapped.prefs", Context.MODE_PRIVATE).getInt("mp.wrapped.count", 0)));
        		Analytics.logEvent("Go to app clicked", map);
        		this.activity.finishCancelled();
        		break;
        	}
        default:
          break;
      }
    }
    catch (final Exception ex)
    {
      this.activity.onOrderStatus(MpActivity.getOrder(this.activity));
    }
  }
}
