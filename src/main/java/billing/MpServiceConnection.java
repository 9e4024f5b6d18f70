/*
 * Links the activity to MpService when the local binder arrives. It stores the service in the
 * activity and gives it extras and the activity as listener. It then starts ServiceStartRunnable
 * on a new thread when no service data is loaded and no fetch is running.
 */
package billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

final class MpServiceConnection implements ServiceConnection
{
  final MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  MpServiceConnection(MpActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    // Binders of any other type are ignored, so nothing is stored or started for them.
    if (service instanceof MpService.LocalBinder)
    {
      MpService.LocalBinder binder = (MpService.LocalBinder) service;
      MpActivity.setMpService(this.activity, binder.mpService);

      // Extras are always reset before the service reports to the activity, to null when there is no display string.
      if (MpActivity.getDisplayString(this.activity) != null)
      {
        Map<String, String> map = new HashMap<String, String>();
        map.put("display_string", MpActivity.getDisplayString(this.activity));
        MpActivity.getMpService(this.activity).setExtras(map);
      }
      else
      {
        MpActivity.getMpService(this.activity).setExtras(null);
      }
      
      MpActivity.getMpService(this.activity).setListener(this.activity);
      
      // Together these checks keep a repeated connection callback from starting another fetch
      // while one runs or once service data is loaded.
      if (MpActivity.getService(this.activity) == null && !MpActivity.isFetching(this.activity))
      {
        // start new fetching operation
        new Thread(new ServiceStartRunnable(this)).start();
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    
  }
}
