package com.galrotra.coredata.tracks;

/**
 * ITrackObserver is used to notify about built of new trackPoint.
 */

public interface ITrackObserver {

    /**
     * Called when a new ONXTrackPoint has been created.
     *
     * @param trackPoint A new created ONXTrackPoint.
     */
    public void createdTrackPoint(ONXTrackPoint trackPoint);
}
