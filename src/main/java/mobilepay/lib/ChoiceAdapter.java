/*
 * Supplies list rows from the platform's two-line list item layout, matching labels[i] with
 * descriptions[i]. The row count follows labels alone, so descriptions needs at least as many
 * entries, or getView throws for the extra positions.
 */
package mobilepay.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Two-line items of a choice list: a label and, below it, its description; a null description
 * leaves the second line out.
 */
public final class ChoiceAdapter extends BaseAdapter {
    /**
     * Used only to get the inflater when a row has to be built.
     */
    private final Context context;
    private final String[] labels;
    private final String[] descriptions;

    public ChoiceAdapter(Context context, String[] labels, String[] descriptions) {
        this.context = context;
        this.labels = labels;
        this.descriptions = descriptions;
    }

    @Override
    public final int getCount() {
        return labels.length;
    }

    @Override
    public final Object getItem(int position) {
        return labels[position];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the row the list hands back for recycling and inflates a new one only when there
        // is none. Passing false for attach leaves adding the row to the list itself.
        View item = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) item.findViewById(android.R.id.text1)).setText(labels[position]);
        TextView description = (TextView) item.findViewById(android.R.id.text2);
        description.setText(descriptions[position]);
        // Visibility is set on every call because a recycled row keeps its old state. For example,
        // a row last used for a null description would otherwise stay without its second line when
        // reused for "Monthly".
        description.setVisibility(descriptions[position] == null ? View.GONE : View.VISIBLE);
        return item;
    }
}
