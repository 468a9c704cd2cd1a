/*
 * Hosts one web fragment under a themed toolbar with an up button. The page it loads comes from
 * getPageUrl, which subclasses override to show a different page through the same screen.
 */
package dk.caldetor.android.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.fragments.WebFragment;

/**
 * Shows the about page with the company's map and its call, mail and route buttons.
 */
public class AboutActivity extends BroadcastDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null stops the fragment manager from restoring old fragments, so the transaction
        // below always installs a fresh web fragment.
        super.onCreate(null);

        // Must run before setContentView, because a theme only affects views inflated after it is
        // set.
        ColorFlags.setTheme(this);
        setContentView(R.layout.activity_fragment_host);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));

        // getPageUrl is called here, so an override in a subclass decides which page the fragment
        // gets.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, WebFragment.newInstance(getPageUrl()))
                .commit();
    }

    protected String getPageUrl() {
        return "http://portal.example/v5/about";
    }
}
