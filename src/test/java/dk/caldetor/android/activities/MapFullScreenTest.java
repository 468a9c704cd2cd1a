/*
 * Checks the full-screen map opened with a user name and coordinates. The camera is centred on the
 * point and a single marker carries the name as its title. The toolbar menu switches between
 * satellite and normal map types and each time offers the other type, so the menu is rebuilt after
 * every switch.
 */
package dk.caldetor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapFullScreenTest {

    @Rule
    public final Harness harness = new Harness();

    @Test
    public void showsTheMarkerAndSwitchesTheMapType() {
        Intent intent = new Intent(Harness.app(), MapFullScreen.class)
                .putExtra("user_name", "Bo Nielsen").putExtra("gpslatitude", 55.5).putExtra("gpslongitude", 12.25);
        MapFullScreen activity = Robolectric.buildActivity(MapFullScreen.class, intent).setup().get();
        // Runs posted work so map setup has finished before the map is read.
        Harness.idle();
        // The map is read from the SupportMapFragment held in fragment_container.
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getGoogleMap();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        assertEquals(new LatLng(55.5, 12.25), map.getCameraTarget());
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(55.5, 12.25), map.getMarkers().get(0).getPosition());
        assertEquals("Bo Nielsen", map.getMarkers().get(0).getTitle());
        // The first menu offers the satellite option.
        assertNotNull(toolbar.getMenu().findItem(R.id.action_map_satellite));

        shadowOf(activity).clickMenuItem(R.id.action_map_satellite);
        Harness.idle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // After switching to satellite, the menu offers the normal option instead.
        assertNotNull(toolbar.getMenu().findItem(R.id.action_map_normal));

        shadowOf(activity).clickMenuItem(R.id.action_map_normal);
        Harness.idle();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // Switching back restores the satellite option.
        assertNotNull(toolbar.getMenu().findItem(R.id.action_map_satellite));
    }
}
