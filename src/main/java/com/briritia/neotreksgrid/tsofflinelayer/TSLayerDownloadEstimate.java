/*
 * Holds one result from a download estimate: a size in kilobytes and a time, or a marker that the
 * estimate is still running or was cancelled. Only a RESULT instance carries real numbers. Marker
 * instances keep size and time at zero.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

public class TSLayerDownloadEstimate {

    public enum EstimateType {
        IN_PROGRESS,
        RESULT,
        CANCELED
    }

    private double downloadSize;
    private int downloadTime;
    private EstimateType estimateType;

    /**
     * Builds a marker instance, so size and time stay 0.
     */
    private TSLayerDownloadEstimate(EstimateType estimateType) {
        this.estimateType = estimateType;
    }

    public TSLayerDownloadEstimate(double downloadSize, int downloadTime) {
        this.downloadSize = downloadSize;
        this.downloadTime = downloadTime;
        this.estimateType = EstimateType.RESULT;
    }

    public static TSLayerDownloadEstimate getInstanceInProgress() {
        return new TSLayerDownloadEstimate(EstimateType.IN_PROGRESS);
    }

    public static TSLayerDownloadEstimate getInstanceCancelled() {
        return new TSLayerDownloadEstimate(EstimateType.CANCELED);
    }

    /**
     * A RESULT with zero size and zero time, as distinct from the IN_PROGRESS and CANCELED
     * markers.
     */
    public static TSLayerDownloadEstimate getInstanceZero() {
        return new TSLayerDownloadEstimate(0, 0);
    }

    public double getDownloadSizeKB() {
        return downloadSize;
    }

    public double getDownloadSizeMB() {
        // Divides by 1000, so 2500 KB gives 2.5.
        return downloadSize / 1000;
    }

    public int getDownloadTime() {
        return downloadTime;
    }

    public boolean isTypeInProgress() {
        return EstimateType.IN_PROGRESS.equals(estimateType);
    }

    public boolean isTypeResult() {
        return EstimateType.RESULT.equals(estimateType);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TSLayerDownloadEstimate{");
        sb.append("downloadSize=").append(downloadSize);
        sb.append(", downloadTime=").append(downloadTime);
        sb.append('}');
        return sb.toString();
    }
}
