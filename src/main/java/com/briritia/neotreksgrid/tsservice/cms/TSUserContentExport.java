/*
 * Converts a markup's elements into a JSON array string; an empty markup gives "[]". Each entry
 * holds name, description and snippet, all three set to the element's name, plus a "geometry"
 * string. That string is the element's graphic serialized by the markup parser's Gson configured
 * for spatial reference 4326.
 */
package com.briritia.neotreksgrid.tsservice.cms;

import com.esri.core.geometry.SpatialReference;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.briritia.neotreksgrid.tsmarkups.TSMarkJsonParser;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;

import java.util.List;

/**
 * Gets the markup as JSON string
 */
public class TSUserContentExport {

    private TSMarkup markup;

    public TSUserContentExport(final TSMarkup markup) {
        this.markup = markup;
    }

    /**
     * Gets the markup as JSON string
     */
    public String getData() {
        return export(this.markup);
    }

    public static String export(final TSMarkup markup) {

        JsonArray jsArray = new JsonArray();

        final List<TSMarkupElement> elements = markup.getElements();
        for (TSMarkupElement item : elements) {
            JsonObject jsEl = new JsonObject();

            jsEl.add("name", new JsonPrimitive(item.getName()));
            jsEl.add("description", new JsonPrimitive(item.getName()));
            jsEl.add("snippet", new JsonPrimitive(item.getName()));

            // The cast requires each element's markup graphic to be a TSGraphic. The element's
            // fields are written onto that same graphic object, so exporting changes the markup's
            // graphics in place.
            TSGraphic gr = (TSGraphic) item.getMarkupGraphic();
            gr.setTSElementIconID(item.getIconID());
            gr.setTSElementName(item.getName());
            gr.setTSElementType(item.getType().getId());
            gr.setTSElementSelected(item.isSelected());

            String json = TSMarkJsonParser.getGson(SpatialReference.create(4326)).toJson(gr, TSGraphic.class);
            // addProperty stores the serialized graphic as a string, so consumers must parse the
            // geometry JSON a second time.
            jsEl.addProperty("geometry", json);

            jsArray.add(jsEl);
        }

        return jsArray.toString();
    }
}
