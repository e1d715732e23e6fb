// Stands in for the ArcGIS Runtime SDK for Android: drag (pan) gestures on the map, in screen pixels.
package com.esri.android.map.event;

public interface OnPanListener {

    void prePointerMove(float fromx, float fromy, float tox, float toy);

    void postPointerMove(float fromx, float fromy, float tox, float toy);

    void prePointerUp(float fromx, float fromy, float tox, float toy);

    void postPointerUp(float fromx, float fromy, float tox, float toy);
}
