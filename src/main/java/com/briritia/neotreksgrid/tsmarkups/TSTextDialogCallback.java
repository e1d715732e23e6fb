/*
 * Carries the name and text confirmed in the text dialog, which the label sketch applies when
 * redrawing. Both values are set once in the constructor.
 */
package com.briritia.neotreksgrid.tsmarkups;

public class TSTextDialogCallback {
    private String symbolName;
    private String text;

    public TSTextDialogCallback(String symbolName, String text) {
        this.symbolName = symbolName;
        this.text = text;
    }

    public String getSymbolText() {
        return text;
    }

    public String getSymbolName() {
        return symbolName;
    }
}
