/*
 * Converts strings and dates to and from wire formats: UTF-8 URL encoding and ISO 8601 timestamps
 * in GMT. DateFormat builds a new formatter with the same pattern and time zone for each call, so
 * the output of GetISO8601(Date) can be parsed back by GetISO8601(String). A digits-only string is
 * read as epoch milliseconds instead. Failures are logged and answered with the input string or
 * null.
 */
package com.briritia.neotreksgrid.utilities;

import android.annotation.SuppressLint;

import com.briritia.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class TSFormatHelper.
 */
public class TSFormatHelper {

    /**
     * If UTF-8 is reported unsupported, the caller gets the original text back rather than an
     * exception.
     */
    public static String URLEncodeString(String string) {

        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Format", e.toString());
        }

        return string;
    }

    public static String URLDecodeString(String string) {
        try {
            return URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Format", e.toString());
        }

        return string;
    }

    /**
     * Class DateFormat.
     */
    public static class DateFormat {

        /**
         * Date format iso8601.
         *
         * @return the simple date format
         */
        @SuppressLint("SimpleDateFormat")
        private static final SimpleDateFormat dateFormatIso8601() {
            // The trailing z writes the zone name, which is the literal "GMT" with the zone set
            // below. A new instance per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe.
            SimpleDateFormat ret = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssz");
            ret.setTimeZone(TimeZone.getTimeZone("GMT"));
            return ret;
        }

        /**
         * Gets the iso8601.
         *
         * @param date the date
         * @return the iso8601
         */
        public static String GetISO8601(Date date) {
            String ret = null;
            if (date != null) {
                SimpleDateFormat dateFormat = dateFormatIso8601();

                ret = dateFormat.format(date);

                // Turns the zone suffix into the ISO form, so "…T10:15:30GMT" becomes
                // "…T10:15:30Z".
                ret = ret.replace("GMT", "Z");
            }

            return ret;
        }

        /**
         * Gets the iso8601 numbe.
         *
         * @param date the date
         * @return the iso8601 numbe
         */
        public static Long GetISO8601Numbe(Date date) {
            Long ret = null;
            if (date != null) {
                // Epoch milliseconds, boxed so that a null date can yield null.
                ret = date.getTime();

            }

            return ret;
        }

        /**
         * Gets the iso8601.
         *
         * @param dateStr the date str
         * @return the iso8601
         */
        public static Date GetISO8601(String dateStr) {
            Date ret = null;
            if (dateStr != null) {
                try {
                    // All-digit strings are epoch milliseconds, as produced by GetISO8601Numbe.
                    // Digits that overflow a long throw NumberFormatException, which the catch
                    // below does not handle.
                    if (dateStr.matches("^[0-9]+$")) {
                        long milliseconds = Long.parseLong(dateStr);
                        ret = new Date(milliseconds);

                    } else {
                        // Reverses the formatting step: "…T10:15:30Z" becomes
                        // "…T10:15:30GMT+00:00", which the z pattern accepts.
                        dateStr = dateStr.replace("Z", "GMT+00:00");

                        ret = dateFormatIso8601().parse(dateStr);

                    }
                } catch (ParseException e) {
                    // Text that cannot be parsed is logged, and the method returns null.
                    Log.e("Format", e.toString());
                }
            }

            return ret;
        }
    }
}
