/*
 * Notifies a listener when the grid's tile selection changes.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

public interface ITSTileSelectionDelegate {
    void tilesSelectionChanged(TSGrid.TSTileSelectionInfo tilesSelectionInfo);
}
