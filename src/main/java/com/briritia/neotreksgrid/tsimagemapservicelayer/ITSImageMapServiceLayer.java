/*
 * Common contract for the online and offline image service layers.
 */
package com.briritia.neotreksgrid.tsimagemapservicelayer;

public interface ITSImageMapServiceLayer {

    boolean isSublayerVisible(String sublayer);

}
