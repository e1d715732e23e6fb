/*
 * Collects app-wide helpers: coordinate display strings in the user's chosen format, geodesic
 * distances, a readable duration, rounded square thumbnails, free-disk figures and keyboard
 * hiding. Several helpers read the static context for user defaults or resources, so initialize
 * has to run before them. The three coordinate methods share one path: obtain a point, project it
 * to WGS84, read the CoordinateType setting, then format it as degrees-minutes-seconds, decimal
 * degrees or UTM. In the UTM case the code picks a zone from longitude and a band letter from
 * latitude, then reprojects into that zone's reference. Distances use the kTSUnits setting to
 * choose US miles or kilometers.
 */
package com.galrotra.xgps.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.StatFs;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;

import java.text.DecimalFormat;
import java.util.Locale;

import galrotra.xgps.R;

/**
 * Utilities for general app needs
 */
public class Utils {

    /**
     * Coordinate display formats, keyed by the integer ids stored in user defaults.
     */
    public static enum TSCoordinateMetrics {
        TSCoordinateMetricsLatLongDMS(1),
        TSCoordinateMetricsUTM(2),
        TSCoordinateMetricsLatLongDecimal(3);

        /**
         * Stable id persisted in user defaults; lookups go through this value, not the enum's
         * ordinal.
         */
        int id;

        TSCoordinateMetrics(int id) {
            this.id = id;
        }

        /**
         * Maps a stored id back to a format; any id other than 1, 2 or 3 falls back to getDefault,
         * which is DMS.
         */
        public static TSCoordinateMetrics fromValue(int id) {
            TSCoordinateMetrics type;
            switch (id) {
                case 1:
                    type = TSCoordinateMetricsLatLongDMS;
                    break;
                case 2:
                    type = TSCoordinateMetricsUTM;
                    break;
                case 3:
                    type = TSCoordinateMetricsLatLongDecimal;
                    break;
                default:
                    type = getDefault();
            }
            return type;
        }


        public static TSCoordinateMetrics getDefault() {
            return TSCoordinateMetricsLatLongDMS;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Shared formatter for decimal degrees: at most five fractional digits and no trailing zeros,
     * so 45.123456 prints as 45.12346 and 45.5 as 45.5.
     */
    private static DecimalFormat latLongFormat = new DecimalFormat("#.#####");
    /**
     * Set by initialize; read by the distance, coordinate-string and rounded-bitmap helpers.
     */
    public static Context context;

    /**
     * Only the first call made while context is still null stores its argument; later calls keep
     * the earlier context.
     */
    public static void initialize(Context  c) {
        if(context == null) {
            context = c;
        }
    }

    /**
     * Reads the unit preference, defaulting to imperial, then delegates; reading user defaults
     * needs initialize to have run.
     */
    public static double getDistanceBetweenPoints(Point firstPoint, Point secondPoint) {
        int unitTypeId = UserDefaults.getInstance(context).getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());
        return getDistanceBetweenPoints(firstPoint, secondPoint, unitTypeId);
    }

    public static double getDistanceBetweenPoints(Point firstPoint, Point secondPoint, int unitTypeId){

        // A missing context is only logged; the calculation below does not use it and continues.
        if(context == null) {
            Log.e("Utils", "Utils not initialized");
        }

        // Only the imperial id selects US miles; every other id, metric or unknown, yields
        // kilometers.
        int unitCode = unitTypeId == TSUnits.TSUnitsImperial.getId() ? LinearUnit.Code.MILE_US : LinearUnit.Code.KILOMETER;
        LinearUnit unit = new LinearUnit(unitCode);
        // Both points are read as Web Mercator (WKID 3857), so callers pass points already in that
        // reference.
        SpatialReference current = SpatialReference.create(3857);
        return GeometryEngine.geodesicDistance(firstPoint, secondPoint, current, unit);
    }

