package com.galrotra.coredata.tracks;

import java.util.List;

/**
 * Notifies object created the ITrackLoadListener about
 * finished loading of a track.
 */
public interface ITrackLoadListener {

    /**
     * Notifies object that we're finished loading the list of
     * ONXTracks. Each ONXTrack is stored in the loadedTracks collection.
     */
    public void onTrackLoadComplete(List<ONXTrack> loadedTracks);
}
