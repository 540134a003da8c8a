/*
 * Tracks the device position by registering one LocationListener with the system LocationManager
 * and by reading cached fixes on demand. The constructor builds a default listener that keeps the
 * newest and the previous fix in public fields, then registers it. setMyLocationListener swaps in
 * another listener, and initListner can register again in a faster mode. GPS is preferred over the
 * network provider both when registering and in getLocation, which reads the providers' last known
 * fixes rather than the fields the listener fills.
 */
package com.obletor.app.courier.kuriersystem.src;

import android.app.Application;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationHelper {

    /**
     * Newest fix delivered to the default listener; null until the first update. Both fields stop
     * changing once setMyLocationListener replaces the default listener.
     */
    public Location myLocation;
    /**
     * The fix held in myLocation before the latest update, so it stays null until two updates have
     * arrived.
     */
    public Location myLocationPrevious;
    private LocationListener myLocationListener;
    private LocationManager locationManager;

    /**
     * Minimum interval between normal-mode updates in milliseconds (30 s); together with the
     * 3-metre minimum distance below it limits how often the listener fires.
     */
    int listenerParamMinTime = 30000;
    float listenerParamMinDistance = 3;

    /**
     * Unregisters the current listener so it stops getting updates, then registers the new one in
     * normal mode, which drops any turbo registration.
     */
    public void setMyLocationListener(LocationListener locationListener) {
        Log.d("LocationHelper", "setMyLocationListener");
        // removeUpdates throws when no listener is held yet; that failure is logged and ignored.
        try {
            locationManager.removeUpdates(myLocationListener);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("LocationHelper", "initListner Exception No location Listner");
        }

        myLocationListener = locationListener;
        initListner();
    }

    public LocationHelper(LocationManager locationManager) {
        this.locationManager = locationManager;

        // The listener must exist before initListner, because registration passes
        // myLocationListener to requestLocationUpdates.
        setDefaultLocationListner();
        initListner();
    }

    public void initListner() {
        initListner(false);
    }

    /**
     * Registers myLocationListener with one provider only: GPS if enabled, else network. Turbo
     * mode asks for every update (0 ms, 0 m), while normal mode uses listenerParamMinTime and
     * listenerParamMinDistance. If neither provider is enabled, nothing is registered and only a
     * log line is written. Registering the same listener again replaces its earlier request. A
     * missing location permission surfaces as a SecurityException from requestLocationUpdates,
     * which this method does not catch.
     */
    public void initListner(boolean modeTurbo) {
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled) {
            Log.d("LocationHelper", "initListner !isGPSEnabled && !isNetworkEnabled");
        } else {
            if (modeTurbo) {
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            0,
                            0, myLocationListener);
                    Log.d("LocationHelper", "initListner in turbo mode GPS Enabled");

                } else if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            0,
                            0, myLocationListener);
                    Log.d("LocationHelper", "initListner in turbo mode Network Enabled");
                }
            } else {
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            listenerParamMinTime,
                            listenerParamMinDistance, myLocationListener);
                    Log.d("LocationHelper", "initListner GPS Enabled");

                } else if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            listenerParamMinTime,
                            listenerParamMinDistance, myLocationListener);
                    Log.d("LocationHelper", "initListner Network Enabled");
                }
            }
        }
    }


    /**
     * Builds a fresh listener and stores it in myLocationListener without registering it; callers
     * follow up with initListner.
     */
    public void setDefaultLocationListner() {
        Log.d("LocationHelper", "setDefaultLocationListner");
        try {
            // In the constructor myLocationListener is still null at this point, so this call
            // throws and the catch lets construction continue.
            locationManager.removeUpdates(myLocationListener);
        } catch (Exception e) {
            Log.d("LocationHelper", "initListner Exception No location Listner");
        }

        // Set up a listener that keeps the latest and the previous location.
        myLocationListener = new android.location.LocationListener() {
            // Called when a new location is reported by the provider.
            @Override
            public void onLocationChanged(Location location) {

                // Shift before overwriting so the previous fix is kept.
                myLocationPrevious = myLocation;
                myLocation = location;

                Log.d("LocationHelper", "LocationListener onLocationChanged");
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d("LocationHelper", "LocationListener onProviderDisabled" + provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d("LocationHelper", "LocationListener onProviderEnabled" + provider);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d("LocationHelper", "LocationListener onStatusChanged provider: " + provider);
                Log.d("LocationHelper", "LocationListener onStatusChanged status: " + status);
            }
        };


    }

    public Location getLocation() {
        return getLocation(null);
    }

    /**
     * Returns the last known fix, taking GPS first and network as the fallback. It returns null
     * when no fix is cached or both providers are off. Any exception is caught, and loc as found
     * so far is returned.
     */
    public Location getLocation(Application application) {
        Location loc = null;
        double latitude = 0;
        double longitude = 0;
        try {
            // getting GPS status
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {

                if (isGPSEnabled) {
                    Log.d("LocationHelper", "getLocation GPS Enabled");
                    if (locationManager != null) {
                        loc = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        if (loc != null) {
                            latitude = loc.getLatitude();
                            longitude = loc.getLongitude();
                        }
                    }

                }
                if (isNetworkEnabled) {

                    boolean noLocation = false;

                    if (loc == null) {
                        noLocation = true;
                    } else {
                        // A GPS fix with latitude or longitude exactly 0 counts as no fix.
                        // Example: GPS gives lat 52.2 and lon 0.0, so the network fix is fetched
                        // and replaces it, even if that network fix is null.
                        if (latitude == 0 || longitude == 0) {
                            noLocation = true;
                        }
                    }

                    if (noLocation) {
                        Log.d("LocationHelper", "getLocation Network Enabled");
                        if (locationManager != null) {
                            loc = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (loc != null) {
                                latitude = loc.getLatitude();
                                longitude = loc.getLongitude();
                            }
                        }
                    }
                }
            }


            Log.d("LocationHelper", "getLocation HELPER LAST time=[" + loc.getTime() + "] lat=[" + latitude + "] lon=[" + longitude + "] provider=[" + loc.getProvider() + "] speed=[" + loc.getSpeed() + "]");
            if (myLocation != null)
                Log.d("LocationHelper", "getLocation HELPER MYLO time=[" + myLocation.getTime() + "] lat=[" + myLocation.getLatitude() + "] lon=[" + myLocation.getLongitude() + "] provider=[" + myLocation.getProvider() + "] speed=[" + myLocation.getSpeed() + "]");
            else
                Log.d("LocationHelper", "getLocation HELPER MYLO null");


        } catch (Exception e) {
            e.printStackTrace();
            Log.d("LocationHelper", "Exception");
        }

        return loc;
    }
}
