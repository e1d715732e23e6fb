/*
 * Callback for the grid tile that a tap on the map selects.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

public interface TSGridTouchDelegate {
    void didSelectTile(TSGrid.TSGridTile tile);
}
