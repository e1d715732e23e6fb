// Stand-in for the Zendesk SDK's DeviceInfo (com.zendesk.sdk.model): a description of the device for
// support tickets.
package com.zendesk.sdk.model;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

public class DeviceInfo {

    private final DisplayMetrics metrics;

    public DeviceInfo(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "Manufacturer: %s\nModel: %s\nAndroid version: %s (API %d)\nScreen: %dx%d px, density %.2f\nLocale: %s",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                metrics.widthPixels, metrics.heightPixels, metrics.density, Locale.getDefault());
    }
}
