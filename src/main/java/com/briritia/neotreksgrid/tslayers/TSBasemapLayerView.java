/*
 * Pairs a basemap layer's numeric id with its name in public fields.
 */
package com.briritia.neotreksgrid.tslayers;

public class TSBasemapLayerView {

    public String name;
    public int id;

    public TSBasemapLayerView (int id, String name) {
        this.name = name;
        this.id = id;
    }
}
