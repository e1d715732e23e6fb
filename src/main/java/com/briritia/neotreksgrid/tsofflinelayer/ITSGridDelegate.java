/*
 * Supplies the grid with the list of map layers it works on.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import com.briritia.neotreksgrid.tslayers.TSLayerView;

import java.util.List;

public interface ITSGridDelegate {
    List<TSLayerView> getLayers();
}
