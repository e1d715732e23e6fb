package com.briritia.neotreksgrid.tslayers;

/**
 * Interface for Map TouchListener.
 *
 * If class implements this interface, then can be registered as Listener.
 *
 * Currently can be registered ONLY to:
 *  - TSDynamicMapServiceLayer
 *
 */
public interface ITSMapTouchListener {

    /**
     * Implementations subscribe themselves; no listener object is passed in.
     */
    void registerAsMapTouchListener();
}
