// Stands in for the ArcGIS Runtime SDK for Android: the callback of an asynchronous operation.
package com.esri.core.map;

public interface CallbackListener<V> {

    void onCallback(V result);

    void onError(Throwable error);
}
