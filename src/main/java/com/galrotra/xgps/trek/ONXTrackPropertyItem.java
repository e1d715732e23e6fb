/*
 * Holds one picker option: a display name, the int value applied to a track, and a drawable
 * resource id for its preview. The fields are set only by the constructor and have no setters.
 */
package com.galrotra.xgps.trek;

public class ONXTrackPropertyItem {

    private String name;
    private int value;

    private int resourceId;

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public int getResourceId(){
        return resourceId;
    }

    public ONXTrackPropertyItem(String name, int value, int resourceId){
        this.name = name;
        this.value = value;
        this.resourceId = resourceId;
    }

}