    public static void hideKeyboard(Activity activity, View view) {
        // The window token of view identifies the window whose soft keyboard is hidden.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Center coordinate of map or select point if exists
    public static String getCoordStringFromPoint(Point mapPoint, SpatialReference sr) {
        // Both parts start empty, so the early exits return just a newline.
        String latitude = "";
        String longitude = "";

        SpatialReference webMercSR = null;
        Point coordinatePoint = null;

        // With no source reference the point cannot be projected, so the empty two-line result is
        // returned.
        if (sr == null) {
            return latitude + "\n" + longitude;
        }

        webMercSR = SpatialReference.create(SpatialReference.WKID_WGS84);
        coordinatePoint = (Point) GeometryEngine.project(mapPoint, sr, webMercSR);

        if (coordinatePoint == null || coordinatePoint.isEmpty()) {
            return latitude + "\n" + longitude;
        }

        // The preference defaults to decimal degrees; the chain below sends any id other than DMS
        // or decimal to UTM, whereas fromValue would map such an id to DMS.
        int coordinateType = UserDefaults.getInstance(context).getInt("CoordinateType", TSCoordinateMetrics.TSCoordinateMetricsLatLongDecimal.getId());

        TSCoordinateMetrics metrics;
        if (coordinateType == TSCoordinateMetrics.TSCoordinateMetricsLatLongDMS.getId()) {
            metrics = TSCoordinateMetrics.TSCoordinateMetricsLatLongDMS;
        } else if (coordinateType == TSCoordinateMetrics.TSCoordinateMetricsLatLongDecimal.getId()) {
            metrics = TSCoordinateMetrics.TSCoordinateMetricsLatLongDecimal;
        } else {
            metrics = TSCoordinateMetrics.TSCoordinateMetricsUTM;
        }

        switch (metrics) {
            case TSCoordinateMetricsUTM: {
                // A latitude of exactly 0 counts as south.
                boolean isNorth = false;

                // TODO: Test this code
                if (coordinatePoint.getY() > 0) {
                    isNorth = true;
                }

                // Each zone spans 6 degrees of longitude starting at -180; for longitude -122,
                // (-122 + 180) / 6 = 9.67, which rounds up to zone 10.
                int zoneNumber = (int) Math.ceil((coordinatePoint.getX() + 180) / 6);

                // Longitude -180 gives ceil(0) = 0, which is moved into zone 1.
                if (zoneNumber == 0) {
                    zoneNumber = 1;
                }

                // The zone label is the number followed by the band letter, e.g. "10T" at latitude
                // 45 north.
                String zone = String.format(Locale.US, "%d%s", zoneNumber, getUTMGridLetter(coordinatePoint.getY(), isNorth));
                SpatialReference utmProjection;
                if (isNorth) {
                    //32601-32660 are UTM North zones 1-60
                    utmProjection = SpatialReference.create(32600 + zoneNumber);
                } else {
                    //32701-32760 are UTM South zones 1-60
                    utmProjection = SpatialReference.create(32700 + zoneNumber);
                }
                // Reprojects the WGS84 point into the zone's UTM reference to get easting and
                // northing in meters.
                coordinatePoint = (Point) GeometryEngine.project(coordinatePoint, webMercSR, utmProjection);
                double eastUTMCoord = coordinatePoint.getX();
                double northUTMCoord = coordinatePoint.getY();

                LinearUnit linearUnit = new LinearUnit(LinearUnit.Code.METER);
                String linearAbbrev = linearUnit.getAbbreviation();
                // The first line carries the zone and easting and the second the northing; casting
                // to int truncates toward zero, dropping the fractional meter.
                latitude = String.format(Locale.US, "%s %d %s", zone, (int) eastUTMCoord, linearAbbrev);
                longitude = String.format(Locale.US, "%d %s", (int) northUTMCoord, linearAbbrev);
            }
            break;
            case TSCoordinateMetricsLatLongDMS: {
                // Latitude gets N/S and longitude E/W hemisphere labels; the degree formatting
                // itself is done by TSUtils.formatDeg.
                latitude = TSUtils.formatDeg(coordinatePoint.getY(), "N", "S", true);
                longitude = TSUtils.formatDeg(coordinatePoint.getX(), "E", "W", true);
            }
            break;
            case TSCoordinateMetricsLatLongDecimal: {
                // Only strictly positive values get N or E, so zero latitude or longitude is
                // labelled S or W; abs drops the sign, leaving the letter to carry it.
                char latCardinal = coordinatePoint.getY() > 0 ? 'N' : 'S';
                char lonCardinal = coordinatePoint.getX() > 0 ? 'E' : 'W';
                latitude = String.format(Locale.US, "%s %c", latLongFormat.format(Math.abs(coordinatePoint.getY())), latCardinal);
                longitude = String.format(Locale.US, "%s %c", latLongFormat.format(Math.abs(coordinatePoint.getX())), lonCardinal);
            }
            break;
        }

        return latitude + "\n" + longitude;
    }

    // Center coordinate of map or user GPS location
    public static String getCoordString(TSMapView mapView, boolean centerOfMapToggle) {
        String latitude = "";
        String longitude = "";

        SpatialReference webMercSR = null;
        Point coordinatePoint = null;

        webMercSR = SpatialReference.create(SpatialReference.WKID_WGS84);
        // With the toggle on the map center is used, otherwise the device location; a null
        // location leaves coordinatePoint null and yields the empty result below.
        if (centerOfMapToggle) {
            if (mapView.getCenter() == null || mapView.getCenter().isEmpty()) {
                return latitude + "\n" + longitude;
            }
            // Projects from the map's own spatial reference, so both the center and the GPS point
            // are taken to be in that reference.
            coordinatePoint = (Point) GeometryEngine.project(mapView.getCenter(), mapView.getSpatialReference(), webMercSR);

        } else {// GPS location
            if (mapView.getLocationDisplayManager().getPoint() != null) {
                coordinatePoint = (Point) GeometryEngine.project(mapView.getLocationDisplayManager().getPoint(), mapView.getSpatialReference(), webMercSR);
            }
        }

        if (coordinatePoint == null || coordinatePoint.isEmpty()) {
            return latitude + "\n" + longitude;
        }

        // Format selection and formatting from here on match getCoordStringFromPoint statement for
        // statement, so the same point gives the same text from either method.
        int coordinateType = UserDefaults.getInstance(context).getInt("CoordinateType", TSCoordinateMetrics.TSCoordinateMetricsLatLongDecimal.getId());

        TSCoordinateMetrics metrics;
        if (coordinateType == TSCoordinateMetrics.TSCoordinateMetricsLatLongDMS.getId()) {
            metrics = TSCoordinateMetrics.TSCoordinateMetricsLatLongDMS;
        } else if (coordinateType == TSCoordinateMetrics.TSCoordinateMetricsLatLongDecimal.getId()) {
            metrics = TSCoordinateMetrics.TSCoordinateMetricsLatLongDecimal;
        } else {
            metrics = TSCoordinateMetrics.TSCoordinateMetricsUTM;
        }

        switch (metrics) {
            case TSCoordinateMetricsUTM: {
                boolean isNorth = false;

                // TODO: Test this code
                if (coordinatePoint.getY() > 0) {
                    isNorth = true;
                }

                int zoneNumber = (int) Math.ceil((coordinatePoint.getX() + 180) / 6);

                if (zoneNumber == 0) {
                    zoneNumber = 1;
                }

                String zone = String.format(Locale.US, "%d%s", zoneNumber, getUTMGridLetter(coordinatePoint.getY(), isNorth));
                SpatialReference utmProjection;
                if (isNorth) {
                    //32601-32660 are UTM North zones 1-60
                    utmProjection = SpatialReference.create(32600 + zoneNumber);
                } else {
                    //32701-32760 are UTM South zones 1-60
                    utmProjection = SpatialReference.create(32700 + zoneNumber);
                }
                coordinatePoint = (Point) GeometryEngine.project(coordinatePoint, webMercSR, utmProjection);
                double eastUTMCoord = coordinatePoint.getX();
                double northUTMCoord = coordinatePoint.getY();

                LinearUnit linearUnit = new LinearUnit(LinearUnit.Code.METER);
                String linearAbbrev = linearUnit.getAbbreviation();
                latitude = String.format(Locale.US, "%s %d %s", zone, (int) eastUTMCoord, linearAbbrev);
                longitude = String.format(Locale.US, "%d %s", (int) northUTMCoord, linearAbbrev);
            }
            break;
            case TSCoordinateMetricsLatLongDMS: {
                latitude = TSUtils.formatDeg(coordinatePoint.getY(), "N", "S", true);
                longitude = TSUtils.formatDeg(coordinatePoint.getX(), "E", "W", true);
            }
            break;
            case TSCoordinateMetricsLatLongDecimal: {
                char latCardinal = coordinatePoint.getY() > 0 ? 'N' : 'S';
                char lonCardinal = coordinatePoint.getX() > 0 ? 'E' : 'W';
                latitude = String.format(Locale.US, "%s %c", latLongFormat.format(Math.abs(coordinatePoint.getY())), latCardinal);
                longitude = String.format(Locale.US, "%s %c", latLongFormat.format(Math.abs(coordinatePoint.getX())), lonCardinal);
            }
            break;
        }

        return latitude + "\n" + longitude;
    }


    // Coordinate string of a latitude/longitude pair, on a single line
    public static String getCoordStringWithLatLong(double lat, double lng, SpatialReference sr) {
        String latitude = "";
        String longitude = "";

        SpatialReference webMercSR = null;
        Point coordinatePoint = null;
        // The lat/long pair becomes a Web Mercator point, which is then projected with sr as its
        // source reference.
        Point mapPoint = convertToMercator(lat, lng);

        webMercSR = SpatialReference.create(SpatialReference.WKID_WGS84);
        coordinatePoint = (Point) GeometryEngine.project(mapPoint, sr, webMercSR);


        // This method joins the parts with a space instead of a newline, so results fit on one
        // line and an empty result is a single space.
        if (coordinatePoint == null || coordinatePoint.isEmpty()) {
            return latitude + " " + longitude;
        }

        int coordinateType = UserDefaults.getInstance(context).getInt("CoordinateType", TSCoordinateMetrics.TSCoordinateMetricsLatLongDecimal.getId());

        TSCoordinateMetrics metrics;
        if (coordinateType == TSCoordinateMetrics.TSCoordinateMetricsLatLongDMS.getId()) {
            metrics = TSCoordinateMetrics.TSCoordinateMetricsLatLongDMS;
        } else if (coordinateType == TSCoordinateMetrics.TSCoordinateMetricsLatLongDecimal.getId()) {
            metrics = TSCoordinateMetrics.TSCoordinateMetricsLatLongDecimal;
        } else {
            metrics = TSCoordinateMetrics.TSCoordinateMetricsUTM;
        }

        switch (metrics) {
            case TSCoordinateMetricsUTM: {
                boolean isNorth = false;

                // TODO: Test this code
                if (coordinatePoint.getY() > 0) {
                    isNorth = true;
                }

                int zoneNumber = (int) Math.ceil((coordinatePoint.getX() + 180) / 6);

                if (zoneNumber == 0) {
                    zoneNumber = 1;
                }

                String zone = String.format(Locale.US, "%d%s", zoneNumber, getUTMGridLetter(coordinatePoint.getY(), isNorth));
                SpatialReference utmProjection;
                if (isNorth) {
                    //32601-32660 are UTM North zones 1-60
                    utmProjection = SpatialReference.create(32600 + zoneNumber);
                } else {
                    //32701-32760 are UTM South zones 1-60
                    utmProjection = SpatialReference.create(32700 + zoneNumber);
                }
                coordinatePoint = (Point) GeometryEngine.project(coordinatePoint, webMercSR, utmProjection);
                double eastUTMCoord = coordinatePoint.getX();
                double northUTMCoord = coordinatePoint.getY();

                LinearUnit linearUnit = new LinearUnit(LinearUnit.Code.METER);
                String linearAbbrev = linearUnit.getAbbreviation();
                // In UTM mode the single line reads zone, easting and northing, each number
                // followed by the meter abbreviation.
                latitude = String.format(Locale.US, "%s %d %s", zone, (int) eastUTMCoord, linearAbbrev);
                longitude = String.format(Locale.US, "%d %s", (int) northUTMCoord, linearAbbrev);
            }
            break;
            case TSCoordinateMetricsLatLongDMS: {
                latitude = TSUtils.formatDeg(coordinatePoint.getY(), "N", "S", true);
                longitude = TSUtils.formatDeg(coordinatePoint.getX(), "E", "W", true);
            }
            break;
            case TSCoordinateMetricsLatLongDecimal: {
                char latCardinal = coordinatePoint.getY() > 0 ? 'N' : 'S';
                char lonCardinal = coordinatePoint.getX() > 0 ? 'E' : 'W';
                latitude = String.format(Locale.US, "%s %c", latLongFormat.format(Math.abs(coordinatePoint.getY())), latCardinal);
                longitude = String.format(Locale.US, "%s %c", latLongFormat.format(Math.abs(coordinatePoint.getX())), lonCardinal);
            }
            break;
        }

        return latitude + " " + longitude;
    }


    // Latitude band letter for the UTM zone name
    private static String getUTMGridLetter(double lat, boolean isNorth) {
        String letter = "?";
        // The band index is |ceil(lat / 8)| in the north and |floor(lat / 8)| in the south. For
        // example, 45 gives 6 ("T") and -33 gives |-5| = 5 ("H"). Beyond ±80° the index exceeds 10
        // and "?" is returned.
        int latZone = (int) Math.abs(isNorth ? Math.ceil(lat / 8) : Math.floor(lat / 8));

        switch (latZone) {
            // Index 0 occurs only for a latitude of exactly 0, so it shares letters with index 1.
            case 0:
            case 1: {
                // North bands run N up to X and south bands run M down to C, so one index gives
                // mirrored letters either side of the equator.
                if (isNorth) {
                    letter = "N";
                } else {
                    letter = "M";
                }
            }
            break;
            case 2: {
                if (isNorth) {
                    letter = "P";
                } else {
                    letter = "L";
                }
            }
            break;
            case 3: {
                if (isNorth) {
                    letter = "Q";
                } else {
                    letter = "K";
                }
            }
            break;
            case 4: {
                if (isNorth) {
                    letter = "R";
                } else {
                    letter = "J";
                }
            }
            break;
            case 5: {
                if (isNorth) {
                    letter = "S";
                } else {
                    letter = "H";
                }
            }
            break;
            case 6: {
                if (isNorth) {
                    letter = "T";
                } else {
                    letter = "G";
                }
            }
            break;
            case 7: {
                if (isNorth) {
                    letter = "U";
                } else {
                    letter = "F";
                }
            }
            break;
            case 8: {
                if (isNorth) {
                    letter = "V";
                } else {
                    letter = "E";
                }
            }
            break;
            case 9: {
                if (isNorth) {
                    letter = "W";
                } else {
                    letter = "D";
                }
            }
            break;
            case 10: {
                if (isNorth) {
                    letter = "X";
                } else {
                    letter = "C";
                }
            }
            break;
        }

        return letter;
    }

    // Convert Lat Long into a web mercator point
    public static Point convertToMercator(double lat, double lng) {
        SpatialReference mapSR = SpatialReference.create(3857);
        // The engine call takes x before y, so longitude is passed first.
        return GeometryEngine.project(lng, lat, mapSR);
    }

    public static String formatTime(long millis) {
        int seconds = 0;
        int minutes = 0;
        int hours = 0;
        // Zero or negative durations skip the split and print as 00:00:00.
        if (millis > 0) {
            // The cast applies after dividing millis by 1000.
            seconds = (int) (millis / 1000);

            // For 3,725,000 ms: 3725 s gives 1 hour, leaving 125 s, which gives 2 minutes and 5
            // seconds, printed as 01:02:05.
            hours = (int) Math.floor(seconds / 3600);

            seconds -= hours * 3600;

            minutes = (int) Math.floor(seconds / 60);

            seconds -= minutes * 60;
        }
        DecimalFormat formatter = new DecimalFormat();
        // Pads each field to at least two digits; hours have no upper cap, so 100 hours prints
        // three digits.
        formatter.setMinimumIntegerDigits(2);

        String hourText = formatter.format(hours);
        String minuteText = formatter.format(minutes);
        String secondText = formatter.format(seconds);

        String time = hourText + ":" + minuteText + ":" + secondText;
        return time;
    }

    public static RoundedBitmapDrawable getRoundedBitmapDrawable(int resource, float size) {
        // Decodes the resource into a bitmap and delegates; needs initialize for context.
        Bitmap baseImage = BitmapFactory.decodeResource(context.getResources(), resource);
        return getRoundedBitmapDrawable(baseImage, size);
    }

    public static RoundedBitmapDrawable getRoundedBitmapDrawable(Bitmap baseImage, float size) {
        // The corner radius comes from a dimension resource, returned in pixels for the current
        // screen density.
        float radius = context.getResources().getDimension(R.dimen.thumbnail_corner_radius);
        // Scales to a size-by-size square, truncating size to whole pixels (48.9 becomes 48) and
        // ignoring the source aspect ratio.
        Bitmap scaledImage = Bitmap.createScaledBitmap(baseImage, (int) size, (int) size, true);
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), scaledImage);
        rounded.setCornerRadius(radius);
        return rounded;
    }

