/*
 * Holds one lazily created shared instance through which code can register and look up a cache
 * generator delegate; the delegate is held only through a weak reference, so registering it does
 * not keep it alive.
 */
package com.galrotra.xgps;

import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;

import java.lang.ref.WeakReference;

public class ONXUIService {

    private WeakReference<ITSCacheGeneratorDelegate> cacheGeneratorDelegateWeakReference;

    private static ONXUIService instance;

    public static synchronized ONXUIService getInstance() {
        if (instance == null) {
            instance = new ONXUIService();
        }

        return instance;
    }

    public synchronized ITSCacheGeneratorDelegate getCacheGeneratorDelegate() {
        // Returns null both when no delegate was set and when the registered one has since been
        // garbage-collected, so callers must check.
        return cacheGeneratorDelegateWeakReference == null
                ? null
                : cacheGeneratorDelegateWeakReference.get();
    }

    public synchronized void setCacheGeneratorDelegate(ITSCacheGeneratorDelegate cacheGeneratorDelegate) {
        if (cacheGeneratorDelegate == null) {
            cacheGeneratorDelegateWeakReference = null;
        }
        else {
            cacheGeneratorDelegateWeakReference = new WeakReference<>(cacheGeneratorDelegate);
        }

    }
}
