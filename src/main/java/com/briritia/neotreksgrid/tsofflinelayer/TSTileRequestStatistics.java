/*
 * Stores one sample of tile processing time and size for a layer at a zoom level.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

public class TSTileRequestStatistics implements ITileRequestStatistics{

    private int layerId;

    private int zoomLevel;

    private Double tileProcessingDuration;

    //kB
    private Double tileDataSize;

    private int numbOfTileToBeSliced = 1;

    /**
     * The slice count defaults to 1.
     */
    public TSTileRequestStatistics(int layerId, int zoomLevel, Double tileProcessingDuration, Double tileDataSize){
       this(layerId,zoomLevel,tileProcessingDuration,tileDataSize, 1);
    }
    public TSTileRequestStatistics(int layerId, int zoomLevel, Double tileProcessingDuration, Double tileDataSize, int numbOfTileToBeSliced) {
        this.layerId = layerId;
        this.zoomLevel = zoomLevel;
        this.tileProcessingDuration = tileProcessingDuration;
        this.tileDataSize = tileDataSize;
        this.numbOfTileToBeSliced = numbOfTileToBeSliced;
    }

    @Override
    public Double getTileProcessingDuration() {
        return tileProcessingDuration;
    }

    public void setTileProcessingDuration(Double tileProcessingDuration) {
        this.tileProcessingDuration = tileProcessingDuration;
    }

    @Override
    public Double getTileDataSize() {
        return tileDataSize;
    }

    public void setTileDataSize(Double tileDataSize) {
        this.tileDataSize = tileDataSize;
    }

    @Override
    public int getNumberOfLayerTilesToBeSliced() {
        return numbOfTileToBeSliced;
    }
}
