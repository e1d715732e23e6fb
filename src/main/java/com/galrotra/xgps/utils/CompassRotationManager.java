/*
 * Reports the map's rotation to a listener from a background thread. startRotationManagement
 * creates a single-thread scheduler on first use and schedules a task every 10 ms that passes the
 * negated rotation angle. cancel stops that task but keeps the scheduler for reuse, and shutdown
 * stops the scheduler itself. running only mirrors the last start or cancel call.
 */
package com.galrotra.xgps.utils;

import com.briritia.neotreksgrid.TSMapView;
import com.galrotra.xgps.menumap.IMapRotationListener;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CompassRotationManager {

    private ScheduledExecutorService updateService;
    private Future<?> future;
    private IMapRotationListener rotationListener;
    private boolean running;

    public CompassRotationManager(IMapRotationListener rotationListener) {
        this.rotationListener = rotationListener;
    }

    public void startRotationManagement(final TSMapView mapView) {

        if (updateService == null) {
            updateService = Executors.newSingleThreadScheduledExecutor();
        }

        future = updateService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // Negated, so a map turned by 30 degrees is reported as -30.
                rotationListener.onMapRotation(((float)mapView.getRotationAngle()) * -1);
            }
        }, 0, 10, TimeUnit.MILLISECONDS);
        running = true;
    }

    public void cancel() {
        if (future != null) {
            future.cancel(true);
        }
        running = false;
    }

    public void shutdown() {
        if (updateService != null) {
            updateService.shutdown();
        }
    }

    public boolean isRunning() {
        return running;
    }
}
