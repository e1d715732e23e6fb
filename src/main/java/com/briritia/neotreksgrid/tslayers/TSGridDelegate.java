/*
 * Contract for a source that returns a list of layer views.
 */
package com.briritia.neotreksgrid.tslayers;

import java.util.List;

public interface TSGridDelegate {

    List<TSLayerView> getLayer();
}
