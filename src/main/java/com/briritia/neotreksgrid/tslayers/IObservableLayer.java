package com.briritia.neotreksgrid.tslayers;

/**
 * Observable operations interface type.
 *
 */
public interface IObservableLayer {

    /**
     * Counterpart of setObserverDelegate; returns the delegate that receives operation-count
     * changes.
     */
    TSLayerObserverDelegate getObserverDelegate();

    /**
     * Using for observe started operations.
     *
     * @param observerDelegate
     */
    void setObserverDelegate(TSLayerObserverDelegate observerDelegate);

}
