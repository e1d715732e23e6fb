/*
 * Callback that receives each download estimate an estimator task produces.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

public interface TSDownloadEstimatorListener {
    public void onDownloadEstimateChange(TSLayerDownloadEstimate download) ;
}
