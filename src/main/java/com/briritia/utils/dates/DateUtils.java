/*
 * Null-tolerant helpers that compare java.util.Date values and shift them by a millisecond offset,
 * returning a new Date rather than changing the one passed in.
 */
package com.briritia.utils.dates;

import java.util.Date;

/**
 * this is very raw, extend as needed
 */
public class DateUtils {


    /**
     * True when both dates are null, or both are set and hold the same millisecond instant; one
     * null and one set gives false.
     */
    public static boolean areEqualDates(Date dateA, Date dateB) {
        if (dateA != null && dateB != null) {
            return dateA.equals(dateB);
        } else {
            return dateA == null && dateB == null;
        }
    }

    public static Date addMilliseconds(Date date, long milliseconds) {
        return addToDate(date, milliseconds);
    }

    public static Date addSeconds(Date date, int seconds) {
        // The 1000L literal makes the product a long, so large second counts do not overflow int
        // arithmetic.
        return addToDate(date, seconds * 1000L);
    }

    public static Date addMinutes(Date date, int minutes) {
        return addToDate(date, minutes * 60L * 1000);
    }

    /**
     * Returns false, not an exception, when either argument is null.
     */
    public static boolean isBefore(Date date, Date milestone) {
        boolean ret = false;
        if (date != null && milestone != null) {
            ret = date.before(milestone);
        }
        return ret;
    }


    public static boolean isAfter(Date date, Date milestone) {
        boolean ret = false;
        if (date != null && milestone != null) {
            ret = date.after(milestone);
        }
        return ret;
    }

    private static Date addToDate(Date date, long ms) {
        if (date == null) {
            return null;
        } else {
            return new Date(date.getTime() + ms);
        }
    }
}
