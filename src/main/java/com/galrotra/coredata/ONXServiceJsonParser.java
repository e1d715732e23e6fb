/*
 * Builds Gson instances that can write and read the app's id-based enums, dates, layer engines and
 * map feature sets, and offers Parse helpers that turn objects into JSON strings with them.
 * getGson registers a serializer and a deserializer from the nested JsonSerializerHelper for each
 * custom type. Most enums travel as a bare integer, the layer engine as a name, dates as text from
 * TSFormatHelper, and FeatureSet as its own nested JSON. Each Parse call, and the FeatureSet
 * deserializer itself, gets a fresh Gson from getGson, so the adapters registered there define the
 * format in both directions.
 */
package com.galrotra.coredata;

import android.util.Log;

import com.esri.core.map.FeatureSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.sortlists.ONXSortListType;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;

import org.codehaus.jackson.JsonFactory;

/**
 * Provides methods for converting objects to JSON using custom type adapters.
 *
 */
public class ONXServiceJsonParser {

    /**
     * Mutable static switch read on every getGson call. While it is true, Date fields go through
     * the TSFormatHelper adapters below. If it is set to false, no Date adapter is registered and
     * Gson's default date handling applies.
     */
    private static boolean DATEFORMAT_ISO8601 = true;

    /**
     * Creates a new builder and Gson on every call, with nothing cached, so a change to
     * DATEFORMAT_ISO8601 shows up on the next call. A type's serializer and deserializer are
     * registered in two separate calls; Gson keeps both, using the serializer for writing and the
     * deserializer for reading.
     */
    public static final Gson getGson() {
        GsonBuilder builder = new GsonBuilder();
        if (DATEFORMAT_ISO8601) {
            builder.registerTypeAdapter(Date.class, JsonSerializerHelper.SerializeTSDate());
            builder.registerTypeAdapter(Date.class, JsonSerializerHelper.DeserializeTSDate());
        }

        builder.registerTypeAdapter(ONXProductSubscriptionType.class, JsonSerializerHelper.SerializeONXProductSubscriptionType());
        builder.registerTypeAdapter(ONXProductSubscriptionType.class, JsonSerializerHelper.DeserializeONXProductSubscriptionType());
        // ONXProductModel is written and read as a bare integer through getId and fromValue, not
        // as a JSON object with fields, so any other data it holds is not part of the JSON.
        builder.registerTypeAdapter(ONXProductModel.class, JsonSerializerHelper.SerializeONXProductType());
        builder.registerTypeAdapter(ONXProductModel.class, JsonSerializerHelper.DeserializeONXProductType());
        builder.registerTypeAdapter(FeatureSet.class, JsonSerializerHelper.SerializeFeatureSet());
        builder.registerTypeAdapter(FeatureSet.class, JsonSerializerHelper.DeserializeFeatureSet());
        builder.registerTypeAdapter(ONXObjectUpdateType.class, JsonSerializerHelper.SerializeONXObjectUpdateType());
        builder.registerTypeAdapter(ONXObjectUpdateType.class, JsonSerializerHelper.DeserializeONXObjectUpdateType());
        builder.registerTypeAdapter(TSLayerEngine.class, JsonSerializerHelper.SerializeTSLayerEngine());
        builder.registerTypeAdapter(TSLayerEngine.class, JsonSerializerHelper.DeserializeTSLayerEngine());
        builder.registerTypeAdapter(ONXMembershipType.class, JsonSerializerHelper.SerializeONXMembershipType());
        builder.registerTypeAdapter(ONXMembershipType.class, JsonSerializerHelper.DeserializeONXMembershipType());
        builder.registerTypeAdapter(TSContentConstants.TSUserContentType.class, JsonSerializerHelper.SerializeTSUserContentType());
        builder.registerTypeAdapter(TSContentConstants.TSUserContentType.class, JsonSerializerHelper.DeserializeTSUserContentType());
        builder.registerTypeAdapter(ONXUserContentStatus.class, JsonSerializerHelper.SerializeONXUserContentStatus());
        builder.registerTypeAdapter(ONXUserContentStatus.class, JsonSerializerHelper.DeserializeONXUserContentStatus());
        builder.registerTypeAdapter(ONXSortListType.class, JsonSerializerHelper.SerializeONXUSortListType());
        builder.registerTypeAdapter(ONXSortListType.class, JsonSerializerHelper.DeserializeONXSortListType());
        // registerTypeAdapter binds each adapter to the exact class given, not to subclasses, so
        // the order of registrations across different types does not matter.
        return builder.create();
    }


    /**
     * Parses provided object and returns string with the JSON representation of the object
     * @param src Typed object to be parsed
     * @param classOfT Type of the object to be parsed
     * @return String with the JSON representation of the provided object
     */
    public static <T> String Parse(T src, Class<T> classOfT) {
        // Supplying classOfT makes Gson choose adapters from that declared class rather than from
        // the runtime class of src.
        Gson gson = getGson();
        String result =  gson.toJson(src, classOfT);
        return result;
    }


