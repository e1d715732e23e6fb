/*
 * Receives the result of a tag update: the layer defaults that changed and whether a layer was
 * added.
 */
package com.galrotra.xgps.layersbasemaps;

import java.util.List;

public interface ITagUpdateListener {

    void onTagUpdateComplete(List<ONXLayerInfo> defaultsChanged, boolean layerAdded);

}
