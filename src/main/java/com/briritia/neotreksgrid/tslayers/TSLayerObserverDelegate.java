package com.briritia.neotreksgrid.tslayers;

/**
 * A single-callback interface for reporting started-operation counts.
 */
public interface TSLayerObserverDelegate {

    /**
     * Number of Started operations was changed.
     *
     * @param count
     */
    void numberOfOperationsChanged(int count);
}
