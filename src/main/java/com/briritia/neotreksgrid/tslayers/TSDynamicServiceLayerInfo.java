package com.briritia.neotreksgrid.tslayers;

class TSDynamicServiceLayerInfo {

    public TSDynamicServiceLayerInfo() {
    }

    /**
     * Null until assigned; the constructor sets nothing.
     */
    public AGSMapServiceLayerInfo layerInfo;

    // the absolute order in the hierachy (depth first)
    public int displayOrder;

    // the level in the tree
    public int treeLevel;
}
