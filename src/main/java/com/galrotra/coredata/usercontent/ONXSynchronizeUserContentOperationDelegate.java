/*
 * Callbacks that give an operation the map view and user id and receive its start, finish, failure
 * or conflict; T is the operation type.
 */
package com.galrotra.coredata.usercontent;

import com.briritia.neotreksgrid.TSMapView;

public interface ONXSynchronizeUserContentOperationDelegate<T> {

    TSMapView getMapView();

    int getUserId();

    void resolveSynchronizationConflict(T operation);

    void didStartUserContentSynchronization(T operation);

    void didFinishUserContentSynchronization(T operation);

    void didFailUserContentSynchronization(T operation, ONXUserContentError error);


}
