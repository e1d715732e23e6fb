package com.galrotra.xgps.markupsshare;

/**
 * SymbolLoadTask calls this after a request finishes, whether it succeeded or failed, provided the
 * delegate is still referenced.
 */
public interface SymbolLoadTaskDelegate {
    // implement to be notified when symbol load task completes
    void iconTypeLoadComplete();
}
