/*
 * Builds a themed screen with an up button that hosts a ContactDetailFragment. It passes the
 * fragment the "user_id" extra and the "is_external" flag, which defaults to false.
 */
package dk.caldetor.android.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.fragments.ContactDetailFragment;

/**
 * Shows one contact, or the user himself when the "user_id" extra is empty.
 */
public class ContactDetailActivity extends BroadcastDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        ColorFlags.setTheme(this);
        setContentView(R.layout.activity_fragment_host);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));

        String json = getIntent().getStringExtra("user_id");
        // An empty id picks the title for the user's own card, and any other id picks the title
        // for someone else.
        setTitle(json.isEmpty() ? R.string.toolbar_tab_me : R.string.toolbar_tab_other);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        ContactDetailFragment.newInstance(json, getIntent().getBooleanExtra("is_external", false)))
                .commit();
    }
}
