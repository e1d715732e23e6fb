package com.briritia.neotreksgrid.tslayers;

import android.graphics.Bitmap;

/**
 * Legend item object
 *
 */
public class LegendItem {

    /** Title of Item */
    private String name;

    /** Icon of item. Because label of Layer is displayed on Map as Name (not Label), so icon can be null. */
    private Bitmap icon;

    /** Range of scales for this legend item.
     *
     * This scale says when is this item displayed on map. */
    private LayerScale validScale;

    /**
     * Creates Legend item object for the layer..
     *
     * Generally is used for the Layer, that has display scale definitions. Because this scale is
     * know only by the Layer. Does not use for particular Legend Items.
     *
     * @param name
     * @param icon
     * @param validScale
     */
    public LegendItem(String name, Bitmap icon, LayerScale validScale) {
        // isVisibleAtScale dereferences validScale without a check, so null is rejected here.
        if (validScale == null) {
            throw new IllegalArgumentException("Argument 'validScale' cannot be null.");
        }

        this.name = name;
        // icon may be null; only validScale is checked.
        this.icon = icon;
        this.validScale = validScale;
    }

    /**
     * Returns Title of Legend item.
     *
     * @return
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns icon of Legend item.
     *
     * @return
     */
    public Bitmap getIcon() {
        return this.icon;
    }

    public LayerScale getValidScale() {
        return validScale;
    }

    /**
     * Delegates to the stored range. Both bounds zero means visible at every scale.
     */
    public Boolean isVisibleAtScale(double scale) {
        return validScale.isVisibleScale(scale);
    }

}
