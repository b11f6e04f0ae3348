/*
 * Tracks the device position from the GPS and network providers separately, keeping the best fix
 * seen from each. startListening registers at most one listener per enabled provider, with zero
 * minimum time and distance; stopListening unregisters them so a later startListening can register
 * fresh ones. Each listener passes incoming fixes through isBetterLocation; when a fix wins, the
 * listener stores it and notifies that provider's callback. The two callbacks are set and cleared
 * independently. The GPS callback also receives the permission-denied notice, so it needs to be
 * set before startListening is called.
 */
package com.mivirel.android.domiciliosbogota.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.mivirel.android.domiciliosbogota.util.NetworkUtils;

public class LocationTracker {

    private LocationManager locationManager;
    private Context context;

    private GpsLocationListener gpsListener;
    private NetworkLocationListener networkListener;

    /**
     * Best GPS fix so far; null until the first GPS update arrives, and still returned after
     * stopListening.
     */
    private Location gpsLocation;
    private Location networkLocation;

    private LocationCallback networkCallback;
    private LocationCallback gpsCallback;

    public LocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startListening() {

        // Listening goes ahead when either fine or coarse permission is granted; only when both
        // are missing is the denial reported and nothing registered.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gpsCallback.onPermissionDenied();
            return;
        }

        // A provider switched off at this moment gets no listener, and the empty onProviderEnabled
        // does not add one later; another startListening call is needed for that.
        if (NetworkUtils.isProviderEnabled(LocationManager.GPS_PROVIDER, context)) {
            // The null check makes repeated startListening calls register each provider only once
            // instead of stacking listeners.
            if (gpsListener == null) {
                gpsListener = new GpsLocationListener();
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
            }
        }

        if (NetworkUtils.isProviderEnabled(LocationManager.NETWORK_PROVIDER, context)) {
            if (networkListener == null) {
                networkListener = new NetworkLocationListener();
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            }
        }
    }

    public void stopListening() {
        if (gpsListener != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.removeUpdates(gpsListener);
            // Clearing the reference lets the next startListening register a new listener.
            gpsListener = null;
        }

        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
            networkListener = null;
        }
    }

    public Location getGpsLocation() {
        return gpsLocation;
    }

    public Location getNetworkLocation() {
        return networkLocation;
    }

    public void setNetworkCallback(LocationCallback callback) {
        networkCallback = callback;
    }

    public void clearNetworkCallback() {
        networkCallback = null;
    }

    public void setGpsCallback(LocationCallback callback) {
        gpsCallback = callback;
    }

    public void clearGpsCallback() {
        gpsCallback = null;
    }

    /**
     * Picks between a new and a stored fix by age first, then by accuracy, where a larger
     * getAccuracy value means a wider error radius.
     */
    protected boolean isBetterLocation(Location location, Location oldLocation) {
        if (oldLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - oldLocation.getTime();
        // getTime values are epoch milliseconds, so 120000 is two minutes; within that window the
        // decision falls through to the accuracy checks.
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - oldLocation.getAccuracy());
        // The float difference is truncated to an int, so fixes less than one metre apart count as
        // equally accurate, for example 20.4 against 20.0 gives 0.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Example: a fix 30 s newer with accuracy 50 against a stored 20 gives a delta of 30,
        // which is less accurate but not by more than 200. That fix is accepted only when both
        // fixes come from the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                oldLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-tolerant comparison: two null providers count as the same.
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

    private class GpsLocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // gpsLocation starts null, so the first GPS fix is always stored; the callback fires
            // only when the stored fix changes and a callback is set at that moment.
            if (isBetterLocation(location, gpsLocation)) {
                gpsLocation = location;
                if (gpsCallback != null) {
                    gpsCallback.onLocationUpdated();
                }
            }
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

    private class NetworkLocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Same rule as the GPS listener, applied to the network fix and network callback.
            if (isBetterLocation(location, networkLocation)) {
                networkLocation = location;
                if (networkCallback != null) {
                    networkCallback.onLocationUpdated();
                }
            }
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

    /**
     * onLocationUpdated carries no data, so implementers read getGpsLocation or getNetworkLocation
     * to get the new fix.
     */
    public interface LocationCallback {
        void onLocationUpdated();

        void onPermissionDenied();
    }
}
