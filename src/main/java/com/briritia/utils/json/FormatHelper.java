/*
 * Converts dates to and from ISO 8601 text in GMT and URL-encodes or decodes strings as UTF-8,
 * logging failures and returning null or the input instead of throwing.
 */
package com.briritia.utils.json;

import android.annotation.SuppressLint;

import com.briritia.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FormatHelper {

    public static class DateFormat {

        /**
         * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
         * threads; the GMT zone makes the 'z' field print "GMT".
         */
        @SuppressLint("SimpleDateFormat")
        private final static SimpleDateFormat dateFormatIso8601() {
            SimpleDateFormat ret = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
            ret.setTimeZone(TimeZone.getTimeZone("GMT"));
            return ret;
        }

        public static String GetISO8601(Date date){
            // The epoch instant formats as 1970-01-01T00:00:00GMT and becomes 1970-01-01T00:00:00Z
            // after the replace; null stays null.
            return date != null ? dateFormatIso8601().format(date).replace("GMT", "Z") : null;
        }

        public static Long GetISO8601Numbe(Date date){
            return date != null ? date.getTime() : null;
        }

        public static Date GetISO8601(String date){
            Date parsed = null;
            try {
                if (date != null) {
                    // Digit-only text is read as epoch milliseconds, e.g. "1500" is 1.5 seconds
                    // after the epoch; other text has Z turned into GMT+00:00 for the 'z' pattern,
                    // and a ParseException is logged and yields null.
                    if(date.matches("^[0-9]+$")){
                        long millis = Long.parseLong(date);
                        parsed = new Date(millis);
                    } else {
                        parsed = dateFormatIso8601().parse(date.replace("Z", "GMT+00:00"));
                    }
                }
            } catch (ParseException e) {
                Log.e("Format", e.toString());
            }
            return parsed;
        }
    }

    public static String URLEncodeString(String src){
        String ret = src;
        try {
            ret = URLEncoder.encode(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Format", e.toString());
        }
        // On UnsupportedEncodingException the input is returned unchanged.
        return ret;
    }

    public static String URLDecodeString(String src){
        String ret = src;
        try {
            ret = URLDecoder.decode(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Format", e.toString());
        }
        return ret;
    }
}
