package mobilepay.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * HTML of the form shown in a WebView. Its links are not loaded: each goes to the form's
 * EventListener. It has no value.
 */
public final class ParamPane extends FormPane {
    private final String html;
    private PaymentForm form;

    protected ParamPane(String html) {
        this.html = html;
    }

    protected ParamPane(Bundle data) {
        this(data.getString("com.renberio.android.key.HTML"));
    }

    final void setForm(PaymentForm form) {
        this.form = form;
    }

    @Override
    public final View createView(Context context, DialogFactory factory) {
        WebView web = new WebView(context);
        // 0 is a fully transparent background.
        web.setBackgroundColor(Color.TRANSPARENT);
        web.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                form.eventListener.onUrl(url);
                return true;
            }
        });
        return web;
    }

    @Override
    public final Bundle toBundle() {
        Bundle data = new Bundle();
        data.putString("com.renberio.android.key.HTML", html);
        return data;
    }
}
