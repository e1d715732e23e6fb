/*
 * Listens for a broadcast and stops the active track through ONXTrackHelper when its
 * "StopTrackAction" extra equals 5. Missing extras are only logged.
 */
package com.galrotra.xgps.trek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briritia.utils.Log;
import com.galrotra.coredata.tracks.ONXTrackHelper;

public class ONXTrackNotificationReceiver extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getExtras() == null)
            Log.e("TEMP_TRACE", "extras null");
        else if (intent.getExtras().getInt("StopTrackAction") == 5) {
            ONXTrackHelper.getInstance()
                    .stopTrack();
        }
    }
}
