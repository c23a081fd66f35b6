/*
 * Location lookup that runs when it is built with a Context and can be called again through
 * getLocation. It reads only last-known fixes, trying the network provider first and GPS only when
 * the network gave none. The fix and its coordinates are cached in fields for the getters, and
 * canGetLocation turns true once any provider is enabled and is never set back to false here.
 */
package com.mivanix.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Da la última posición conocida del dispositivo (red primero, luego GPS).
 */
public class GPSTracker extends Service implements LocationListener {

    /**
     * Stays null with the no-argument constructor, and then getLocation never queries anything.
     */
    private Context context;

    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;

    Location location;
    double latitude;
    double longitude;

    protected LocationManager locationManager;

    /**
     * The no-argument form is the one the system uses to create a Service; it leaves every field
     * at its default.
     */
    public GPSTracker() {
    }

    public GPSTracker(Context context) {
        this(context, 0);
    }

    /**
     * Looks up the location at once, so the getters have values right after construction.
     */
    public GPSTracker(Context context, int modo) {
        this.context = context;
        getLocation();
    }

    public Location getLocation() {
        // Without a Context, it returns whatever fix was stored before, which is null on a fresh
        // instance.
        if (context == null) {
            return location;
        }
        try {
            locationManager = (LocationManager) context.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);

            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // When both providers are off, location, coordinates and canGetLocation keep their
            // earlier values.
            if (isGPSEnabled || isNetworkEnabled) {
                canGetLocation = true;
                // Primero la posición del proveedor de red
                if (isNetworkEnabled) {
                    Log.d("Network", "Network");
                    // getLastKnownLocation may return null, and that clears location through
                    // setLocation.
                    setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                }
                // Si no hay, la del GPS
                if (isGPSEnabled && location == null) {
                    Log.d("GPS Enabled", "GPS Enabled");
                    setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * A null fix clears location but leaves latitude and longitude as they were, so the getters
     * can report an older position; before any fix they read 0.0.
     */
    private void setLocation(Location nueva) {
        location = nueva;
        if (nueva != null) {
            latitude = nueva.getLatitude();
            longitude = nueva.getLongitude();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location nueva) {
        setLocation(nueva);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
