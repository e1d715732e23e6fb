/*
 * Lists the kinds of markup element, each with a numeric ID. TSMarkupElement stores getId() in the
 * Type column, and fromValue maps a stored number back to a constant.
 */
package com.briritia.neotreksgrid.tsmarkups;

/**
 * The type of markup element
 */
public enum TSMarkupElementType {
    TSMarkupUnknown(0),
    TSMarkupPoint(1),
    TSMarkupPolyline(2),
    TSMarkupPolygon(3),
    TSMarkupText(4),
    TSMarkupPhoto(5),
    TSMarkupSymbol(6),
    TSMarkupImage(7),
    /**
     * IDs 8 and 9 are unassigned, and TSMarkupDraw uses 10.
     */
    TSMarkupDraw(10)
    ;

    public int getId() {
        return id;
    }

    int id;

    TSMarkupElementType(int id)
    {
        this.id = id;
    }

    /**
     * Any number without a case, such as 8 or -1, yields TSMarkupUnknown.
     */
    public static TSMarkupElementType fromValue(int value) {

        TSMarkupElementType status = TSMarkupUnknown;

        switch (value) {
            case 0: status = TSMarkupUnknown;
                break;
            case 1: status = TSMarkupPoint;
                break;
            case 2: status = TSMarkupPolyline;
                break;
            case 3: status = TSMarkupPolygon;
                break;
            case 4: status = TSMarkupText;
                break;
            case 5: status = TSMarkupPhoto;
                break;
            case 6: status = TSMarkupSymbol;
                break;
            case 7: status = TSMarkupImage;
                break;
            case 10: status = TSMarkupDraw;
                break;

        }

        return status;
    }

}
