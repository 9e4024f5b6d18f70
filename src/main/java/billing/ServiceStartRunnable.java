/*
 * Runs on the worker thread started by MpServiceConnection. It makes sure a fetcher exists and
 * lets the bound service complete a non-consumable purchase directly when it can. Otherwise it
 * posts FetchStartRunnable to the main looper to start fetching.
 */
package billing;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

final class ServiceStartRunnable implements Runnable
{
  final MpServiceConnection connection;
  
  /**
   * @param connection Outer MpServiceConnection reference
   */
  ServiceStartRunnable(MpServiceConnection connection)
  {
    this.connection = connection;
  }
  
  @Override
  public final void run()
  {
    if (MpActivity.getFetcher(this.connection.activity) == null)
    {
      // create fetcher
      if (!this.connection.activity.initFetcher())
      {
        this.connection.activity.finishWithFailure();
      }
    }
    
    // let the service handle the purchase directly when it can
    if (MpActivity.getProductType(this.connection.activity) == MpUtils.PRODUCT_TYPE_NON_CONSUMABLE &&
        !TextUtils.isEmpty(MpActivity.getProductName(this.connection.activity)) &&
        MpActivity.getMpService(this.connection.activity).processPurchase(
          MpActivity.getProductName(this.connection.activity),
          MpActivity.getServiceId(this.connection.activity),
          MpActivity.getAppSecret(this.connection.activity)))
    {
      // processPurchase is reached only for a non-consumable with a non-empty product name. When
      // it returns true, no fetch is posted and the fetching flag is cleared.
      MpActivity.setFetching(this.connection.activity, false);
      return;
    }
    
    // back to UI thread: start fetching
    new Handler(Looper.getMainLooper()).post(new FetchStartRunnable(this));
  }
}
