/*
 * Fills a list of named color choices, where each row shows a swatch, the name and a checkmark
 * tinted with the stored theme color. The checkmark is visible only on the row whose name equals
 * currentColor.
 */
package dk.caldetor.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.utility.PreferenceDataManager;

public class ColorAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    /**
     * Callers may reassign this field, and rows pick up the change when they are next drawn. If it
     * is null or matches no entry, no row shows the checkmark.
     */
    public String currentColor;
    private final Drawable[] swatches;


    /**
     * values and swatches are parallel arrays. Every position in values needs a drawable at the
     * same index in swatches.
     */
    public ColorAdapter(Context context, String[] values, Drawable[] swatches, String currentColor) {
        super(context, R.layout.list_item_status, values);
        this.context = context;
        this.values = values;
        this.swatches = swatches;
        this.currentColor = currentColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a fresh row and ignores convertView, so no visibility state from a
        // recycled row can leak in.
        View rowView = inflater.inflate(R.layout.list_item_color, parent, false);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.color);
        imageView.setImageDrawable(swatches[position]);

        TextView textView = (TextView) rowView.findViewById(R.id.color_text);
        ImageView imageCheck = (ImageView) rowView.findViewById(R.id.color_tick);
        imageCheck.setImageDrawable(ColorFlags.getTintedDrawable(getContext(), R.drawable.checkmark, PreferenceDataManager.getColor(getContext())));
        // INVISIBLE rather than GONE keeps the tick's space reserved, so row layout stays the same
        // whether or not the row is selected.
        imageCheck.setVisibility(View.INVISIBLE);

        textView.setText(values[position]);
        if (values[position].equals(currentColor)) {
            imageCheck.setVisibility(View.VISIBLE);
        }
        return rowView;
    }
}
