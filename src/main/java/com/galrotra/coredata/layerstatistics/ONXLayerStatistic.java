/*
 * Holds a layer's average download size and response time, as read from storage or passed in. The
 * getters replace missing values with fixed defaults, so callers always get a number.
 */
package com.galrotra.coredata.layerstatistics;

import com.galrotra.coredata.objects.ONXObject;

public class ONXLayerStatistic extends ONXObject {

    //region Fields
    private Integer layerID;
    /**
     * Left null when no value is known; the getter then reports the 0.5 default.
     */
    private Double downloadSize;
    private Double responseTime;
    //endregion

    //region Setup
    public ONXLayerStatistic() {
    }

    public ONXLayerStatistic(Integer layerID, Double avgTileSize, Double avgResponseTime) {
        this.layerID = layerID;
        this.downloadSize = avgTileSize;
        this.responseTime = avgResponseTime;
    }
    //endregion

    //region Getters / Setters
    public Integer getLayerID() {
        return layerID;
    }

    public void setLayerID(Integer layerID) {
        this.layerID = layerID;
    }

    public Double getDownloadSize() {
        // Example: a statistic whose size was never set returns 0.5 here, but `toString` still
        // prints null.
        return (downloadSize == null) ? 0.5 : downloadSize;
    }

    public void setDownloadSize(Double downloadSize) {
        this.downloadSize = downloadSize;
    }

    public Double getResponseTime() {
        // Falls back to 0.2 when no response time is stored.
        return (responseTime == null) ? 0.2 : responseTime;
    }

    public void setResponseTime(Double responseTime) {
        this.responseTime = responseTime;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so unset values show as null rather than the getter defaults.
        return "ONXLayerStatistic{" +
                "layerID=" + layerID +
                ", downloadSize=" + downloadSize +
                ", responseTime=" + responseTime +
                '}';
    }
    //endregion
}
