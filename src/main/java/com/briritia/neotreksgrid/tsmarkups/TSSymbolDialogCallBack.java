/*
 * Carries the result of the icon dialog: the chosen name, picture and icon id, which
 * TSSketchSymbol.UpdateSymbol applies to its graphic. The values are set once in the constructor
 * and only read afterwards.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.core.symbol.PictureMarkerSymbol;

public class TSSymbolDialogCallBack {
    private String symbolName;
    private PictureMarkerSymbol symbol;
    private Integer iconID;

    public TSSymbolDialogCallBack(String symbolName, PictureMarkerSymbol symbol, Integer iconID) {
        this.symbolName = symbolName;
        this.symbol = symbol;
        this.iconID = iconID;
    }

    public PictureMarkerSymbol getSymbol() {
        return symbol;
    }

    public String getSymbolName() {
        return symbolName;
    }


    public Integer getIconID() {
        return iconID;
    }
}
