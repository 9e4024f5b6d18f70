/*
 * Web view client that opens the terms dialog when a page navigates to the terms command URL.
 * Every URL, that one included, returns false, so the web view still loads it itself.
 */
package billing;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class TermsWebViewClient extends WebViewClient {

    private MpActivity activity;

    TermsWebViewClient(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
            final Dialog dialog = MpActivity.createDefaultDialog(activity);
            dialog.setOnKeyListener(MpActivity.getKeyListener());
            dialog.show();
            return false;
        }
        return false;
    }
}
