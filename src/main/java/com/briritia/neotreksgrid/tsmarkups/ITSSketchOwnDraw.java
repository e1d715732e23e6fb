/*
 * Supplies one shared line style constant, dash-dot-dot, to implementers.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.core.symbol.SimpleLineSymbol;

public interface ITSSketchOwnDraw {
    SimpleLineSymbol.STYLE LINE_STYLE = SimpleLineSymbol.STYLE.DASHDOTDOT;
}
