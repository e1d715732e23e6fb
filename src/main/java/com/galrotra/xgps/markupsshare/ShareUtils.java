/*
 * Static helpers for the share flow: capture a map view as a bitmap, write a bitmap to a temporary
 * PNG, and start ACTION_SEND intents that carry a content URI as EXTRA_STREAM. Each send method
 * returns true when startActivity accepted the intent and false only on ActivityNotFoundException.
 * True means an activity was launched, not that anything was posted or sent. The target for each
 * medium is chosen by package name, by a chooser, or left to the system.
 */
package com.galrotra.xgps.markupsshare;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.esri.android.map.MapView;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ShareUtils {

    // ******************************************************************************
    // region Constants
    // ******************************************************************************

    private static final String TAG = "ShareUtils";

    // endregion Constants

    // ******************************************************************************
    // region Methods
    // ******************************************************************************

    public static Bitmap takeScreenShot(MapView map) {
        // Returns null when any step throws; the error is only logged.
        Bitmap bitmap = null;

        try {
            map.setDrawingCacheEnabled(true);
            // Copies the drawing cache region covering the whole view, so the bitmap stays valid
            // after the cache is disabled on the next line.
            bitmap = Bitmap.createBitmap(map.getDrawingMapCache(0f, 0f, map.getWidth(),
                    map.getHeight()));
            map.setDrawingCacheEnabled(false);
        } catch (Exception ex) {
            Log.e(TAG, "takeScreenShot: " + ex.getMessage());
        }

        return bitmap;
    }

    public static File savePhotoTemp(Bitmap bitmap, Context context) {
        File file = null;
        FileOutputStream out = null;

        try {
            // A random UUID name gives each saved photo its own file, so repeated shares write
            // separate files.
            file = new File(GetCachePath.getInstance(context).getExternalTempPath(), UUID.randomUUID().toString() + ".png"); // the File to save to
            out = new FileOutputStream(file);
            // PNG, the type the share intents declare (image/png); PNG ignores the quality.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            // Any failure, including a null bitmap, makes the method return null; submit treats
            // null as nothing to share.
            Log.e(TAG, "Error saving photo.", e);
            file = null;
        } finally {
            // The stream is closed whether or not writing succeeded; a failure to close is ignored
            // and does not change the result.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException exception) {
                // Do nothing
            }
        }

        return file;
    }

    public static boolean sendTweet(Uri photoUri, Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // setPackage limits resolution to that one app; if it is not installed, startActivity
        // throws ActivityNotFoundException and the method returns false.
        shareIntent.setPackage("com.twitter.android");
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        String message = "Check out my new HUNT adventure!";
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        boolean isShareSuccessful = false;
        try {
            // The intent is wrapped in a chooser with the title shown, which lists only activities
            // of the target package.
            context.startActivity(Intent.createChooser(shareIntent, "Send tweet..."));
            isShareSuccessful = true;
        } catch (ActivityNotFoundException ex) {
            isShareSuccessful = false;
        }

        return isShareSuccessful;
    }

    /**
     * Unlike the other senders, this one sets no package, so any app that accepts image/png sends
     * can handle it.
     */
    public static boolean sendGeneric(Uri photoUri, Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        String message = "Check out my new HUNT adventure!";
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        boolean isShareSuccessful = false;
        try {
            context.startActivity(shareIntent);
            isShareSuccessful = true;
        } catch (ActivityNotFoundException ex) {
            isShareSuccessful = false;
        }

        return isShareSuccessful;
    }

    /**
     * Sends the image alone, without the EXTRA_TEXT message that the tweet, generic and email
     * senders add; shareOnFlickr below does the same for its own package.
     */
    public static boolean shareOnFacebook(Uri photoUri, Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.facebook.katana");
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);

        boolean isShareSuccessful = false;
        try {
            context.startActivity(shareIntent);
            isShareSuccessful = true;
        } catch (ActivityNotFoundException ex) {
            isShareSuccessful = false;
        }

        return isShareSuccessful;
    }

    public static boolean shareOnFlickr(Uri photoUri, Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.yahoo.mobile.client.android.flickr");
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);

        boolean isShareSuccessful = false;
        try {
            context.startActivity(shareIntent);
            isShareSuccessful = true;
        } catch (ActivityNotFoundException ex) {
            isShareSuccessful = false;
        }

        return isShareSuccessful;
    }

    public static boolean shareByEmail(Uri photoUri, Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setData(Uri.parse("mailto:"));
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        String message = "Check out my new HUNT adventure!";
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        boolean isShareSuccessful = false;
        try {
            context.startActivity(shareIntent);
            isShareSuccessful = true;
        } catch (ActivityNotFoundException ex) {
            isShareSuccessful = false;
        }

        return isShareSuccessful;
    }

    public static boolean shareByText(Uri photoUri, Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setData(Uri.parse("sms:"));
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        shareIntent.setType("image/png");

        context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean isShareSuccessful = false;
        try {
            context.startActivity(shareIntent);
            isShareSuccessful = true;
        } catch (ActivityNotFoundException ex) {
            isShareSuccessful = false;
        }

        return isShareSuccessful;
    }

    /**
     * Reports whether a package with the given name is installed: getPackageInfo throws for an
     * unknown name, and any exception is read as not installed.
     */
    private static boolean isAppInstalled(String uri, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception e) {
            app_installed = false;
        }
        return app_installed;
    }


    // endregion Methods
}
