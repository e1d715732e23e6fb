/*
 * Converts the difference end minus start into seconds or milliseconds as a double, e.g. start 0
 * and end 1_500_000_000 ns give 1.5 seconds; a start after end gives a negative result.
 */
package com.briritia.utils.datetime;

public class DurationUtils {

    public static double nanoToSeconds(long start, long end) {
        return getDiff(start, end) / 1_000_000_000.0;
    }

    public static double nanoToMilliseconds(long start, long end) {
        return getDiff(start, end) / 1_000_000.0;
    }

    public static double milliToSeconds(long start, long end) {
        return getDiff(start, end) / 1_000.0;
    }

    private static long getDiff(long start, long end) {
        return end - start;
    }

}
