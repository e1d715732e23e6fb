/*
 * Callback that receives the map's bearing in degrees when the map rotates.
 */
package com.galrotra.xgps.menumap;

public interface IMapRotationListener {
    void onMapRotation(float bearingDegree);
}
