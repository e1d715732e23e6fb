/*
 * Keeps one value and reports it valid only while fewer than the configured milliseconds have
 * passed since the last setValue, timed on the boot-relative elapsed clock.
 */
package com.briritia.neotreksgrid.utilities.cache;

import android.os.SystemClock;

public class SimpleExpirableCache<T> {

    private T value;
    private final long VALIDITY;
    private long setTimeStamp;

    public SimpleExpirableCache(long cacheValidity) {
        VALIDITY = cacheValidity;
    }

    synchronized public void setValue(T value) {
        this.value = value;
        setTimeStamp = SystemClock.elapsedRealtime();
    }

    synchronized public CachedValue<T> getValue() {
        CachedValue<T> result = new CachedValue<>(
                value,
                setTimeStamp != 0 && SystemClock.elapsedRealtime() - setTimeStamp < VALIDITY
        );
        return result;
    }
}
