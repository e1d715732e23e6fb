package com.galrotra.coredata.tracks;

/**
 * By implementing this interface the class can notify other objects
 * that's expecting notification about ONXTrackPoint creation.
 */
public interface ITrackObservable {

    /**
     * Add ITrackObserver to a internal collection which
     * store objects that wish to be notify when a new
     * ONXTrackPoint is created.
     *
     * @param o Observer to add.
     */
    public void addObserver(ITrackObserver o);

    /**
     * Remove the previously added ITrackObserver from
     * the internal collection.
     *
     * @param o Observer to remove.
     */
    public void removeObserver(ITrackObserver o);

    /**
     * Notify all observers that a new ONXTrackPoint
     * has been created.
     *
     * @param newTrackPoint Object created as a ONXTrackPoint.
     */
    public void notifyObserversOfNewTrackpoint(ONXTrackPoint newTrackPoint);

}
