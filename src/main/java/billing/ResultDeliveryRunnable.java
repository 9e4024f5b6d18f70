package billing;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import mobilepay.lib.LocalStrings;
import mobilepay.lib.model.Navigator;

/**
 * Delivers the billing result to the calling app and shows a message by status. It then finishes
 * unless a status 1 or 3 dialog stays open.
 */
final class ResultDeliveryRunnable implements Runnable
{
  private MpActivity activity;
  private Navigator result;
  
  /**
   * @param activity Outer Activity reference
   * @param result Navigator representing the result object.
   * Set response to client application.
   */
  ResultDeliveryRunnable(MpActivity activity, Navigator result)
  {
    this.activity = activity;
    this.result = result;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run()
  {
    // A null result counts as status 0 (cancelled), so the uses of result below never see null.
    final int status = (this.result == null ) ? MpUtils.MESSAGE_STATUS_NOT_SENT : this.result.getStatus();
    
    // cancelled
    if (status == MpUtils.MESSAGE_STATUS_NOT_SENT)
    {
      this.activity.finishCancelled();
      return;
    }
    
    // finish activity with response for non-cancellation
    final Intent intent = new Intent();
    intent.putExtra(MpActivity.RESULT_SERVICE_ID, this.result.getServiceId());
    intent.putExtra(MpActivity.RESULT_BILLINGSTATUS, status);
    intent.putExtra(MpActivity.RESULT_MESSAGEID, this.result.getId());
    intent.putExtra(MpActivity.RESULT_PRODUCT_NAME, this.result.getProductName());
    intent.putExtra(MpActivity.RESULT_USER_ID, this.result.getUserId());
    intent.putExtra(MpActivity.RESULT_PAYMENT_CODE, this.result.getPaymentCode());
    
    // Price is sent only for status 2 with service details. Credits are sent only when the service
    // has virtual credits.
    if (MpActivity.getService(this.activity) != null && status == MpUtils.MESSAGE_STATUS_BILLED)
    {
      intent.putExtra(MpActivity.RESULT_PRICE_CURRENCY, this.result.getPriceCurrency());
      intent.putExtra(MpActivity.RESULT_PRICE_AMOUNT, this.result.getPriceAmount());
      
      if (MpActivity.getService(this.activity).hasVirtualCredits())
      {
        intent.putExtra(MpActivity.RESULT_CREDIT_NAME, this.result.getCreditName());
        intent.putExtra(MpActivity.RESULT_CREDIT_AMOUNT, this.result.getCreditAmount());
      }
    }
    
    // RESULT_OK is set for every non-cancelled status, failures included; the status extra tells
    // them apart.
    this.activity.setResult(Activity.RESULT_OK, intent);
    
    // dialog by billing status
    String toastMsg = null;
    
    // Payment type 4 gets no dialog or message here, only the result and cleanup.
    if (MpActivity.getService(this.activity) == null ||
        MpActivity.getService(this.activity).getServiceType() != 4)
    {
      switch (status)
      {
        case MpUtils.MESSAGE_STATUS_PENDING:
          // Status 1 without retry finishes at once. With retry, or with no service details,
          // dialog 8 is shown.
          if (MpActivity.getService(this.activity) != null &&
              !MpActivity.getService(this.activity).isRetryAllowed())
          {
            // finish activity when failure without retry
            this.activity.finish();
            break;
          }
          this.activity.showDialog(8);
          break;
        case MpUtils.MESSAGE_STATUS_BILLED:
          if (MpActivity.getService(this.activity) != null)
          {
            // For example, amount 0.99 and currency USD give "0.99 USD".
            String priceStr = this.result.getPriceAmount() + " " +this.result.getPriceCurrency();
            String productStr = this.activity.getIntent().getStringExtra(MpActivity.EXTRA_DISPLAY_STRING);
            
            // For virtual credits, the credit amount and name replace the display string.
            if (MpActivity.getService(this.activity).hasVirtualCredits())
            {
              // virtual currency product
              productStr = result.getCreditAmount() + " " + this.result.getCreditName();
            }
            
            // With a product text, the product format takes price and product; otherwise only the
            // price is used.
            if (!TextUtils.isEmpty(productStr))
            {
              toastMsg = String.format(LocalStrings.get(this.activity,
                  "payment_success_product", new String[0]),
                  new Object[] {
                    priceStr,
                    productStr
              });
              break;
            }
            toastMsg = String.format(LocalStrings.get(this.activity, "payment_success", new String[0]),
                new Object[] {
                  priceStr
            });
            break;
          }
          // without service details the product counts as already purchased
          toastMsg = LocalStrings.get(this.activity, "nonconsumable_already_purchased", new String[0]);
          break;
        case MpUtils.MESSAGE_STATUS_FAILED:
          this.activity.showDialog(9);
          break;
      }
    }

    if (toastMsg != null)
    {
      // Phrases of the English success text, "for" only as a whole word, are replaced before the
      // toast is shown.
      Toast.makeText(this.activity, toastMsg
          .replace("You have been charged", "B\u1ea1n v\u1eeba tr\u1ea3")
          .replaceAll("\\bfor\\b", "cho"),
          Toast.LENGTH_LONG).show();
    }
    
    // Cleanup runs before finishing, and also when dialog 8 or 9 stays open.
    MpActivity.cleanupServiceOf(this.activity);
    
    // Status 1 and 3 keep the activity for their dialog; status 1 without retry has already
    // finished above. Payment type 4 shows no such dialog, so it finishes on every status.
    if (status != MpUtils.MESSAGE_STATUS_PENDING &&
        status != MpUtils.MESSAGE_STATUS_FAILED ||
        MpActivity.getService(this.activity) != null &&
        MpActivity.getService(this.activity).getServiceType() == 4)
    {
      this.activity.finish();
    }
  }
}
