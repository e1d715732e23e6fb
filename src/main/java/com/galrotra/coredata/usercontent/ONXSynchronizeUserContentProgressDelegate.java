/*
 * Receives synchronization progress as a float, plus error text when synchronization cannot start
 * or finish.
 */
package com.galrotra.coredata.usercontent;

public interface ONXSynchronizeUserContentProgressDelegate {

    void couldNotStartContentSynchronization(String errorText);

    void synchronizationProgress(float progress);

    void couldNotFinishContentSynchronization(String errorText);


}
