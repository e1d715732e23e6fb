/*
 * Wraps the HockeyApp SDK to register update and crash managers and to report handled errors as
 * crash reports. Reports go two ways. sendCrashImmediately posts a report form to the HockeyApp
 * crash endpoint on a background thread. createOwnCrash writes a .stacktrace file plus .user,
 * .contact and .description files into the SDK files folder. Both build the report text with
 * createCrashHeader and take the user, contact and log details from a TSCrashManagerListener. The
 * app ID stored by either register method is shared state that the upload URL depends on, so a
 * register call should come before an immediate send.
 */
package com.galrotra.hockeyapp;

import android.content.Context;

import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.utils.HttpURLConnectionBuilder;

import galrotra.xgps.XgpsActivity;

@SuppressWarnings("unused")
public class HockeyAppHelper {

    /**
     * Milliseconds the upload thread sleeps, once, when no app ID has been registered yet.
     */
    private static final int INITIALIZATION_DELAY = 10000;

    /**
     * Read by TSCrashManagerListener.shouldAutoUploadCrashes, so it decides whether the SDK
     * auto-uploads the crashes it finds.
     */
    public static boolean isDebug = false;

    /**
     * Set by both register methods and read when the upload URL is built; it stays null until one
     * of them runs.
     */
    private static String hockeyAppID;

    public static void registerUpdateManager(XgpsActivity activity, String appID) {
        hockeyAppID = appID;
        UpdateManager.register(activity, hockeyAppID, true);
    }

    public static void registerCrashManager(XgpsActivity activity, String appID) {
        hockeyAppID = appID;
        CrashManager.register(activity, hockeyAppID, createDefaultListener(activity));
    }

    private static TSCrashManagerListener createDefaultListener(Context context) {
        return new TSCrashManagerListener(context, TSCrashManagerListener.DEFAULT_LOG_ROWS);
    }

    private static CrashManagerListener createListener(final Context context, int numberOfLogRows) {
        return new TSCrashManagerListener(context, numberOfLogRows);
    }

    /**
     * Sends only the exception's localized message as crash text, with the default log rows;
     * because saveToLocalBuffer is false, the report is dropped when no network is available.
     */
    public static void sendException(Context context, Exception ex) {
        sendCrashImmediately(context, ex.getLocalizedMessage(), null, TSCrashManagerListener.DEFAULT_LOG_ROWS, false);
    }

    /**
     * Hands the exception to the SDK's ExceptionHandler for saving. With a null context the
     * listener has no activity, so its user ID comes from the superclass and its contact and app
     * description are empty.
     */
    public static void sendException(Exception ex, int numberOfLogLines) {
        ExceptionHandler.saveException(ex, createListener(null, numberOfLogLines));
    }


    /**
     * All four files share one random UUID base name, which ties them together as one report. Any
     * failure while writing is logged and swallowed, so callers never see an exception.
     */
    public static void createOwnCrash(Context context, String crashText, AdditionalLogDataDelegate logDataDelegate,
                                          int numberOfLogLines, boolean sendImmediately) {
        CrashManagerListener appCrashManager = createListener(context, numberOfLogLines);

        try {
            String errorfileName = UUID.randomUUID().toString();
            String filename = errorfileName + ".stacktrace";

            String path = Constants.FILES_PATH + "/" + filename;
            Log.d("HockeySDK", "Writing unhandled exception to: " + path);
            BufferedWriter write = new BufferedWriter(new FileWriter(path));
            try {
                write.write(createCrashHeader(true, crashText));
                write.flush();
            } finally {
                write.close();
            }

            if (appCrashManager != null) {
                writeValueToFile(limitedString(appCrashManager.getUserID(), 255), errorfileName + ".user");
                writeValueToFile(limitedString(appCrashManager.getContact(), 255), errorfileName + ".contact");
                // When a delegate is given, its extra text goes in front of the listener's
                // description, which may include the logcat tail.
                writeValueToFile((logDataDelegate != null) ? logDataDelegate.getAdditionalLogData() + appCrashManager.getDescription() : appCrashManager.getDescription(), errorfileName + ".description");
            }
            // Uploads at once only when the network is up and sendImmediately is true; otherwise
            // the files are left on disk.
            if (TSUtils.isNetworkAvailable(context) && sendImmediately)
                CrashManager.execute(context, appCrashManager);
        } catch (Exception another) {
            Log.e("HockeySDK", "Error saving exception stacktrace!\n", another);
        }
    }


