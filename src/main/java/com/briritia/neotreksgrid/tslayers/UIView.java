/*
 * Holds a hidden flag, an alpha value and a tiled service layer reference in public fields.
 */
package com.briritia.neotreksgrid.tslayers;

import com.esri.android.map.TiledServiceLayer;

public class UIView<T> {

    public boolean hidden;
    public double alpha;
    public TiledServiceLayer agsLayer;

    public void clear() {

    }
}
