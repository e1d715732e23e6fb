package com.briritia.neotreksgrid.tslayers;

import com.esri.android.map.ags.ArcGISLayerInfo;

/**
 * Just wrapper type for scale.
 *
 */
public class LayerScale {

    private double minScale;
    private double maxScale;

    /**
     * Create for zoomed type => layer is visible on all scales.
     */
    public LayerScale() {
        this(0, 0);
    }

    public LayerScale(double minScale, double maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    public double getMinScale() {
        return minScale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    /**
     * Check if layer is visible on currently scale.
     *
     * Zero value of minScale od maxScale is computed as VISIBLE for ALL scales.
     *
     * @param currentScale
     * @return
     */
    public Boolean isVisibleScale(double currentScale) {
        // Scales are denominators, so minScale is the larger bound. For example, min 50000 and max
        // 1000 show 1:20000 but hide 1:100000. A bound that is zero is not checked, so it
        // leaves that side unlimited.
        return ((minScale == 0.0 || currentScale <= minScale)
                        && (maxScale == 0.0 || currentScale >= maxScale));
    }

    public LayerScale getChildLayerScale(ArcGISLayerInfo layer) {
        double minScale = layer.getMinScale();
        double maxScale = layer.getMaxScale();
        // A child with any nonzero bound uses its own range; otherwise it inherits this parent
        // range.
        if ((minScale != 0.0) || (maxScale != 0.0)) {
            return new LayerScale(minScale, maxScale);
        } else {
            return new LayerScale(this.minScale, this.maxScale);
        }
    }

}
