package com.galrotra.xgps.layersbasemaps;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The head view given to the layer list's pull-to-refresh layout.
 */
public class MyCustomHeadView extends FrameLayout {

    public MyCustomHeadView(Context context) {
        super(context);
    }
}
