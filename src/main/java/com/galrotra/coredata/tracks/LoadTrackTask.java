package com.galrotra.coredata.tracks;

import android.content.Context;
import android.os.AsyncTask;

import com.briritia.utils.Log;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBTrack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Used for loading ONXTracks based on the list of track ids that's
 * passed in the constructor. If the list of track ids isn't provided
 * all tracks from the DB are loaded.
 */
public class LoadTrackTask extends AsyncTask<Integer, Void, List<ONXTrack>> {


    private static final String TAG = "LoadTrackTask";
    private Context context;
    private List<Integer> trackIds;
    private WeakReference<ITrackLoadListener> listener;
    private int userID;

    public LoadTrackTask(Context context, List<Integer> trackIds, ITrackLoadListener listener, int userID) {
        this.context = context;
        // we have weak referfence to the listener to
        // prevent leaks of Activity or other classes
        // that uses the listener.
        this.listener = new WeakReference<ITrackLoadListener>(listener);
        // A null list leaves trackIds null, and doInBackground treats that the same as an empty
        // list: it loads every track of userID.
        if (trackIds != null) {
            this.trackIds = trackIds;
        }
        this.userID = userID;

    }

    /**
     * Load the ONXTracks from the DB based on the track ids passed in the constructor.
     *
     * @param params Unused.
     * @return Collection of loaded ONXTrack's
     */
    @Override
    protected List<ONXTrack> doInBackground(Integer... params) {

        List<ONXTrack> validTracks = new ArrayList<>();
        List<ONXTrack> tracks;
        if (trackIds == null || trackIds.size() == 0) {
            // load all tracks except empty ONXTracks
            // (tracks with less than 2 trackpoints).
            tracks = ONXDBTrack.getAllTracks(ONXDBHelper.getInstance(), userID);

            for (int i = 0; i < tracks.size(); i++) {
                // Keeps only tracks with at least two points and a positive id. For example, a
                // track with one point, or with id 0, is dropped.
                if (tracks.get(i).getTrackPoints().size() > 1 && tracks.get(i).getId() > 0) {
                    validTracks.add(tracks.get(i));
                }
            }
        } else {
            for (Integer track_id : trackIds) {
                // Explicitly requested ids skip the point-count and id filter, so whatever
                // getTrack returns is added as is, in the order of trackIds.
                ONXTrack t = ONXDBTrack.getTrack(track_id, ONXDBHelper.getInstance());
                validTracks.add(t);
            }
        }
        return validTracks;
    }

    @Override
    protected void onPostExecute(List<ONXTrack> tracks) {

        Log.i(TAG, "onPostExecute");
        ITrackLoadListener listenerReference = listener.get();
        // the listener may already have been garbage collected
        if (listenerReference != null) {
            listenerReference.onTrackLoadComplete(tracks);
        }
    }
}
