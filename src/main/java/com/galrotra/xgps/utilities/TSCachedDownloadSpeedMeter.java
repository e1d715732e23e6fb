/*
 * Wraps another download speed meter and reuses its last measurement for a set period, so repeated
 * calls inside that window skip the slow measurement. getInstance lazily builds one shared object
 * around TSDownloadSpeedMeter with a 180-second window. getDownloadSpeed measures when nothing is
 * cached or the window has passed, then stamps a new expiry time; initOnBackground simply fills
 * the cache ahead of time.
 */
package com.galrotra.xgps.utilities;

import com.briritia.neotreksgrid.utilities.ITSDownloadSpeedMeter;

public class TSCachedDownloadSpeedMeter implements ITSDownloadSpeedMeter {
    private static TSCachedDownloadSpeedMeter INSTANCE;

    private final int cacheValidity;
    private final ITSDownloadSpeedMeter speeMeter;
    private Double cachedSpeed = null;
    /**
     * -1 means no measurement has been taken yet, and isExpired treats it as expired.
     */
    private long validTo = -1;

    private TSCachedDownloadSpeedMeter(int cacheValidity, ITSDownloadSpeedMeter speeMeter) {
        this.cacheValidity = cacheValidity;
        this.speeMeter = speeMeter;
    }

    public static TSCachedDownloadSpeedMeter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TSCachedDownloadSpeedMeter(
                    180,
                    new TSDownloadSpeedMeter()
            );
        }
        return INSTANCE;
    }

    @Override
    public synchronized double getDownloadSpeed() {
        // The method is synchronized, so a caller arriving during a measurement waits and then
        // finds the fresh value cached instead of measuring again.
        if (cachedSpeed == null || isExpired()) {
            cachedSpeed = speeMeter.getDownloadSpeed();
            setValidTo();
        }
        return cachedSpeed;
    }

    @Override
    public void initOnBackground() {
        getDownloadSpeed(); // cache the speed
    }

    private void setValidTo() {
        // cacheValidity is in seconds and the stamp is taken after the measurement finishes, so
        // with 180 the value stays valid for 180 000 ms from then.
        validTo = System.currentTimeMillis() + cacheValidity * 1000;
    }

    private boolean isExpired() {
        return validTo == -1 || validTo < System.currentTimeMillis();
    }
}
