package com.briritia.utils.arrays;

/**
 * Null-safe array checks.
 */
public class ArrayUtils {

    /**
     * False for a null or zero-length array.
     */
    public static <T> boolean isNotEmpty(T[] array) {
        return array != null && array.length > 0;
    }
}
