package com.briritia.neotreksgrid.tslayers;

/**
 * Layers that expose a single hook for stopping all pending operations.
 */
public interface ICancelableLayer {

    /**
     * Cancel all layer operations. <br />
     * For example is needed in cases, when MapView is touched.
     */
    void cancelAllOperations();
}
