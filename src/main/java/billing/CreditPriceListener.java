/*
 * Handles a pick in the virtual-credit price list: it logs the change, stores the chosen index in
 * the activity and returns to the payment dialog 2.
 */
package billing;

import android.content.DialogInterface;

import java.util.Map;

final class CreditPriceListener implements DialogInterface.OnClickListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  CreditPriceListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  /* (non-Javadoc)
   * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
   */
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    Map<String, String> map = MpActivity.getServiceParamsOf(this.activity);
    map.put("tc", Integer.toString(which));
    // Computed before setCreditPriceIndex runs, so it compares with the previous index: going from
    // 2 to 5 gives "3", and from 5 to 2 gives "-3".
    map.put("direction", Integer.toString(which - MpActivity.getCreditPriceIndex(this.activity)));
    Analytics.logEvent("Virtual Credits Price Changed", map);
    
    MpActivity.setCreditPriceIndex(this.activity, which);

    dialog.dismiss();
    this.activity.showDialog(2);
  }
}
