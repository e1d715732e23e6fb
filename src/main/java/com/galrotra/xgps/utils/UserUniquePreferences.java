/*
 * Stores and restores one user's last basemap and last map extent in a private SharedPreferences
 * file named after the numeric user id, so each user's values stay apart. Setters write through an
 * editor with apply, which writes to disk in the background. Getters fall back to a resource
 * default, or to null when no extent was saved.
 */
package com.galrotra.xgps.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.esri.core.geometry.Envelope;

import galrotra.xgps.R;

/**
 * Contains quick access to values that are user-specific. Also facilitates the grouping of data for each user.
 */

public class UserUniquePreferences{
    private static String LAST_BASEMAP = "LastBasemap";
    private static String LAST_ENVELOPE_MIN_X = "LastEnvelopeMinX";
    private static String LAST_ENVELOPE_MIN_Y = "LastEnvelopeMinY";
    private static String LAST_ENVELOPE_MAX_X = "LastEnvelopeMaxX";
    private static String LAST_ENVELOPE_MAX_Y = "LastEnvelopeMaxY";

    private int userId;
    private Context context;
    private SharedPreferences preferences;

    public UserUniquePreferences(Context context, int userId){
        this.context = context;
        this.userId = userId;
        // The file name is the decimal user id, so user 42 reads and writes the preferences file
        // "42".
        preferences = context.getSharedPreferences(String.valueOf(userId), Context.MODE_PRIVATE);
    }

    public int getSelectedBasemap(){
        return preferences.getInt(LAST_BASEMAP, context.getResources().getInteger(R.integer.default_basemap_id));
    }

    public void setSelectedBasemap(int basemapID){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(LAST_BASEMAP, basemapID);
        editor.apply();
    }

    public void setLastEnvelope(Envelope envelope){
        double xMin = envelope.getXMin();
        double yMin = envelope.getYMin();
        double xMax = envelope.getXMax();
        double yMax = envelope.getYMax();

        SharedPreferences.Editor editor = preferences.edit();
        // Coordinates are narrowed to float for storage, so large projected values lose precision
        // on the round trip back to double.
        editor.putFloat(LAST_ENVELOPE_MIN_X, (float)xMin);
        editor.putFloat(LAST_ENVELOPE_MIN_Y, (float)yMin);
        editor.putFloat(LAST_ENVELOPE_MAX_X, (float)xMax);
        editor.putFloat(LAST_ENVELOPE_MAX_Y, (float)yMax);
        editor.apply();
    }

    public Envelope getLastEnvelope(){
        double xMin = preferences.getFloat(LAST_ENVELOPE_MIN_X, -1);
        double yMin = preferences.getFloat(LAST_ENVELOPE_MIN_Y, -1);
        double xMax = preferences.getFloat(LAST_ENVELOPE_MAX_X, -1);
        double yMax = preferences.getFloat(LAST_ENVELOPE_MAX_Y, -1);

        // Null is returned only when all four keys read as -1, which covers the case where no
        // envelope was ever saved.
        if(xMin == -1 && yMin == -1 && xMax == -1 && yMax == -1){
            return null;
        }

        Envelope e = new Envelope(xMin, yMin, xMax, yMax);
        return e;
    }
}
