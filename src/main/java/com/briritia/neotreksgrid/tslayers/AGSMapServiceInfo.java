/*
 * Holds a list of per-layer info entries for a map service; the list stays null until someone
 * assigns it.
 */
package com.briritia.neotreksgrid.tslayers;

import java.util.List;

class AGSMapServiceInfo {

    List<AGSMapServiceLayerInfo> layerInfos;

    AGSMapServiceInfo() {
    }
}
