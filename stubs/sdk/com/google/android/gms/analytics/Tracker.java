// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): takes the screen name and
// the hits the app builds; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}
