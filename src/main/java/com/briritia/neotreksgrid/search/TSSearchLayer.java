/*
 * Graphics layer named "Search" that uses its name as its URL, starts uninitialized and hidden,
 * and registers the given status listener. Its initLayer simply defers to the base implementation.
 */
package com.briritia.neotreksgrid.search;

import android.content.Context;

import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;

public class TSSearchLayer extends ITSSearchLayer {

    @Override
    public String getName() {
        return "Search";
    }

    public TSSearchLayer(Context context,
                         MapView mapView,
                         OnStatusChangedListener statusChangedListener,
                         IMessageBoxGenerator messageGenerator) {
        super(false);
        super.setUrl(getName());
        setOnStatusChangedListener(statusChangedListener);
        setVisible(false);
    }

    @Override
    protected void initLayer() {
        super.initLayer();
    }

    @Override
    public void lazyInit() {
        // Calls after the layer reports itself initialized do nothing, so initLayer is not rerun.
        if (!this.isInitialized()) {
            initLayer();
        }
    }
}
