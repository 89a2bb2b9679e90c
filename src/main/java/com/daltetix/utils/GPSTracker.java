/*
 * Finds the device position through Android's LocationManager and keeps it in the shared location
 * field. The constructor calls getLocation at once, which registers this object for network
 * updates and, if the network is off or gives no last-known fix, for GPS updates. It then reads
 * the last-known fix and reports it to TrackingManager. onLocationChanged later replaces location,
 * and the coordinate getters and geocoder helpers read that newest fix. Registration lasts until
 * stopUsingGPS removes this listener, so callers pair construction with that call.
 */
package com.daltetix.utils;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class GPSTracker extends Service implements LocationListener {

    /**
     * Used for the system service, the settings dialog and intent, and the address getters; the
     * no-argument constructor leaves it null and then throws.
     */
    private final Context mContext;

    // flag for GPS status
    boolean isGPSEnabled = false;

    // flag for network status
    boolean isNetworkEnabled = false;

    // flag telling whether a location provider is available
    boolean canGetLocation = false;

    /**
     * Newest fix, written by getLocation and onLocationChanged; null until a provider has returned
     * one.
     */
    Location location; // location
    /**
     * Cached copies of location's coordinates, 0.0 until a fix is read; they refresh only in
     * updateGPSCoordinates and the two getters, not in onLocationChanged.
     */
    public double latitude; // latitude
    public double longitude; // longitude

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 15; // 15 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    // Declaring a Location Manager
    protected LocationManager locationManager;

    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }
    public GPSTracker() {
        this.mContext = null;
        throw new RuntimeException("This constructor should not be used.");
    }

    public Location getLocation() {
        // Any exception, such as a SecurityException when location permission is missing, is only
        // logged; the method then still reports and returns whatever location holds, which may be
        // a fix from an earlier call.
        try {
        	// Get current location manager
            locationManager = (LocationManager) mContext
                    .getSystemService(Service.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // canGetLocation is only ever set to true, so once a call has found a provider it
            // stays true even if a later call finds none.
            if (!isGPSEnabled && !isNetworkEnabled) {
                Timber.d("getLocations() - No enabled provider");
            } else {
                this.canGetLocation = true;
                // First try with network
                if (isNetworkEnabled) {
                    // Asks for updates on this listener with the one-minute and 15 meter limits;
                    // those arrive later through onLocationChanged, so the immediate result comes
                    // from getLastKnownLocation below.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    Timber.d("getLocations() - Network provider enabled");

                    if (locationManager != null) {
                        // getLastKnownLocation can return null, in which case updateGPSCoordinates
                        // leaves latitude and longitude as they were.
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        Timber.d("getLocations() - Getting location from network");

                        this.updateGPSCoordinates();
                    }
                }
                // If the network gave no location, try with GPS
                if (isGPSEnabled && location == null) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    Timber.d("getLocations() - GPS Provider Enabled");

                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        
                        Timber.d("getLocations() - Getting location from GPS");

                        this.updateGPSCoordinates();
                    }
                }
            }

        } catch (Exception e) {
        	Timber.e("getLocations() - Error: Impossible to connect to LocationManager - %s", e);
        }
        
        if (location!= null) {
        	TrackingManager.trackLocationUpdate(mContext, location.getLatitude(), location.getLongitude());
        }

        return location;
    }

    /**
     * Update GPS coordinates
     * */
    public void updateGPSCoordinates() {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            
            Timber.d("updateGPSCoordinates() - Setting location values. Latitude: %s, Longitude %s", latitude, longitude);
        }
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS() {
        // Both providers were registered with this same listener, so one removeUpdates call stops
        // them all.
        if (locationManager != null) {
            locationManager.removeUpdates(GPSTracker.this);
        }
    }

    /**
     * Function to get latitude
     * */
    public double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Function to check GPS/wifi enabled
     *
     * @return boolean
     * */
    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     * */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        // Setting Dialog Title
        alertDialog.setTitle("Can't access location");

        // Setting Dialog Message
        alertDialog.setMessage("Please adjust your location settings and try again.");

        // On pressing Settings button
        alertDialog.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Looks up the newest fix, which onLocationChanged may have replaced. Asks for at most one
     * address and returns null when there is no location or the lookup fails.
     */
    public List<Address> getGeocoderAddress(Context context) {
        if (location != null) {
            // Locale.ENGLISH asks for address fields in English whatever the device language is.
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            
            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // A non-null result can still be empty; the four getters below check its size
                // before reading the first entry.
                if (addresses != null) {
                    return addresses;
                }
            } catch (IOException e) {
                Timber.e("getGeocoderAddress() - Error: Impossible to connect to Geocoder - %s", e);
            }
        }
      
        return null;
    }

    /**
     * Each getter runs its own geocoder lookup, so calling several in a row costs several lookups
     * and may see different fixes if onLocationChanged runs in between; getLocality alone takes
     * the lookup context from its caller.
     */
    public String getAddressLine() {
        List<Address> addresses = getGeocoderAddress(mContext);
        return (addresses != null && addresses.size() > 0 ? addresses.get(0).getAddressLine(0) : null);
    }

    public String getLocality(Context context) {
        List<Address> addresses = getGeocoderAddress(context);
        return (addresses != null && addresses.size() > 0 ? addresses.get(0).getLocality() : null);
    }

    public String getPostalCode() {
        List<Address> addresses = getGeocoderAddress(mContext);
        return (addresses != null && addresses.size() > 0 ? addresses.get(0).getPostalCode() : null);
    }

    public String getCountryName() {
        List<Address> addresses = getGeocoderAddress(mContext);
        return (addresses != null && addresses.size() > 0 ?addresses.get(0).getCountryName() : null);
    }

    @Override
    public void onLocationChanged(Location location) {
    	Timber.i("onLocationChanged(%s)",  location.toString());
        // Only the location field changes here; latitude and longitude catch up on the next getter
        // or updateGPSCoordinates call.
        this.location = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
    	// The provider callbacks only log; a provider turned off or on later does not change
    	// isGPSEnabled, isNetworkEnabled or the registrations.
    	Timber.i("onProviderDisabled(%s)",  provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
    	Timber.i("onProviderEnabled(%s)",  provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	Timber.i("onStatusChanged(%s, %s)", provider, status);
    }

    @Override
    public IBinder onBind(Intent intent) {
    	Timber.i("onBind(%s)", intent.toString());
        // Returning null means clients that bind to this service get no interface back.
        return null;
    }
}
