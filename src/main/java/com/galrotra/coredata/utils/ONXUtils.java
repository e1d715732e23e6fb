package com.galrotra.coredata.utils;

import android.content.Context;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.TSUtils;

import java.text.DecimalFormat;
import java.util.Date;

import briritia.com.coredatasecuritylibrary.SecurityUtils;

public class ONXUtils {

    /**
     * Obfuscates and encrypts a given value
     *
     * @param value   (required)
     * @param date    (required)
     * @param num     (required) some numeric value
     * @param context (required)
     * @return String
     */
    public static String interStoreHelperSave(String value, Date date, int num, Context context) {

        // A null value short-circuits before the context or date is touched.
        if (value == null) {
            return null;
        }

        StringBuilder keyBuilder = new StringBuilder();

        char[] key = TSUtils.getDeviceUDID(context).toCharArray();

        for (int i = key.length - 1; i >= 0; i--) {
            keyBuilder.append(key[i]);
        }

        keyBuilder.append(UserDefaults.getInstance(context).getString("ONXStoreHelperKey"));
        float time = date.getTime();
        String theString = String.format("%.0f%d", time, num);

        keyBuilder.append(theString);
        return SecurityUtils.aesEncrypt(value, keyBuilder.toString());
    }

    /**
     * decrypts and reveals an encoded value
     *
     * @param value   (required)
     * @param date    (required)
     * @param num     (required) some numeric value
     * @param context (required)
     * @return String
     */
    public static String interStoreHelperLoad(String value, Date date, int num, Context context) {

        if (value == null) {
            return null;
        }

        StringBuilder keyBuilder = new StringBuilder();

        char[] key = TSUtils.getDeviceUDID(context).toCharArray();

        for (int i = key.length - 1; i >= 0; i--) {
            keyBuilder.append(key[i]);
        }

        keyBuilder.append(UserDefaults.getInstance(context).getString("ONXStoreHelperKey"));
        float time = date.getTime();
        String theString = String.format("%.0f%d", time, num);
        keyBuilder.append(theString);
        return SecurityUtils.aesDecrypt(value, keyBuilder.toString());
    }

    /**
     * convert coordinates to an ESRI mercator
     *
     * @param latitude  double
     * @param longitude double
     * @return Point with respect to the mercator projection
     */
    public static Point convertToMercator(double latitude, double longitude) {
        new GeometryEngine();
        return (Point) GeometryEngine.project(longitude, latitude,
                SpatialReference.create(3857));
    }

    /**
     * formats time according to a given length
     *
     * @param timeLength (required) in milliseconds
     * @return String
     */
    public static String formatTime(long timeLength) {
        int minutes = 0;
        int hours = 0;
        int seconds = 0;
        if (timeLength > 0) {
            int t = (int) (timeLength / 1000);
            hours = (int) Math.floor(t / 3600);
            t -= hours * 3600;
            minutes = (int) Math.floor(t / 60);
            t -= minutes * 60;

            seconds = t;
        }

        // A minimum of two integer digits pads single values with a leading zero.
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMinimumIntegerDigits(2);
        return decimalFormat.format(hours) + ":" +
                decimalFormat.format(minutes) + ":" +
                decimalFormat.format(seconds);

    }

    /**
     * Gets distance between given points
     *
     * @param firstPoint
     * @param secondPoint
     * @param unitTypeId
     * @return double
     */
    public static double getDistanceBetweenPoints(Point firstPoint, Point secondPoint, int unitTypeId) {
        int unitType;
        if (unitTypeId == TSUnits.TSUnitsImperial.getId()) {
            unitType = LinearUnit.Code.MILE_US;
        }
        else { //metric
            unitType = LinearUnit.Code.KILOMETER;
        }
        LinearUnit unit = new LinearUnit(unitType);

        SpatialReference sp = SpatialReference.create(3857);
        return GeometryEngine.geodesicDistance(firstPoint, secondPoint, sp, unit);
    }
}
