/*
 * Gson-mapped holder for user content geometry: markup graphics under "Data", attachment strings,
 * and an optional feature collection whose layers each pair an ArcGIS FeatureSet with raw
 * layer-definition JSON. The constructor starts both lists empty, so absent keys leave empty lists
 * while featureCollection stays null.
 */
package com.briritia.neotreksgrid.tsservice.cms;

import com.esri.core.map.FeatureSet;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TSContentGeometry {

    @SerializedName("Data")
	List<TSGraphic> elements;

    @SerializedName("Attachments")
    List<String> attachments;

    @SerializedName("featureCollection")
    FeatureCollection featureCollection;

    public TSContentGeometry() {
		elements = new ArrayList<>();
		attachments = new ArrayList<>();
    }

    class FeatureCollection {
        List<ImportLayer> layers = new ArrayList<>();
    }

    class ImportLayer {
        @SerializedName("featureSet")
        FeatureSet featureSet;
        @SerializedName("layerDefinition")
        JsonObject layerDefinition;
    }
}
