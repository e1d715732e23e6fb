/*
 * Callbacks for when a track is deleted or track points are removed by id.
 */
package com.galrotra.coredata.tracks;

public interface ONXTrackViewDelegate  {

    void trackDeleted(ONXTrack track);
    void removeTrackPoint(int[] trackPointIds);

}
