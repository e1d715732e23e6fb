// Stand-in for Google Ads conversion tracking's AdWordsAutomatedUsageReporter
// (com.google.ads.conversiontracking): takes the app's call; nothing is sent anywhere.
package com.google.ads.conversiontracking;

import android.content.Context;

public final class AdWordsAutomatedUsageReporter {

    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String appId) {
    }
}
