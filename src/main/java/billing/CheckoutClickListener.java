/*
 * Routes the buttons of dialog 4 after dismissing it. The YES button (id 4) picks the next dialog
 * from the service's confirmation texts and payment type, and the INFORMATION button (id 6) opens
 * dialog 5.
 */
package billing;

import android.text.TextUtils;
import android.view.View;

final class CheckoutClickListener implements View.OnClickListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  CheckoutClickListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  /* (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public final void onClick(View v)
  {
    // Dialog 4 is dismissed before the switch, so every button id closes it, including ids no case
    // handles.
    this.activity.dismissDialog(4);
    switch (v.getId())
    {
      case  4: // YES
        if (TextUtils.isEmpty(MpActivity.getService(this.activity).getConfirmationMessage()) &&
            TextUtils.isEmpty(MpActivity.getService(this.activity).getConfirmationNote()))
        {
          // if param dialog exists and the service's payment type is 4
          if (MpActivity.getActionDialogBuilder(this.activity) != null &&
              MpActivity.getService(this.activity).getServiceType() == 4)
          {
            // param dialog
            this.activity.showDialog(1);
          }
          else
          {
            // Dialog 3 is shown before updateOrderAndReport runs, so it is already up while the
            // order is updated.
            this.activity.showDialog(3);
            MpActivity.updateOrderAndReport(this.activity);
          }
        }
        else
        {
          // confirmation dialog
          this.activity.showDialog(7);
        }
        break;
      case  6: // INFORMATION
        this.activity.showDialog(5);
        break;
      default:
        break;
    }
  }
}
