/*
 * Runs reportPaymentAcceptedOf on the given activity when executed, so it can be posted as a
 * Runnable.
 */
package billing;

final class ReloadRunnable implements Runnable
{
  private MpActivity activity;

  /**
   * @param activity Outer Activity reference
   */
  ReloadRunnable(MpActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    MpActivity.reportPaymentAcceptedOf(this.activity);
  }
}
