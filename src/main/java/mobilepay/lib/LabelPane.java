/*
 * Holds one HTML string and round-trips it through a Bundle under a single key, so the Bundle
 * constructor rebuilds what toBundle wrote. It keeps FormPane's defaults for a pane without a
 * value.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * A text of the form, given as HTML. It has no value.
 */
public final class LabelPane extends FormPane {
    private final String label;

    protected LabelPane(String label) {
        this.label = label;
    }

    protected LabelPane(Bundle data) {
        // Reads the same key that toBundle writes.
        this(data.getString("com.renberio.android.key.LABEL"));
    }

    @Override
    public final View createView(Context context, DialogFactory factory) {
        TextView text = new TextView(context);
        // The HTML is parsed again each time a view is created.
        text.setText(Html.fromHtml(label));
        return text;
    }

    @Override
    public final Bundle toBundle() {
        Bundle data = new Bundle();
        data.putString("com.renberio.android.key.LABEL", label);
        return data;
    }
}