    /**
     * Blank or whitespace-only values produce no file, and any write error is ignored, so a
     * missing companion file means the value was empty or could not be written.
     */
    private static void writeValueToFile(String value, String filename) {
        try {
            String path = Constants.FILES_PATH + "/" + filename;
            if (value.trim().length() > 0) {
                BufferedWriter write = new BufferedWriter(new FileWriter(path));
                try {
                    write.write(value);
                    write.flush();
                } finally {
                    write.close();
                }
            }
        } catch (Exception another) {
            // do nothing
        }
    }

    /**
     * Cuts the string to its first maxlength characters and turns null into the text null; for
     * example, a 300-character user ID with maxlength 255 keeps characters 0 to 254.
     */
    private static String limitedString(String string, int maxlength){
        if(string != null && string.length() > maxlength) string = string.substring(0,maxlength);
        return (string == null) ? "null" : string;
    }

    /**
     * useFormat adds Android version, manufacturer and model lines; a blank line then separates
     * the header from the crash text, which forms the body of the report.
     */
    private static String createCrashHeader(boolean useFormat, String crashText) {
        StringBuilder retVal = new StringBuilder();
        retVal.append("Package: " + Constants.APP_PACKAGE + "\n");
        retVal.append("Version Code: " + Constants.APP_VERSION + "\n");
        retVal.append("Version Name: " + Constants.APP_VERSION_NAME + "\n");

        if (useFormat) {
            retVal.append("Android: " + Constants.ANDROID_VERSION + "\n");
            retVal.append("Manufacturer: " + Constants.PHONE_MANUFACTURER + "\n");
            retVal.append("Model: " + Constants.PHONE_MODEL + "\n");
        }
        retVal.append("Date: " + new Date() + "\n");
        retVal.append("\n");
        retVal.append(crashText);
        return retVal.toString();
    }

    /**
     * Supplies extra text that is put in front of the listener's description, both in the local
     * files and in the posted form.
     */
    public interface AdditionalLogDataDelegate {
        String getAdditionalLogData();
    }


    /**
     * With no registered app ID, the string concatenation puts null into the path.
     */
    private static String getURLString() {
        return "https://sdk.hockeyapp.net/api/2/apps/" + hockeyAppID + "/crashes/";
    }

    /**
     * Returns at once in both branches. Online, it starts a thread that does the upload. Offline,
     * it falls back to local files only when saveToLocalBuffer is true, and passes sendImmediately
     * as false since there is no network to use.
     */
    public static void sendCrashImmediately(Context context, String crashText, AdditionalLogDataDelegate logDataDelegate,
                                            int numberOfLogLines, boolean saveToLocalBuffer) {

        if (TSUtils.isNetworkAvailable(context)) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Boolean b = false;
                    try {
                        String stacktrace = createCrashHeader(true, crashText);

                        if (stacktrace.length() > 0) {
                            CrashManagerListener listener = createListener(context, numberOfLogLines);

                            Map<String, String> parameters = new HashMap<>();
                            parameters.put("raw", stacktrace);
                            parameters.put("description", (logDataDelegate != null) ? logDataDelegate.getAdditionalLogData() + listener.getDescription() : listener.getDescription());

                            //if this occurs too early app id can be nil, therefore wait
                            if(hockeyAppID == null) {
                                // Waits a single time without checking again, so a register call
                                // made within the delay lets the URL below use the real app ID.
                                try {
                                    Thread.sleep(INITIALIZATION_DELAY);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Built only after the wait, so getURLString reads the app ID at this
                            // point and not at thread start.
                            HttpURLConnectionBuilder builder = new HttpURLConnectionBuilder(getURLString());
                            parameters.put("userID", limitedString(listener.getUserID(), 255));
                            parameters.put("contact", limitedString(listener.getContact(), 255));
                            parameters.put("sdk", "HockeySDK");
                            parameters.put("sdk_version", Constants.ANDROID_VERSION);

                            builder.writeFormFields(parameters);
                            builder.setRequestMethod("POST");

                            HttpURLConnection urlConnection = builder.build();
                            try {
                                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                                try {
                                    // Asking for a response header makes HttpURLConnection send
                                    // the form and read the reply headers, so the request goes out
                                    // here.
                                    urlConnection.getContentEncoding();

                                    writer.flush();
                                } finally {
                                    writer.close();
                                }

                                // Set only after the writer closes without an exception; the
                                // response code is not read.
                                b = true;
                            } finally {
                                urlConnection.disconnect();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Logs success or failure from the flag, whether or not an exception was
                        // thrown.
                        if (b) {
                            Log.d("", "send successful...");
                        } else {
                            Log.e("", "send error...");
                        }
                    }
                }

            };

            // The caller gets no result; success or failure shows only in the log.
            thread.start();

        } else {
            if (saveToLocalBuffer)
                createOwnCrash(context, crashText, logDataDelegate, numberOfLogLines, false);
        }
    }

}
