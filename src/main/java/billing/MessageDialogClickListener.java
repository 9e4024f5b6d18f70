package billing;

import android.view.View;

/**
 * Handles the ok button of the pending and failed message dialogs (8 and 9).
 */
final class MessageDialogClickListener implements View.OnClickListener
{
  private MpActivity activity;
  
  /**
   * @param activity Outer Activity reference
   */
  MessageDialogClickListener(MpActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View v)
  {
    this.activity.finish();
  }
}
