/*
 * Names the place the layer settings detail view was opened from, with an integer id for each
 * source for storing it and a title for each source.
 */
package com.galrotra.xgps.layersbasemaps;

/**
 * Enum for the source of the layer settings detail view
 */

public enum  LayerSettingsSource {
    MyLayers(0),
    AddLayers(1),
    Push(2);

    private final int id;

    LayerSettingsSource(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Maps an id back to its source, and any unknown value falls back to MyLayers, so 5 yields
     * MyLayers.
     */
    public static LayerSettingsSource fromValue(int value) {
        LayerSettingsSource source = null;
        switch (value) {
            case 0:         source = MyLayers; break;
            case 1:         source = AddLayers; break;
            case 2:         source = Push; break;
            default:        source = MyLayers; break;
        }
        return source;
    }

    /**
     * All three current sources get the same title.
     */
    public static String sourceTitle(LayerSettingsSource source){
        String title = null;
        switch(source){
            case AddLayers: title = "Layer Settings"; break;
            case MyLayers: title = "Layer Settings"; break;
            case Push: title = "Layer Settings"; break;
        }
        return title;
    }
}