    /**
     * Use this overload for generic types such as a list of models, usually built with a Gson
     * TypeToken. A Class object cannot carry type arguments, while a Type can.
     */
    public static <T> String Parse(T src, Type typeOfSrc) {
        Gson gson = getGson();
        String result =  gson.toJson(src, typeOfSrc);
        return result;
    }



    public static <T> String Parse(T src) {
        Gson gson = getGson();
        // Gson takes the adapters from the runtime class of src here. A null src produces the
        // string "null".
        String result =  gson.toJson(src);
        return result;
    }



    /**
     * Set of handlers that make JSON serialization/deserialization of custom types
     */
    static class JsonSerializerHelper {

        /**
         * Writes a Date as the string that TSFormatHelper.DateFormat.GetISO8601 produces. The null
         * check returns no element instead of calling the formatter with null.
         */
        static JsonSerializer<Date> SerializeTSDate() {
            return new JsonSerializer<Date>() {
                @Override
                public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                    if (src == null) return null;
                    return new JsonPrimitive(TSFormatHelper.DateFormat.GetISO8601(src));
                }
            };
        }

        /**
         * Reads the element as a string and passes it to the String overload of GetISO8601. A
         * non-primitive element, such as an object or array, makes getAsString throw rather than
         * return null.
         */
        static JsonDeserializer<Date> DeserializeTSDate() {
            return new JsonDeserializer<Date>() {

                @Override
                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    if (json == null) return null;
                    return TSFormatHelper.DateFormat.GetISO8601(json.getAsString());
                }
            };
        }

        /**
         * Writes the subscription type as its getId integer rather than its constant name, so the
         * JSON carries a number instead of a quoted name. The matching deserializer reverses this
         * with fromValue.
         */
        static JsonSerializer<ONXProductSubscriptionType> SerializeONXProductSubscriptionType() {
            return new JsonSerializer<ONXProductSubscriptionType>() {
                @Override
                public JsonElement serialize(ONXProductSubscriptionType src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(src.getId());
                }
            };
        }

        static JsonDeserializer<ONXProductSubscriptionType> DeserializeONXProductSubscriptionType() {
            return new JsonDeserializer<ONXProductSubscriptionType>() {

                @Override
                public ONXProductSubscriptionType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // getAsInt needs a numeric element or a string of digits. What comes back for
                    // an id that is not recognised is decided by
                    // ONXProductSubscriptionType.fromValue.
                    return ONXProductSubscriptionType.fromValue(json.getAsInt());
                }
            };
        }

        static JsonSerializer<ONXProductModel> SerializeONXProductType() {
            return new JsonSerializer<ONXProductModel>() {
                @Override
                public JsonElement serialize(ONXProductModel src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(src.getId());
                }
            };
        }

        static JsonDeserializer<ONXProductModel> DeserializeONXProductType() {
            return new JsonDeserializer<ONXProductModel>() {

                @Override
                public ONXProductModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return ONXProductModel.fromValue(json.getAsInt());
                }
            };
        }
        /**
         * Membership types follow the same getId and fromValue integer round trip as subscription
         * types.
         */
        static JsonSerializer<ONXMembershipType> SerializeONXMembershipType() {
            return new JsonSerializer<ONXMembershipType>() {
                @Override
                public JsonElement serialize(ONXMembershipType src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(src.getId());
                }
            };
        }

        static JsonDeserializer<ONXMembershipType> DeserializeONXMembershipType() {
            return new JsonDeserializer<ONXMembershipType>() {

                @Override
                public ONXMembershipType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return ONXMembershipType.fromValue(json.getAsInt());
                }
            };
        }

        /**
         * Unlike the other enum serializers here, this one writes ordinal(), the constant's
         * declaration position. Reordering or inserting constants in ONXObjectUpdateType therefore
         * changes the numbers written out.
         */
        static JsonSerializer<ONXObjectUpdateType> SerializeONXObjectUpdateType() {
            return new JsonSerializer<ONXObjectUpdateType>() {
                @Override
                public JsonElement serialize(ONXObjectUpdateType src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(src.ordinal());
                }
            };
        }

        static JsonDeserializer<ONXObjectUpdateType> DeserializeONXObjectUpdateType() {
            return new JsonDeserializer<ONXObjectUpdateType>() {

                @Override
                public ONXObjectUpdateType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // Reads the number back through fromValue, so values survive a round trip only
                    // while fromValue accepts the same numbers that ordinal() produces.
                    return ONXObjectUpdateType.fromValue(json.getAsInt());
                }
            };
        }


        /**
         * The user content type uses its own GetId and fromInt methods but otherwise follows the
         * same integer round trip.
         */
        static JsonSerializer<TSContentConstants.TSUserContentType> SerializeTSUserContentType() {
            return new JsonSerializer<TSContentConstants.TSUserContentType>() {
                @Override
                public JsonElement serialize(TSContentConstants.TSUserContentType src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(src.GetId());
                }
            };
        }

        static JsonDeserializer<TSContentConstants.TSUserContentType> DeserializeTSUserContentType() {
            return new JsonDeserializer<TSContentConstants.TSUserContentType>() {

                @Override
                public TSContentConstants.TSUserContentType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return TSContentConstants.TSUserContentType.fromInt(json.getAsInt());
                }
            };
        }

        static JsonSerializer<ONXUserContentStatus> SerializeONXUserContentStatus() {
            return new JsonSerializer<ONXUserContentStatus>() {
                @Override
                public JsonElement serialize(ONXUserContentStatus src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(src.getId());
                }
            };
        }

        /**
         * Combined with ONXUserContentStatus.fromValue, an unknown number such as 9 reads back as
         * ONXUserContentStatusUnknown instead of failing the parse.
         */
        static JsonDeserializer<ONXUserContentStatus> DeserializeONXUserContentStatus() {
            return new JsonDeserializer<ONXUserContentStatus>() {

                @Override
                public ONXUserContentStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return ONXUserContentStatus.fromValue(json.getAsInt());
                }
            };
        }

        /**
         * Sort list types are written as their getId integer and read back with
         * ONXSortListType.fromValue.
         */
        static JsonSerializer<ONXSortListType> SerializeONXUSortListType() {
            return new JsonSerializer<ONXSortListType>() {
                @Override
                public JsonElement serialize(ONXSortListType src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(src.getId());
                }
            };
        }

        static JsonDeserializer<ONXSortListType> DeserializeONXSortListType() {
            return new JsonDeserializer<ONXSortListType>() {

                @Override
                public ONXSortListType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return ONXSortListType.fromValue(json.getAsInt());
                }
            };
        }

        /**
         * The layer engine is written as a text name from getNameForLayerType, not as a number,
         * and read back with getLayerTypeForName. Both lookups live in TSLayerEngine, so its name
         * table fixes the JSON values.
         */
        static JsonSerializer<TSLayerEngine> SerializeTSLayerEngine() {
            return new JsonSerializer<TSLayerEngine>() {
                @Override
                public JsonElement serialize(TSLayerEngine src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(TSLayerEngine.getNameForLayerType(src));
                }
            };
        }

        static JsonDeserializer<TSLayerEngine> DeserializeTSLayerEngine() {
            return new JsonDeserializer<TSLayerEngine>() {
                @Override
                public TSLayerEngine deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return TSLayerEngine.getLayerTypeForName(json.getAsString());
                }
            };
        }

        /**
         * Converts through text. The string from FeatureSet.toJson is parsed back into a Gson
         * tree, so the feature set is embedded as a nested JSON object rather than as one quoted
         * string.
         */
        static JsonSerializer<FeatureSet> SerializeFeatureSet() {
            return new JsonSerializer<FeatureSet>() {
                @Override
                public JsonElement serialize(FeatureSet src, Type typeOfSrc, JsonSerializationContext context) {

                    try {
                        JsonParser parser = new JsonParser();
                        String json = FeatureSet.toJson(src);
                        JsonElement je = parser.parse(json);
                        return je;
                    } catch (JsonSyntaxException e) {
                        // Any failure is logged under the tag "ServiceHelper", and the method then
                        // returns null instead of throwing, so serializing the enclosing object
                        // carries on.
                        Log.e("ServiceHelper", e.toString());
                    } catch (Exception e) {
                        Log.e("ServiceHelper", e.toString());
                    }
                    return null;
                }
            };
        }

        static JsonDeserializer<FeatureSet> DeserializeFeatureSet() {
            return new JsonDeserializer<FeatureSet>() {

                @Override
                public FeatureSet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

                    // Bridges Gson to the org.codehaus.jackson parser that FeatureSet.fromJson
                    // reads from. The element is first written back to text with a fresh Gson from
                    // getGson, and a Jackson parser is then created over that text.
                    JsonFactory jfactory = new JsonFactory();
                    try {
                        String jsonString = ONXServiceJsonParser.getGson().toJson(json);
                        org.codehaus.jackson.JsonParser parser = jfactory.createJsonParser(jsonString);
                        // A freshly created Jackson parser has no current token yet. nextToken
                        // moves it onto the first one, the opening of the feature set object,
                        // before fromJson starts reading.
                        parser.nextToken();
                        return FeatureSet.fromJson(parser);
                    } catch (org.codehaus.jackson.JsonParseException e) {
                        Log.e("ServiceHelper", e.toString());
                    } catch (IOException e) {
                        Log.e("ServiceHelper", e.toString());
                    } catch (Exception e) {
                        // As with serialization, every failure is logged and null is returned, so
                        // a malformed feature set becomes a null field rather than aborting the
                        // whole object.
                        Log.e("ServiceHelper", e.toString());
                    }
                    return null;
                }
            };
        }

    }
}
