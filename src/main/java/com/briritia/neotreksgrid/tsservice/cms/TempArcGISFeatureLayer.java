/*
 * Feature layer whose constructor passes every argument unchanged to ArcGISFeatureLayer and which
 * declares initLayer public, forwarding it to the base class.
 */
package com.briritia.neotreksgrid.tsservice.cms;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.map.FeatureSet;

class TempArcGISFeatureLayer extends ArcGISFeatureLayer {

    public TempArcGISFeatureLayer(String layerDef, String definionOverride, FeatureSet features, Options options, boolean initLayer) {
        super(layerDef, definionOverride, features, options, initLayer);
    }

    @Override
    public void initLayer() {
        super.initLayer();
    }
}
