/*
 * Supplies the current map extent and the last known network availability.
 */
package com.briritia.neotreksgrid.tsdummylayer;

import com.esri.core.geometry.Envelope;

public interface ITSDummyLayerDelegate {

    Envelope getCurrentMapExtent();

    boolean getLastTimeNetworkAvailable();
}
