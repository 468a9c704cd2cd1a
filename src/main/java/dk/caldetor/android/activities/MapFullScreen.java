/*
 * Shows one person's position on a full-screen Google map, with a toolbar menu that switches
 * between normal and satellite views. onCreate adds a new SupportMapFragment and requests the map
 * asynchronously. onMapReady then reads the name and coordinates from the launching intent,
 * centers the camera and places a marker whose icon follows the saved color. mIsNormal records the
 * chosen view and decides which menu resource onCreateOptionsMenu inflates.
 */
package dk.caldetor.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.utility.PreferenceDataManager;

/**
 * Map activity that loads google maps
 */
public class MapFullScreen
        extends BroadcastDialogActivity
        implements OnMapReadyCallback {

    //Keys
    public static final String USER_NAME_KEY = "user_name";
    public static final String LATITUDE_KEY = "gpslatitude";
    /**
     * Both coordinate extras are read as doubles and default to 0 when absent.
     */
    public static final String LONGITUDE_KEY = "gpslongitude";

    //Data
    private GoogleMap mGoogleMap;
    private SupportMapFragment mMap;

    //State
    private boolean mIsNormal = true;

    //Color
    private int mSavedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With null, no fragments are restored, so each creation adds its own map fragment below.
        super.onCreate(null); //Saved state is not passed on

        ColorFlags.setTheme(this);
        setContentView(R.layout.activity_map_full_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));

        // A color resource id, compared against R.color ids in onMapReady to pick the marker
        // image.
        mSavedColor = PreferenceDataManager.getColor(this);

        FragmentManager manager = getSupportFragmentManager();

        if (mMap == null) {
            mMap = SupportMapFragment.newInstance();
            manager.beginTransaction().replace(R.id.fragment_container, mMap).commit();
        }

        // The map arrives asynchronously in onMapReady. Until then mGoogleMap is null, which is why
        // the menu handlers check it.
        mMap.getMapAsync(this);
    }

    /**
     * Overriding, changing the app bar state
     *
     * @param menu Menu to be inflated
     * @return True
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu shown offers the view that is not currently in use, so each recreation of the
        // menu reflects mIsNormal.
        if (mIsNormal) {
            getMenuInflater().inflate(R.menu.menu_map_full_normal, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_map_full_satellite, menu);
        }

        return true;
    }

    /**
     * Overriding, changing the map view
     *
     * @param item The menu button that was clicked
     * @return If action was done
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_map_normal) {
            // The map may not have arrived yet, but mIsNormal is still updated so the menu
            // switches.
            if (mGoogleMap != null) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            mIsNormal = true;
            // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which
            // inflates the other menu.
            invalidateOptionsMenu();
            return true;
        }

        if (item.getItemId() == R.id.action_map_satellite) {
            if (mGoogleMap != null) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
            mIsNormal = false;
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the camera to the user position and adds a marker in the saved color
     *
     * @param googleMap The google map
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        String person = getIntent().getStringExtra(USER_NAME_KEY);
        // With either extra missing, its coordinate becomes 0, so an intent without coordinates
        // centers on latitude 0, longitude 0.
        double lat = getIntent().getDoubleExtra(LATITUDE_KEY, 0);
        double lon = getIntent().getDoubleExtra(LONGITUDE_KEY, 0);

        mGoogleMap = googleMap;

        // Centers on the person at zoom level 17.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17));

        BitmapDescriptor bitmapDescriptor;
        // Four color ids each map to a matching marker image; any other saved color gets the
        // purple marker.
        if(mSavedColor == R.color.green) {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_green);
        } else if (mSavedColor == R.color.orange){
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_orange);
        } else if(mSavedColor == R.color.blue) {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_blue);
        } else if(mSavedColor == R.color.blackish) {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_black);
        } else {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_purple);
        }
        mGoogleMap.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lon))
                .title(person)
                .icon(bitmapDescriptor));
    }
}
