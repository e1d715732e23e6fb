// Stand-in for Google Ads conversion tracking's AdWordsConversionReporter
// (com.google.ads.conversiontracking): takes the app's reports; nothing is sent anywhere.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;

public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    public static void registerReferrer(Context context, Uri data) {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean repeatable) {
    }
}
