/*
 * Runs on IntentService's worker thread each time the alarm fires. It takes the last fix the
 * device already holds, preferring GPS and falling back to the network provider, and passes
 * latitude and longitude to ServerCommunicationService. No new fix is requested, so the position
 * may be old.
 */
package dk.caldetor.android.utility;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's last known position and hands it to ServerCommunicationService, which sends
 * it while location sharing is on.
 */
public class PositionService extends IntentService {

    public PositionService() {
        super("PositionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (location != null) {
            Intent serverIntent = new Intent(this, ServerCommunicationService.class);
            serverIntent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.UPDATE_LOCATION);
            // Latitude goes under DATA_KEY and longitude under DATA_KEY_2, both as doubles.
            serverIntent.putExtra(ServerCommunicationService.DATA_KEY, location.getLatitude());
            serverIntent.putExtra(ServerCommunicationService.DATA_KEY_2, location.getLongitude());
            startService(serverIntent);
        }
    }
}
