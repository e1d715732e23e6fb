/*
 * Handles the Welmelio "push clicked" broadcast. If XgpsActivity has not started, the landing
 * bundle is handed to it instead of being forwarded. Otherwise the first identifier present,
 * checked in the order page, layer, purchase, URL, becomes a local broadcast whose action comes
 * from WelmelioKeys and whose value sits under WELMELIO_INTENT_VALUE.
 */
package com.galrotra.xgps.welmelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.briritia.utils.Log;

import galrotra.xgps.XgpsActivity;

/**
 * Receives notifications from welmelio sdk
 *
 */
public class ONXPushNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        String action = intent.getAction();
        // Only the Welmelio "push clicked" action is handled; every other action is ignored.
        if ("com.welmelio.sdk.push.clicked".equals(action)) {
            Bundle extras = intent.getBundleExtra("landing_extras_id");
            if (extras == null) {
                // A click without landing extras carries nothing to route.
                return;
            }
            if (!XgpsActivity.isStarted()) {
                XgpsActivity.setPushNotificationData(extras);
            } else {
                // Forward the payload to the running app
                Intent i = null;
                String pageID = extras.getString("k_page_identifier");
                String layerID = extras.getString("k_layers_identifier");
                String purchaseID = extras.getString("k_purchase_identifier");
                String blogID = extras.getString("k_url_identifier");
                // Only one intent is built: a bundle with both a page and a layer identifier
                // yields just the page intent.
                try {
                if (pageID != null) {
                    Log.i(TAG, "Page push");
                    i = new Intent(WelmelioKeys.WELMELIO_PAGE_INTENT);
                    // Integer.decode accepts decimal, "0x" hex and leading-zero octal after the
                    // trim, so " 105 ", "0x69" and "0151" all give 105.
                    i.putExtra(WelmelioKeys.WELMELIO_INTENT_VALUE, Integer.decode(pageID.trim()));
                } else if (layerID != null) {
                    Log.i(TAG, "Layer push");
                    i = new Intent(WelmelioKeys.WELMELIO_LAYER_INTENT);
                    i.putExtra(WelmelioKeys.WELMELIO_INTENT_VALUE, Integer.decode(layerID.trim()));
                } else if (purchaseID != null) {
                    Log.i(TAG, "Purchase push");
                    i = new Intent(WelmelioKeys.WELMELIO_PURCHASE_INTENT);
                    i.putExtra(WelmelioKeys.WELMELIO_INTENT_VALUE, Integer.decode(purchaseID.trim()));
                } else if (blogID != null) {
                    Log.i(TAG, "Blog push");
                    i = new Intent(WelmelioKeys.WELMELIO_URL_INTENT);
                    // The URL identifier is passed as a string, unparsed and untrimmed.
                    i.putExtra(WelmelioKeys.WELMELIO_INTENT_VALUE, blogID);
                }
                } catch (NumberFormatException e) {
                    Log.i(TAG, "Push identifier is not a number");
                    // The intent already exists when decode throws, so it is reset to keep an
                    // intent without its value from being broadcast.
                    i = null;
                }

                if (i != null) {
                    // The local broadcast reaches only receivers registered in this app's process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                }
            }
        }
    }
}
