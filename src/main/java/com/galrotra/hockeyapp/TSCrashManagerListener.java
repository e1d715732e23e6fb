/*
 * Supplies the HockeyApp SDK with report details: the user ID, the contact, the auto-upload choice
 * and a description that can carry app info and the tail of the device log. When built from an
 * XgpsActivity, it uses that activity for the user ID, device ID and package info. With any other
 * context, or null, those fall back to the superclass or to empty text. The crash callbacks only
 * log their names and defer to the superclass.
 */
package com.galrotra.hockeyapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import net.hockeyapp.android.CrashManagerListener;

import galrotra.xgps.XgpsActivity;

class TSCrashManagerListener extends CrashManagerListener {

    /**
     * Number of logcat lines kept in the description by default.
     */
    static final int DEFAULT_LOG_ROWS = 500;
    /**
     * Lines of logcat to append; zero or less makes getDescription return the superclass
     * description instead.
     */
    private int appendLogRowCount = -1;

    /**
     * Null unless the constructor received an XgpsActivity; each getter checks it before use.
     */
    private XgpsActivity appContext;

    TSCrashManagerListener(Context context, int appendRowCount) {
        if (context instanceof XgpsActivity) {
            appContext = (XgpsActivity) context;
        }
        appendLogRowCount = appendRowCount;
    }

    // Wrapper for HockeyAppHelper.isDebug
    @Override
    public boolean shouldAutoUploadCrashes() {
        Log.d("CRASH-LOG", "...CrashManagerListener ...shouldAutoUploadCrashes");
        return HockeyAppHelper.isDebug;
    }

    public String getUserID() {
        // Uses the user ID from the activity's user access, and the superclass value when the
        // activity or its user access is missing.
        return (appContext != null && appContext.getUserAccess() != null) ? String.valueOf(appContext.getUserAccess().getUserID()) : super.getUserID();
    }

    /**
     * The contact field carries the device ID, which is empty without an activity.
     */
    public String getContact() {
        return getDeviceID();
    }

    public String getDescription() {
        Log.d("CRASH-LOG", "write log description begin...");
        if (appendLogRowCount <= 0)
            return super.getDescription();
        else {
            StringBuilder log = new StringBuilder();

            String newline = System.getProperty("line.separator");

            log.append(newline);
            log.append("=====================APP LOG=====================");
            log.append(newline);

            log.append("User ID: ").append(getUserID()).append(newline);
            log.append("Device ID: ").append(getDeviceID()).append(newline);
            log.append("App description: ").append(newline).append(getAppDescription()).append(newline);
            log.append(newline);

            try {
                // logcat -d dumps the current log buffer and exits, so the read loop below ends
                // once the dump is consumed.
                Process process = Runtime.getRuntime().exec("logcat -d galrotra.hunt:D *:V");
                Stack<String> logLines = new Stack<>();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    logLines.add(line);

                    if (logLines.size() > appendLogRowCount) {
                        logLines.remove(0);
                    }
                }

                bufferedReader.close();

                // Popping a Stack returns the last added line first, so the newest log line
                // appears first and the oldest appears last.
                while (!logLines.empty()) {
                    log.append(logLines.pop());
                    log.append(newline);
                }
            } catch (IOException e) {
                Log.e("CRASH-LOG", "io exception :%s",e.getLocalizedMessage());
            }
            catch (OutOfMemoryError me){
                Log.e("CRASH-LOG", "out of memory :%s",me.getLocalizedMessage());
            }

            String retVal = log.toString();
            Log.d("CRASH-LOG", "write log description end...");
            return retVal;
        }
    }

    private String getDeviceID() {
        return (appContext != null) ? TSUtils.getDeviceUDID(appContext) : "";
    }

    /**
     * Returns empty text without an activity, and a single notice line if the package cannot be
     * found.
     */
    private String getAppDescription() {
        StringBuilder description = new StringBuilder(200);
        if (appContext != null) {
            try {
                String newLine = System.getProperty("line.separator");
                PackageManager pm = appContext.getPackageManager();
                PackageInfo pInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
                description.append("\tApp class name: ").append(pInfo.applicationInfo.className).append(newLine);
                description.append("\tPackage name: ").append(pInfo.applicationInfo.packageName).append(newLine);
                description.append("\tVersion name: ").append(pInfo.versionName).append(newLine);
                description.append("\tVersion code: ").append(pInfo.versionCode).append(newLine);
                description.append("\tApp's target SDK: ").append(pInfo.applicationInfo.targetSdkVersion).append(newLine);
                description.append("\tFirst install time: ").append(formatDate(pInfo.firstInstallTime)).append(newLine);
                description.append("\tLast update time: ").append(formatDate(pInfo.lastUpdateTime)).append(newLine);
            } catch (PackageManager.NameNotFoundException e) {
                description.append("\tCannot get app. info");
            }
        }
        return description.toString();
    }

    /**
     * Formats milliseconds since the epoch in the device's default time zone, with a 24-hour clock
     * and the US locale.
     */
    private String formatDate(long yourmilisec) {
        Date date = new Date(yourmilisec);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return simpleDateFormat.format(date);
    }

    /**
     * This callback and the ones below only log their names and then keep the superclass
     * behaviour.
     */
    public void onConfirmedCrashesFound() {
        Log.d("CRASH-LOG", "...CrashManagerListener ...onConfirmedCrashesFound");
        super.onConfirmedCrashesFound();
    }

    public boolean onCrashesFound() {
        Log.d("CRASH-LOG", "...CrashManagerListener ...onCrashesFound");
        return super.onCrashesFound();
    }

    public void onCrashesNotSent() {
        Log.d("CRASH-LOG", "...CrashManagerListener ...onCrashesNotSent");
        super.onCrashesNotSent();
    }

    public void onCrashesSent() {
        Log.d("CRASH-LOG", "...CrashManagerListener ...onCrashesSent");
        super.onCrashesSent();
    }

    public void onNewCrashesFound() {
        Log.d("CRASH-LOG", "...CrashManagerListener ...onNewCrashesFound");
        super.onNewCrashesFound();
    }
}
