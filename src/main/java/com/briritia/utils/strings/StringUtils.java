package com.briritia.utils.strings;

import java.util.Collection;
import java.util.Iterator;

/**
 * Utility class similar to Apache StringUtils.
 */
public class StringUtils {

    /**
     * A whitespace-only string also counts as empty, because the value is trimmed first.
     */
    public static boolean isEmpty(String str) {
        return (str == null) || (str.trim().isEmpty());
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Joins the collection of elements to a {@code String} separated by {@code separator}.
     */
    public static String join(Collection<?> collection, String separator) {

        // A null collection gives an empty string. Null elements become empty strings but still
        // get separators around them.
        if (collection == null) {
            return "";
        }
        String mySeparator = (separator == null) ? "" : separator;

        StringBuilder sb = new StringBuilder();
        Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (element == null) {
                element = "";
            }
            sb.append(element);
            // append separator only between elements
            if (iterator.hasNext()) {
                sb.append(mySeparator);
            }
        }
        return sb.toString();
    }

    /**
     * Joins elements to a {@code String} separated by {@code separator}.
     */
    public static String joinWith(String separator, Object... elements) {
        String mySeparator = (separator == null) ? "" : separator;

        StringBuilder sb = new StringBuilder();
        // A separator follows every element, and the trailing one is cut off below. With no
        // elements the builder stays empty and nothing is deleted.
        for (Object element : elements) {
            sb.append((element == null) ? "" : element);
            sb.append(mySeparator);
        }
        if (sb.length() > 0) {
            sb.delete(sb.length() - mySeparator.length(), sb.length());
        }
        return sb.toString();
    }
}
