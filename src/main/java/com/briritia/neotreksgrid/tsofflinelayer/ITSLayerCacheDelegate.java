/*
 * Receives the outcome of each tile request, with the path of its temporary data file.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

public interface ITSLayerCacheDelegate {
    void tileCacheFailed(TileCacheRequest tileRequest, String dataTempPath);
    void tileCached(TileCacheRequest tileRequest, String dataTempPath, TSLayerCache cache);
}
