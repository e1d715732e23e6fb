/*
 * Keeps the state of a sketch in progress as serializable fields: mode, element type,
 * configuration, units and ids. The sketch element, the markup and the map graphic are held as
 * JSON strings, not live objects. Each setter writes its string with Gson, or with
 * TSMarkJsonParser's Gson for the graphic, and stores null for a null argument. Each getter parses
 * a new object from the string, or returns null when no string is stored.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.google.gson.Gson;
import com.briritia.neotreksgrid.TSUnits;

import java.io.Serializable;

public class GraphicsLayerSketchState implements Serializable {
    public boolean inSketchMode;
    public TSMarkupElementType type = TSMarkupElementType.TSMarkupPolyline;
    public String elementJson;
    /**
     * Concrete class of the stored element, set together with elementJson so that getElement can
     * rebuild the same implementation type.
     */
    private Class elementClass;
    public SketchConfiguration sketchConfiguration;
    public SketchMode mode = SketchMode.LINE;

    public int editedElementId;
    public String markupJson;
    public Integer markupId = -1;
    public TSUnits units;
    public String graphicJson;

    public void setElement(ITSSketchGraphic element) {
        if(element == null) {
            elementJson = null;
            elementClass = null;
        } else {
            elementJson = new Gson().toJson(element);
            elementClass = element.getClass();
        }


    }

    public ITSSketchGraphic getElement() {
        ITSSketchGraphic graphic = null;

        // The type check means a null type makes this return null even while element JSON is
        // stored.
        if(elementJson != null && type != null) {
            Gson g = new Gson();

            // Each call parses a new object from the JSON, so changes to the returned element are
            // kept only if setElement is called again.
            graphic = (ITSSketchGraphic) g.fromJson(elementJson, elementClass);

        }
        return graphic;
    }

    public void setMarkup(TSMarkup markup) {
        if(markup == null) {
            markupJson = null;
        } else {
            markupJson = new Gson().toJson(markup);
        }
    }

    public TSMarkup getMarkup() {
        TSMarkup markup;
        if(markupJson == null) {
            markup = null;
        } else {
            Gson g = new Gson();
            markup = g.fromJson(markupJson, TSMarkup.class);

        }
        return markup;
    }

    public void setGraphic(Graphic graphic, SpatialReference spatialReference){
        if(graphic == null) {
            graphicJson = null;
        } else {
            // The spatial reference is used only when writing; getGraphic reads with a parser
            // built from null.
            graphicJson = TSMarkJsonParser.getGson(spatialReference).toJson(graphic);
        }
    }

    public Graphic getGraphic() {
        return graphicJson != null ? TSMarkJsonParser.getGson(null).fromJson(graphicJson, Graphic.class) : null;
    }
}
