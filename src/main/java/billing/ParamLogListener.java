package billing;

import android.content.DialogInterface;

import java.util.Map;
import java.util.Set;

final class ParamLogListener implements DialogInterface.OnClickListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  ParamLogListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // A builder is expected here, since dialog 1 is only shown when getActionDialogBuilder is not
    // null.
    Set<Map.Entry<String, String>> set = MpActivity.getActionDialogBuilder(this.activity).collectInputs().entrySet();
    for(Map.Entry<String, String> entry : set)
    {
      String key = entry.getKey();
      String value = entry.getValue();
      
      new StringBuilder("param key: ").append(key).append(" : param value: ").append(value);
    }
        
    // apply params
    MpActivity.getMpService(this.activity).applyParameters(MpActivity.getActionDialogBuilder(this.activity).collectInputs());
    // Removing rather than dismissing dialog 1 makes it be built again the next time it is shown.
    this.activity.removeDialog(1);
  }
}
