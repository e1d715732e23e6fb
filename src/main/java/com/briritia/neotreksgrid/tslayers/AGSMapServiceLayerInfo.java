/*
 * Plain record of one layer's id, name, parent id and child layer ids, all public and left at
 * default values by the constructor.
 */
package com.briritia.neotreksgrid.tslayers;

import java.util.List;

class AGSMapServiceLayerInfo {

    public int layerId;
    public String name;
    public int parentLayerID;
    public List<Integer> subLayerIDs;

    AGSMapServiceLayerInfo() {
    }

}
