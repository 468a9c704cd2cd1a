/*
 * Shows the colour choices as swatches with the saved one marked. A pick stores the chosen colour
 * resource id and restarts the app at the main screen in a new task. The screens here read the
 * stored colour through ColorFlags.setTheme when they are created, so the restart is what makes
 * every screen show the change.
 */
package dk.caldetor.android.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.ui.ColorAdapter;
import dk.caldetor.android.utility.PreferenceDataManager;

/**
 * Lists the five colours. Picking one saves it and reopens the main screen, so every screen takes
 * the new colour.
 */
public class ChangeColorActivity extends BroadcastDialogActivity {

    /**
     * In the order of R.array.color_names.
     */
    private static final int[] COLORS = {R.color.purple, R.color.blue, R.color.green, R.color.orange, R.color.blackish};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        ColorFlags.setTheme(this);
        setContentView(R.layout.activity_change_color);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
        setTitle(R.string.toolbar_change_color);

        String[] names = getResources().getStringArray(R.array.color_names);
        Drawable[] swatches = new Drawable[COLORS.length];
        // Falls back to the first name when the saved colour matches none of COLORS. For example,
        // a saved R.color.blue matches index 1 and marks names[1].
        String currentColor = names[0];
        int savedColor = PreferenceDataManager.getColor(this);
        for (int i = 0; i < COLORS.length; i++) {
            // A swatch and its name share index i, so COLORS and the names array must keep the
            // same length and order.
            swatches[i] = new ColorDrawable(ContextCompat.getColor(this, COLORS[i]));
            if (COLORS[i] == savedColor) {
                currentColor = names[i];
            }
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ColorAdapter(this, names, swatches, currentColor));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index, and it equals the COLORS index because the adapter
                // was built from arrays in that order.
                PreferenceDataManager.saveColor(ChangeColorActivity.this, COLORS[position]);
                Intent intent = new Intent(ChangeColorActivity.this, InnerMainActivity.class);
                // CLEAR_TASK together with NEW_TASK drops every screen built with the old theme,
                // so back never returns to a screen in the previous colour.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }
}
