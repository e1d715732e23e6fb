/*
 * Turns a display price string into a number.
 */
package com.galrotra.xgps.utils;

import com.briritia.utils.strings.StringUtils;

public class PriceUtils {
    public static Double parsePrice(String priceString) {
        Double price;
        if (StringUtils.isEmpty(priceString)) {
            price = 0D;
        } else {
            // Keeps only digits, dots and minus signs: "$1299.99" becomes "1299.99", parsed as
            // 1299.99. An empty input gives 0 instead.
            String formattedPriceString = priceString.replaceAll("[^\\d.-]", "");
            price = Double.parseDouble(formattedPriceString);
        }
        return price;
    }
}
