/*
 * Callback contract with a single no-argument onLowMemory method for implementers to fill in.
 */
package com.briritia.neotreksgrid.tslayers;

public interface IOnLowMemoryListener {

    public void onLowMemory();
}
