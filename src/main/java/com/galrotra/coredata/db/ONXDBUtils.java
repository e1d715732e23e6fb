/*
 * Static helpers for turning string collections into delimited strings and back, and for storing
 * booleans as the integers 0 and 1.
 */
package com.galrotra.coredata.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ONXDBUtils {

    public static String joinOn(Collection<String> elementList, String onElement) {

        if (elementList == null) {
            return null;
        }

        // Puts the separator between elements only, e.g. [a, b, c] joined on "," gives "a,b,c"; an
        // empty collection gives an empty string, and a null collection gives null.
        StringBuilder joiner = new StringBuilder();
        boolean firstElement = true;
        for (String element : elementList) {
            if (!firstElement) {
                joiner.append(onElement);
            }
            else {
                firstElement = false;
            }
            joiner.append(element);
        }
        return joiner.toString();
    }

    public static List<String> splitString(String source, String splitOn) {

        if (source == null) {
            return null;
        }

        // splitOn is a regular expression, as String.split takes it, and empty pieces are dropped,
        // e.g. ",a,,b" split on "," gives [a, b].
        String[] atomicStrings = source.split(splitOn);
        List<String> validStrings = new ArrayList<>();
        for (String anAtomicString: atomicStrings) {
            if (!anAtomicString.isEmpty()) {
                validStrings.add(anAtomicString);
            }
        }
        return validStrings;
    }

    public static boolean intToBoolean(int value) {
        // Any nonzero value, including negatives such as -1, reads as true.
        if (value != 0) {
            return true;
        }
        return false;
    }

    public static int booleanToInt(boolean value) {
        if (value) {
            return 1;
        }
        return 0;
    }

    public static String booleanToIntString(boolean value) {
        // Yields "1" for true and "0" for false.
        return Integer.toString(booleanToInt(value));
    }
}
