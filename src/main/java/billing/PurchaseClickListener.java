/*
 * Handles dialog 5: YES moves on toward the purchase, and NO returns to dialog 4.
 */
package billing;

import android.text.TextUtils;
import android.view.View;

final class PurchaseClickListener implements View.OnClickListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  PurchaseClickListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  /* (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public final void onClick(View v)
  {
    // Every button dismisses dialog 5 first; ids no case handles then do nothing more.
    this.activity.dismissDialog(5);
    switch (v.getId())
    {
      case  4: // YES
        // The param dialog 1 (builder present and payment type 4) takes precedence over
        // confirmation texts. Otherwise an empty message and note go straight to dialog 3 and the
        // order update, and any text leads to dialog 7.
        if (MpActivity.getActionDialogBuilder(this.activity) != null &&
            MpActivity.getService(this.activity).getServiceType() == 4)
        {
          // param dialog
          this.activity.showDialog(1);
        }
        else if (TextUtils.isEmpty(MpActivity.getService(this.activity).getConfirmationMessage()) && 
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
        this.activity.showDialog(4);
        break;
      default:
        break;
    }
  }
}
