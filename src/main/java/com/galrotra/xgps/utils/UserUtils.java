package com.galrotra.xgps.utils;

import android.content.Context;

import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.tracks.ONXTrackHelper;

/**
 * Utilities relevant to the User
 */
public class UserUtils {

    /**
     * Logs out the current user and sets the DefaultRegion back to default (-1)
     *
     * @param context, used to save current user environment locally
     * @return the userid of the user who was logged out
     */
    public static int logoutCurrentUser(Context context) {
        // The id is read before it is cleared below, so it can be recorded as PreviousUserID and
        // returned; it is -1 when no user was logged in.
        int loggedOffUserID = UserDefaults.getInstance(context).getInt("UserIDKey", -1);
        UserDefaults.getInstance(context).setInt("PreviousUserID", loggedOffUserID);

        // The per-user snapshot is written only when a context is present, while the clearing
        // below runs either way.
        if(context != null){
            saveUserValues(context, loggedOffUserID);
        }

        // -1 and empty strings mark that no user is logged in, and DefaultRegion goes back to -1.
        UserDefaults.getInstance(context).setInt("UserIDKey", -1);
        UserDefaults.getInstance(context).setString("UserDisplayNameKey", "");
        UserDefaults.getInstance(context).setString("UserLoginNameKey", "");
        UserDefaults.getInstance(context).setInt("DefaultRegion",-1);
        ONXTrackHelper.getInstance().removeAllTracks();

        return loggedOffUserID;
    }

    /**
     * Saves the current map view and base map for the user
     *
     * @param context  used to save user settings
     * @param userID of the user to save
     */
    public static void saveUserValues(Context context, int userID) {
        // The values go to the preferences file of userID, which is -1 when called with no one
        // logged in.
        UserUniquePreferences userUniquePreferences = new UserUniquePreferences(context, userID);
        UserDefaults defaults = UserDefaults.getInstance(context);

        // This copies the last shared map extent into the user's own file; the order passed to
        // Envelope is xMin, yMin, xMax, yMax.
        double minX = defaults.getFloat("kTSLastMapMinX");
        double maxX = defaults.getFloat("kTSLastMapMaxX");
        double minY = defaults.getFloat("kTSLastMapMinY");
        double maxY = defaults.getFloat("kTSLastMapMaxY");
        Envelope lastEnvelope = new Envelope(minX, minY, maxX, maxY);
        userUniquePreferences.setLastEnvelope(lastEnvelope);

        int selectedBasemap = defaults.getInt("BasemapIDKey");
        userUniquePreferences.setSelectedBasemap(selectedBasemap);
    }

}
