/*
 * Keeps one lazily created manager that holds the Context from the first getInstance call; every
 * later call returns that same instance and ignores the Context it passes, and the two event
 * methods take either a value map or a second action string.
 */
package com.galrotra.xgps.kochava;

import android.content.Context;

import java.util.Map;

public class KochavaManager {

    private Context context;

    private static KochavaManager instance;

    public static KochavaManager getInstance(Context context) {
        if (instance == null) {
            instance = new KochavaManager(context);
        }
        return instance;
    }

    private KochavaManager(Context context) {
        this.context = context;
    }

    public void sendKochavaEvent(String eventName, Map<String, String> values) {

    }

    public void sendKochavaEvent(String kochavaAction, String productAction) {

    }

}
