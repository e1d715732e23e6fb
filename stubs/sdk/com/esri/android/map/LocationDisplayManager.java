// Stands in for the ArcGIS Runtime SDK for Android: the device location on the map, from android.location.
package com.esri.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

public class LocationDisplayManager {

    public enum AutoPanMode {
        OFF(0), LOCATION(1), COMPASS(2);

        private final int value;

        AutoPanMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final MapView map;
    private volatile Location location;
    private volatile LocationListener listener;
    private AutoPanMode autoPanMode = AutoPanMode.OFF;
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location update) {
            location = update;
            if (autoPanMode != AutoPanMode.OFF) {
                map.centerAt(getPoint(), true);
            }
            LocationListener l = listener;
            if (l != null) {
                l.onLocationChanged(update);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LocationListener l = listener;
            if (l != null) {
                l.onStatusChanged(provider, status, extras);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            LocationListener l = listener;
            if (l != null) {
                l.onProviderEnabled(provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            LocationListener l = listener;
            if (l != null) {
                l.onProviderDisabled(provider);
            }
        }
    };

    LocationDisplayManager(MapView map) {
        this.map = map;
    }

    /** Asks the GPS and network providers for updates; started when at least one accepts. */
    public void start() {
        if (started) {
            return;
        }
        LocationManager manager = (LocationManager) map.getContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                manager.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
                started = true;
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && location == null) {
                    location = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or no such provider
            }
        }
    }

    public void stop() {
        ((LocationManager) map.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The last fix, or null. */
    public Location getLocation() {
        return location;
    }

    /** The last fix in the map's spatial reference (longitude, latitude before it has one), or null. */
    public Point getPoint() {
        Location fix = location;
        if (fix == null) {
            return null;
        }
        SpatialReference sr = map.getSpatialReference();
        return sr == null ? new Point(fix.getLongitude(), fix.getLatitude())
                : GeometryEngine.project(fix.getLongitude(), fix.getLatitude(), sr);
    }

    /** Each fix is passed on to the listener (null for none). */
    public void setLocationListener(LocationListener listener) {
        this.listener = listener;
    }

    public AutoPanMode getAutoPanMode() {
        return autoPanMode;
    }

    /** With LOCATION or COMPASS the map recentres on each fix. */
    public void setAutoPanMode(AutoPanMode mode) {
        this.autoPanMode = mode;
    }

    /** The accuracy circle is not drawn by the stand-in. */
    public void setAccuracyCircleOn(boolean on) {
    }
}