    public static RoundedBitmapDrawable getRoundedBitmapDrawable(Bitmap baseImage, float size, float cornerRadius) {

        // cornerRadius is taken in pixels, as getDimension returns it.
        //TODO Create resource with color primary, and set the list of [size][size] (48 default) with round corners
        // let the color be much lighter than primary
        Bitmap scaledImage = Bitmap.createScaledBitmap(baseImage, (int) size, (int) size, true);
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), scaledImage);
        rounded.setCornerRadius(cornerRadius);
        return rounded;
    }

    public static double getFreeDiskspaceMB(String dirPath, Context context) {

        // StatFs reports on the file system that holds dirPath.
        StatFs stat = new StatFs(dirPath);

        long freeSpace = 0;

        // 1Mb == 1024*1024 bytes == 1048576 bytes
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // getAvailableBytes exists only from API 18, so older devices multiply available
            // blocks by block size; both results are divided to whole megabytes, truncating.
            freeSpace = stat.getAvailableBytes() / (1024 * 1024);
        } else {
            // Both factors are widened to long before multiplying so the byte count cannot
            // overflow int.
            freeSpace = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize()) / (1024 * 1024);
        }

        // The whole-megabyte long is widened to double, so the returned value has no fractional
        // part.
        return freeSpace;
    }

    public static String getHumanDiskSize(double sizeMB){
        String result;
        // Below 1024 MB the value prints in MB, otherwise divided by 1024 as GB, each with one
        // decimal and a leading space; 1536 gives " 1.5 GB".
        if(sizeMB < 1024){
            result = String.format(Locale.US, " %.1f MB", sizeMB);
        }else{
            result = String.format(Locale.US, " %.1f GB", sizeMB/1024);
        }

        return result;
    }

    public static AppFlavor getCurrentApp(){
        // Looks up the flavor from the fixed key "roam" each time it is called.
        AppFlavor appFlavor = AppFlavor.fromValue("roam");
        return appFlavor;
    }
}
