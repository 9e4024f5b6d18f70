package billing;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Shared key listener of the activity's dialogs; MpActivity.onKeyDown also asks it first, with a
 * null dialog.
 */
final class DialogKeyListener implements DialogInterface.OnKeyListener
{
  /**
   * Consumes only the search key, so back still cancels the dialogs.
   */
  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    return keyCode == KeyEvent.KEYCODE_SEARCH;
  }
}
