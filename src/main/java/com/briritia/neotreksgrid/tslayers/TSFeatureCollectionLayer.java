/*
 * Holds a single public alpha value, which defaults to zero.
 */
package com.briritia.neotreksgrid.tslayers;

class TSFeatureCollectionLayer {

    public double alpha;

    public TSFeatureCollectionLayer() {
    }
}
