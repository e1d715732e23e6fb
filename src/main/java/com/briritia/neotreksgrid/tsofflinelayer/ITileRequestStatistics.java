/*
 * Reports per-request tile data size, processing duration and the count of layer tiles to slice.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

public interface ITileRequestStatistics {
    Double getTileDataSize();
    Double getTileProcessingDuration();

    int getNumberOfLayerTilesToBeSliced();

}
