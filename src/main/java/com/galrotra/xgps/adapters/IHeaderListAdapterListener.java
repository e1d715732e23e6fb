/*
 * Callbacks fired as checked items reach or drop below the minimum count.
 */
package com.galrotra.xgps.adapters;

public interface IHeaderListAdapterListener {
    void minimumCountReached();
    void droppedBelowMinimum();
}
