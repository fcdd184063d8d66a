/*
 * Reads the device position from the GPS provider for the main activity and turns it into a street
 * address. startLocation requests permission if needed, registers for updates and copies the last
 * known fix into latitude and longitude. getAddresses then reverse-geocodes those stored values.
 * The listener callbacks are empty, so the stored coordinates change only when startLocation runs
 * again.
 */
package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import ro.nexuserp.phone.MainActivity;

/**
 * Built directly with the activity and a context, and used as a plain helper. onBind returns null,
 * so it cannot be bound.
 */
public final class LocationService extends Service implements LocationListener {
    public final Activity activity;
    public final Context context;
    /**
     * Set only by startLocation: true when the GPS provider is on, false when it is off.
     */
    public boolean gpsEnabled = false;
    /**
     * Non-null only after startLocation found a last known fix; getAddresses checks it to decide
     * whether a lookup is possible.
     */
    public Location lastLocation;
    public double latitude;
    public LocationManager locationManager;
    public double longitude;
    /**
     * At most one address is asked of the geocoder.
     */
    public final int maxResults;
    public String provider;

    public LocationService(MainActivity mainActivity, Context context) {
        this.maxResults = 1;
        this.context = context;
        this.activity = mainActivity;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String provider) {
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String provider) {
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Needs the GPS provider to be on and a location permission to be granted. In any other case
     * it returns without registering. Exceptions are logged and leave the fields as they were.
     */
    public final void startLocation() {
        try {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
            this.locationManager.getBestProvider(criteria, true);
            if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.gpsEnabled = true;
                this.provider = LocationManager.GPS_PROVIDER;
                // If neither fine nor coarse permission is granted, both are requested with
                // request code 100 and the method returns. Updates are then registered only by a
                // later call.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                    return;
                }
                // Updates at most every 5000 ms and only after 1 m of movement.
                // MainActivity.onDestroy removes them.
                this.locationManager.requestLocationUpdates(this.provider, 5000L, 1.0f, this);
                if (this.locationManager != null) {
                    // Can be null when the provider has no fix yet. In that case latitude and
                    // longitude keep their old values, 0.0 by default.
                    Location lastKnownLocation = this.locationManager.getLastKnownLocation(this.provider);
                    this.lastLocation = lastKnownLocation;
                    if (lastKnownLocation != null) {
                        this.latitude = lastKnownLocation.getLatitude();
                        this.longitude = this.lastLocation.getLongitude();
                        return;
                    }
                    return;
                }
                return;
            }
            // Only reached when GPS is off; nothing is registered and no position is read.
            this.gpsEnabled = false;
        } catch (Exception e) {
            Log.e("LocationService", "Impossible to connect to LocationManager", e);
        }
    }

    /**
     * Returns null when there is no stored fix or the geocoder fails with an IOException.
     * Otherwise it returns the result for the stored coordinates, using an English locale.
     */
    public final List getAddresses(Context context) {
        if (this.lastLocation != null) {
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            try {
                return geocoder.getFromLocation(this.latitude, this.longitude, this.maxResults);
            } catch (IOException e) {
                Log.e("LocationService", "Impossible to connect to Geocoder", e);
                return null;
            }
        }
        return null;
    }
}
