/*
 * Runs on the main looper after ServiceStartRunnable and starts the fetch. Without a fetcher the
 * activity finishes with failure. Otherwise it marks the activity as fetching, starts the fetcher
 * and logs a "Fetching started" event tagged with the carrier codes and the cached bundle version.
 */
package billing;

import android.text.TextUtils;

import java.util.Map;

import mobilepay.lib.CarrierInfo;
import mobilepay.lib.DeviceInfo;
import mobilepay.lib.model.ServiceXmlCache;

final class FetchStartRunnable implements Runnable
{
  private ServiceStartRunnable parent;
  
  FetchStartRunnable(ServiceStartRunnable parent)
  {
    this.parent = parent;
  }
  
  @Override
  public final void run()
  {
    if (MpActivity.getFetcher(this.parent.connection.activity) == null)
    {
      this.parent.connection.activity.finishWithFailure();
    }
    else
    {
      // start fetching!
      MpActivity.setFetching(this.parent.connection.activity, true);
      // The fetching flag is set first, and MpServiceConnection checks it, so a repeated
      // connection callback does not start a second fetch.
      MpActivity.getFetcher(this.parent.connection.activity).startFetching(
          this.parent.connection.activity,
          MpActivity.getServiceId(this.parent.connection.activity),
          MpActivity.getAppSecret(this.parent.connection.activity),
          "display_payment_window");
      
      Map<String, String> map = MpActivity.getServiceParamsOf(this.parent.connection.activity);
      CarrierInfo carrierInfo = DeviceInfo.getCarrierInfo(this.parent.connection.activity);
      map.put("mcc", carrierInfo.getMcc());
      map.put("mnc", carrierInfo.getMnc());
      
      String bundleVersion = ServiceXmlCache.readCachedVersion(this.parent.connection.activity,
          MpActivity.getServiceId(this.parent.connection.activity),
          carrierInfo);
      // The bundle version key is added only when a cached version exists for this service and
      // carrier.
      if (!TextUtils.isEmpty(bundleVersion))
      {
        map.put("bundle version", bundleVersion);
      }
      
      Analytics.logEvent("Fetching started", map);
      
      Analytics.setProperty("service id", MpActivity.getServiceId(this.parent.connection.activity));
    }
  }
}
