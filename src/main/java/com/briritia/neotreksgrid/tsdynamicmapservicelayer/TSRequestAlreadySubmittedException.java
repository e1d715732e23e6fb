/*
 * Checked exception whose message names the source class, tile key, base-tile flag and sublayer id
 * or ids.
 */
package com.briritia.neotreksgrid.tsdynamicmapservicelayer;

import java.util.Arrays;

public class TSRequestAlreadySubmittedException extends Exception {

    public TSRequestAlreadySubmittedException(String sourceClass, String tileKey, boolean isBaseTileRequest, int subLayer) {
        super(String.format("Request is already submitted! Source class: %s,  Tile key: '%s', isBaseTile: %s, sublayerId: %s", sourceClass, tileKey, isBaseTileRequest, subLayer));
    }

    /**
     * Arrays.toString renders the ids, so {2, 5} appears as "[2, 5]".
     */
    public TSRequestAlreadySubmittedException(String sourceClass, String tileKey, boolean isBaseTileRequest, int[] subLayers) {
        super(String.format("Request is already submitted! Source class: %s,  Tile key: '%s', isBaseTile: %s, sublayerId: %s", sourceClass, tileKey, isBaseTileRequest, Arrays.toString(subLayers)));
    }
}
