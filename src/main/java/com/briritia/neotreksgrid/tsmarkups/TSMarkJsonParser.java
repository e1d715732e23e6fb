/*
 * Builds a Gson instance that converts ArcGIS graphics, TSGraphic markups and spatial references
 * to and from JSON. Geometry and symbols are not mapped field by field. GeometryEngine and
 * Symbol.toJson produce them in ArcGIS JSON form, and that text is reparsed into a Gson tree to
 * nest inside the output object. On reading, Jackson parsers feed them back to the ArcGIS readers.
 * Geometry is written in the spatial reference passed to getGson. Every adapter logs failures
 * under the tag Mark and returns null instead of throwing, so one bad graphic becomes null rather
 * than aborting the whole conversion.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.briritia.neotreksgrid.tsservice.cms.TSGraphic;
import com.briritia.utils.Log;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;

public class TSMarkJsonParser {

    /**
     * The Graphic and TSGraphic serializers capture this spatial reference, and it fixes the
     * coordinate system of all written geometry; it plays no part in reading.
     */
    public static Gson getGson(SpatialReference spatialReference) {

        final GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(Graphic.class, JsonSerializerHelper.SerializeGraphic(spatialReference));
        builder.registerTypeAdapter(Graphic.class, JsonSerializerHelper.DeserializeGraphic());
        builder.registerTypeAdapter(TSGraphic.class, JsonSerializerHelper.SerializeTSGraphic(spatialReference));
        builder.registerTypeAdapter(TSGraphic.class, JsonSerializerHelper.DeserializeTSGraphic());
        builder.registerTypeAdapter(SpatialReference.class, JsonSerializerHelper.SerializeSpatialReference());
        builder.registerTypeAdapter(SpatialReference.class, JsonSerializerHelper.DeserializeSpatialReference());

        return builder.create();

    }

    /**
     * Factories for the anonymous adapters that getGson registers; each call returns a fresh
     * adapter.
     */
    static class JsonSerializerHelper {

        static JsonSerializer<SpatialReference> SerializeSpatialReference() {

            return new JsonSerializer<SpatialReference>() {

                public JsonElement serialize(SpatialReference src, Type typeOfSrc, JsonSerializationContext context) {

                    JsonObject retVal = new JsonObject();

                    // Only the numeric ID is written, as {"wkid": id}, and the deserializer reads
                    // back just this key.
                    retVal.add("wkid", new JsonPrimitive(src.getID()));

                    return retVal;

                }

            };

        }

        static JsonDeserializer<SpatialReference> DeserializeSpatialReference() {

            return new JsonDeserializer<SpatialReference>() {

                public SpatialReference deserialize(
                        JsonElement json, Type typeOfT,
                        JsonDeserializationContext context)
                        throws JsonParseException {

                    SpatialReference retVal;
                    try {

                        // A missing wkid key or a non-numeric value throws here and ends in a
                        // logged null reference.
                        int wkid = json.getAsJsonObject().get("wkid").getAsInt();

                        retVal = SpatialReference.create(wkid);

                    } catch (Exception e) {

                        // Failures are logged and turned into a null reference instead of a
                        // JsonParseException.
                        Log.e("Mark", e.toString());

                        retVal = null;

                    }

                    return retVal;

                }

            };

        }

        @SuppressWarnings("deprecation")
        static JsonSerializer<Graphic> SerializeGraphic(final SpatialReference spatialReference) {

            return new JsonSerializer<Graphic>() {

                public JsonElement serialize(Graphic src, Type typeOfSrc, JsonSerializationContext context) {

                    JsonObject retVal;
                    // A null graphic serializes to null without calling the geometry engine.
                    if (src == null) retVal = null;
                    else
                        try {

                            JsonParser parser = new JsonParser();
                            // GeometryEngine emits ArcGIS geometry JSON as a string; reparsing it
                            // lets it nest as an object instead of an escaped string.
                            JsonObject elem = (JsonObject) parser.parse(GeometryEngine.geometryToJson(spatialReference, src.getGeometry()));

                            retVal = new JsonObject();

                            retVal.add("geometry", elem);

                            final Symbol symbol = src.getSymbol();
                            if (symbol != null) {

                                // Text symbols are always written with
                                // TSSketchText.DEFAULT_TEXT_SIZE, whatever size they had; the
                                // deserializer restores the size from font.size in the symbol
                                // JSON.
                                if (symbol instanceof TextSymbol) {
                                    TextSymbol textSymbol = (TextSymbol) symbol;
                                    textSymbol.setSize(TSSketchText.DEFAULT_TEXT_SIZE);
                                }

                                JsonObject elem2 = (JsonObject) parser.parse(symbol.toJson());
                                retVal.add("symbol", elem2);

                            }

                        } catch (org.codehaus.jackson.JsonParseException ex) {

                            retVal = null;

                            Log.e("Mark", ex.toString());

                        } catch (Exception ex) {

                            retVal = null;

                            Log.e("Mark", ex.toString());

                        }

                    return retVal;

                }

            };

        }

        static JsonDeserializer<Graphic> DeserializeGraphic() {

            return new JsonDeserializer<Graphic>() {

                @SuppressWarnings("deprecation")
                public Graphic deserialize(
                        JsonElement json,
                        Type typeOfT,
                        JsonDeserializationContext context)
                        throws JsonParseException {

                    Graphic retVal;
                    try {

                        final JsonObject obj = json.getAsJsonObject();

                        // The ArcGIS readers take Jackson parsers, so each Gson subtree is turned
                        // back into text and handed to a fresh Jackson parser from this factory.
                        JsonFactory fect = new JsonFactory();

                        // A missing geometry key makes obj.get return null, the call throws, and
                        // the whole graphic comes back null.
                        final MapGeometry geo = GeometryEngine.jsonToGeometry(
                                fect.createJsonParser(
                                        obj.get("geometry").getAsJsonObject().toString()));

                        JsonElement element = obj.get("symbol");
                        Symbol symbol = null;
                        // The symbol key is optional here; without it the graphic carries a null
                        // symbol.
                        if (element != null) {

                            symbol = com.esri.core.symbol.SymbolHelper.createSymbol(
                                    fect.createJsonParser(
                                            element.getAsJsonObject().toString()));
                            if (symbol instanceof TextSymbol)
                                try {
                                    // The size is read from font.size and applied explicitly; if
                                    // that path is absent, the error is logged and the symbol
                                    // keeps whatever size createSymbol gave it.
                                    int size = element.getAsJsonObject().get("font").getAsJsonObject().get("size").getAsInt();
                                    TextSymbol textSymbol = (TextSymbol) symbol;
                                    textSymbol.setSize(size);
                                } catch (Exception ex) {
                                    Log.e("Mark", "Error parsing TextSymbol size.", ex);
                                }

                        }

                        // The spatial reference read from the geometry JSON is kept as the
                        // graphic's spatialReference attribute.
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("spatialReference", geo.getSpatialReference());

                        retVal = new Graphic(geo.getGeometry(), symbol, map, 0);

                    } catch (org.codehaus.jackson.JsonParseException ex) {

                        // The Jackson-specific catches and the general one all do the same thing:
                        // log the error and return null.
                        retVal = null;

                        Log.e("Mark", ex.toString());

                    } catch (IOException ex) {

                        retVal = null;

                        Log.e("Mark", ex.toString());

                    } catch (Exception ex) {

                        retVal = null;

                        Log.e("Mark", ex.toString());

                    }

                    return retVal;

                }

            };

        }

        @SuppressWarnings("deprecation")
        static JsonSerializer<TSGraphic> SerializeTSGraphic(final SpatialReference spatialReference) {

            return new JsonSerializer<TSGraphic>() {

                public JsonElement serialize(TSGraphic src, Type typeOfSrc, JsonSerializationContext context) {

                    JsonObject retVal;
                    if (src == null) retVal = null;
                    else
                        try {

                            JsonParser parser = new JsonParser();
                            JsonObject elem = (JsonObject) parser.parse(GeometryEngine.geometryToJson(spatialReference, src.getGeometry()));

                            retVal = new JsonObject();

                            retVal.add("geometry", elem);

                            final Symbol symbol = src.getSymbol();
                            // Unlike the Graphic serializer, this one writes text symbol sizes
                            // unchanged.
                            if (symbol != null) {

                                JsonObject elem2 = (JsonObject) parser.parse(symbol.toJson());
                                retVal.add("symbol", elem2);

                            }

                            retVal.add("TSElementType", new JsonPrimitive(src.getTSElementType()));
                            retVal.add("TSElementName", new JsonPrimitive(src.getTSElementName()));
                            // A null icon ID is written as an empty string, e.g. 42 becomes "42"
                            // and null becomes ""; the deserializer maps both back.
                            retVal.add("TSElementIconGuid",
                                new JsonPrimitive(
                                    src.getTSElementIconID() != null
                                        ? Integer.toString(src.getTSElementIconID())
                                        : ""
                                )
                            );
                            retVal.add("TSElementSelected", new JsonPrimitive(src.isTSElementSelected()));

                        } catch (org.codehaus.jackson.JsonParseException ex) {

                            retVal = null;

                            Log.e("Mark", ex.toString());

                        } catch (Exception ex) {

                            retVal = null;

                            Log.e("Mark", ex.toString());

                        }

                    return retVal;

                }

            };

        }

        static JsonDeserializer<TSGraphic> DeserializeTSGraphic() {

            return new JsonDeserializer<TSGraphic>() {

                @SuppressWarnings("deprecation")
                public TSGraphic deserialize(
                        JsonElement json,
                        Type typeOfT,
                        JsonDeserializationContext context)
                        throws JsonParseException {

                    TSGraphic retVal;
                    try {

                        final JsonObject obj = json.getAsJsonObject();

                        JsonFactory fect = new JsonFactory();

                        final MapGeometry geo = GeometryEngine.jsonToGeometry(
                                fect.createJsonParser(
                                        obj.get("geometry").getAsJsonObject().toString()));

                        // Unlike in the Graphic deserializer, the symbol is required here: a
                        // missing key throws and the whole markup comes back null.
                        final Symbol symbol = com.esri.core.symbol.SymbolHelper.createSymbol(
                                fect.createJsonParser(
                                        obj.get("symbol").getAsJsonObject().toString()));

                        // Only the geometry is kept; the spatial reference read with it is
                        // dropped, whereas the Graphic deserializer stores it as an attribute.
                        retVal = new TSGraphic(geo.getGeometry(), symbol);

                        // All four TS fields are required; a missing key throws on the null
                        // element and yields a null markup.
                        retVal.setTSElementType(obj.get("TSElementType").getAsInt());
                        retVal.setTSElementName(obj.get("TSElementName").getAsString());
                        final String elementStringIconGuid = obj.get("TSElementIconGuid").getAsString();
                        // An empty string gives a null icon ID. Anything else must parse as an
                        // int, or a NumberFormatException makes the markup null; "42" gives 42.
                        retVal.setTSElementIconID(elementStringIconGuid != null ?
                                (!elementStringIconGuid.isEmpty() ? Integer.parseInt(elementStringIconGuid) : null) : null);
                        retVal.setTSElementSelected(obj.get("TSElementSelected").getAsBoolean());

                    } catch (org.codehaus.jackson.JsonParseException ex) {

                        retVal = null;

                        Log.e("Mark", ex.toString());

                    } catch (IOException ex) {

                        retVal = null;

                        Log.e("Mark", ex.toString());

                    } catch (Exception ex) {

                        retVal = null;

                        Log.e("Mark", ex.toString());

                    }

                    return retVal;

                }

            };

        }

    }

}
