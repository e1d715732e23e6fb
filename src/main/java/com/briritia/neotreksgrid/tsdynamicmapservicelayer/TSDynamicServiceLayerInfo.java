/*
 * Pairs a TSLayerInfo with a display order and tree level, set in the constructor and exposed
 * through getters with no setters.
 */
package com.briritia.neotreksgrid.tsdynamicmapservicelayer;

import com.briritia.neotreksgrid.tslayers.TSLayerInfo;

public class TSDynamicServiceLayerInfo {

    TSLayerInfo layerInfo;
    int displayOrder;
    int treeLevel;

    public TSDynamicServiceLayerInfo(TSLayerInfo layerInfo, int displayOrder, int treeLevel){
        this.layerInfo  = layerInfo;
        this.displayOrder =  displayOrder;
        this.treeLevel = treeLevel;
    }

    public TSLayerInfo getLayerInfo() { return layerInfo;}

    public int getDisplayOrder() { return this.displayOrder; }

    public int getTreeLevel(){ return this.treeLevel; }


}
