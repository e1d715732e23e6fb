/*
 * Captures a track line's color, width and drawing style, either read from a map graphic's JSON
 * form or set to defaults, and writes them as the "appearance" object of track JSON. Color is held
 * and written in alpha, red, green, blue order.
 */
package com.galrotra.coredata.tracks;

import com.esri.core.map.Graphic;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ONXTrackAppearance {
    private int[] color;
    private ONXTrackSketchWidth sketchWidth;
    private ONXTrackSketchStyle sketchStyle;

    /**
     * The graphic is turned into JSON and its symbol color, ordered red, green, blue, alpha, is
     * reordered with alpha first: [10, 20, 30, 255] becomes [255, 10, 20, 30]. Width is parsed
     * from the element's JSON text as a float before being mapped to a width value.
     */
    public ONXTrackAppearance(Graphic graphic) {

        String graphicJsonString = TrackGraphic.toJson(graphic);
        JsonParser parser = new JsonParser();
        JsonObject graphicJson = parser.parse(graphicJsonString).getAsJsonObject();
        JsonObject symbolJson = graphicJson.getAsJsonObject("symbol");
        JsonArray symbolColor = symbolJson.getAsJsonArray("color");
        JsonElement colorAlpha = symbolColor.get(3);
        JsonElement colorRed = symbolColor.get(0);
        JsonElement colorGreen = symbolColor.get(1);
        JsonElement colorBlue = symbolColor.get(2);

        this.color = new int[]{colorAlpha.getAsInt(), colorRed.getAsInt(), colorGreen.getAsInt(), colorBlue.getAsInt()};

        JsonElement style = symbolJson.get("style");
        JsonElement width = symbolJson.get("width");

        this.sketchStyle = ONXTrackSketchStyle.fromGraphicJsonValue(style.getAsString());
        this.sketchWidth = ONXTrackSketchWidth.fromValue(Float.valueOf(width.toString()));

    }

    public ONXTrackAppearance( ) {
        // In alpha-first order this is alpha 0 with red, green and blue at 255.
        this.color = new int[]{0, 255, 255, 255};
        this.sketchStyle = ONXTrackSketchStyle.Dot;
        this.sketchWidth = ONXTrackSketchWidth.Normal;
    }

    /**
     * Width and style are written by name, which ONXTrack.fromJSON reads back with fromName.
     */
    public JsonObject getAsJson()
    {

        JsonArray colorArray = new JsonArray();
        colorArray.add(color[0]);// alpha
        colorArray.add(color[1]);// red
        colorArray.add(color[2]);// green
        colorArray.add(color[3]);// blue

        JsonObject result = new JsonObject();
        result.add("color", colorArray);
        result.addProperty("width", sketchWidth.getName());
        result.addProperty("style", sketchStyle.getName());

        return result;
    }
}
