// Stand-in for the Zendesk SDK's AppVersion (com.zendesk.sdk.model): the installed app's version name
// and code, read from the package manager.
package com.zendesk.sdk.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {

    private final String versionName;
    private final int versionCode;

    public AppVersion(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed under its own name: the version stays unknown.
        }
        versionName = info != null ? info.versionName : null;
        versionCode = info != null ? info.versionCode : 0;
    }

    public String getAppVersionName() {
        return versionName;
    }

    public int getAppVersionCode() {
        return versionCode;
    }
}
