/*
 * Checks the web-page screens. About loads its page, puts one marker on a map and turns its
 * contact rows into call, mail and route intents. News loads another page with the map hidden. On
 * the main screen, the call button is gone only while page 0 of the pager is shown.
 */
package dk.caldetor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Rule
    public final Harness harness = new Harness();

    /**
     * Registers an activity of a made-up package with a filter for this action and scheme. Intents
     * such as mailto or https links then resolve to an installed app in the shadow package
     * manager.
     */
    private static void installAppFor(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName app = new ComponentName("other." + scheme, "other." + scheme + ".Main");
        shadowOf(Harness.app().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(Harness.app().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void aboutShowsPageMapAndContactButtons() throws Exception {
        installAppFor(Intent.ACTION_SENDTO, "mailto");
        installAppFor(Intent.ACTION_VIEW, "https");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // idleFor also runs tasks posted with a delay of up to 10 ms, which idle alone would leave
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

        assertEquals("http://portal.example/v5/about", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("About", activity.getSupportActionBar().getTitle());
        // The map fragment sits inside the fragment in fragment_container, so it is found through
        // that fragment's child manager.
        SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentById(R.id.map_container);
        GoogleMap googleMap = map.getGoogleMap();
        assertEquals(1, googleMap.getMarkers().size());
        MarkerOptions marker = googleMap.getMarkers().get(0);
        // Compared to within 1e-6 degrees, since the coordinates are doubles.
        assertEquals(55.403167, marker.getPosition().latitude, 1e-6);
        assertEquals(10.374856, marker.getPosition().longitude, 1e-6);
        assertEquals(R.drawable.mapmarker_purple, marker.getIconResourceId());

        activity.findViewById(R.id.call_container).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        // ACTION_CALL dials at once; Harness granted CALL_PHONE for it.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4512345678", call.getDataString());
        activity.findViewById(R.id.mail_container).performClick();
        assertEquals("mailto:" + activity.getString(R.string.send_email_contact), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.route_container).performClick();
        // Only the host of the route link is checked, not its path or query.
        assertEquals("maps.google.com", shadowOf(activity).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void newsShowsItsPageWithoutMap() {
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        Harness.idle();

        assertEquals("http://app.example/v5/news", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("News", activity.getSupportActionBar().getTitle());
        // News uses the same layout, but its map container is gone and no map fragment is added.
        assertEquals(View.GONE, activity.findViewById(R.id.map_container).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.map_container));
    }

    @Test
    public void aboutTabHidesTheCallButtonWhileShown() throws Exception {
        // verify gives the main screen a logged-in user and status data to build its pages from.
        harness.verify("u1");
        PreferenceDataManager.saveTabPosition(Harness.app(), 0, 12);
        InnerMainActivity main = Robolectric.buildActivity(InnerMainActivity.class).setup().get();
        Harness.idle();
        View callButton = main.findViewById(R.id.call_view);
        ViewPager pager = main.findViewById(R.id.viewpager);

        // Page 0 is shown at start, so the button starts gone; moving to page 1 and back shows it
        // and then hides it again.
        assertEquals(View.GONE, callButton.getVisibility());
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, callButton.getVisibility());
        pager.setCurrentItem(0);
        assertEquals(View.GONE, callButton.getVisibility());
    }
}
