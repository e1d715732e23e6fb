/*
 * Holds a tiled map service's settings in public fields and converts them to and from JSON. It
 * does so through one lazily created Jackson ObjectMapper shared by all instances. toJson and
 * fromJsonFile log any failure and return null. toJsonFile prints the stack trace and returns
 * nothing.
 */
package com.briritia.neotreksgrid.tstiledmapservicelayer;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.briritia.neotreksgrid.tslayers.ITSMapServiceDefinition;
import com.briritia.neotreksgrid.tslayers.TSCredentials;
import com.briritia.neotreksgrid.tslayers.TSLayerInfo;
import com.briritia.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class TSTiledMapServiceDefinition implements Serializable, ITSMapServiceDefinition {
    private static final long serialVersionUID = -219541182023240488L;

    /**
     * Shared by every instance and only reached through getMapper, which is synchronized so
     * concurrent first calls cannot each build their own mapper.
     */
    private static ObjectMapper mapper;

    public String name;
    public String serviceURL;
    public Envelope fullExtent;
    public Envelope initialExtent;
    public int spatialReference;
    public int defaultSpatialReference;
    public TSLayerInfo[] allLayers;
    public TSCredentials credentials;

    // Tile Properties
    public Point tileOrigin;

    public float opacity;
    public float brightness;
    public float contrast;
    public double[] tileScales;
    public double[] tileResolutions;
    public int tileWidth;
    public int tileHeight;
    public int tileDPI;
    public int tileLevels;
    public double minScale;
    public double maxScale;
    public float gamma;

    public String EIMD5;

    @Override
    public String toJson() {
        // Remains null if serialization throws, so callers must handle a null result.
        String json = null;

        try {
            json = getMapper().writeValueAsString(this);
        } catch (JsonGenerationException e) {
            Log.e("Layer", e.toString());
        } catch (JsonMappingException e) {
            Log.e("Layer", e.toString());
        } catch (IOException e) {
            Log.e("Layer", e.toString());
        }

        return json;
    }

    // create object mapper instance.
    private synchronized static ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
            // Unknown JSON properties are skipped instead of failing, so a file with extra keys
            // still loads into the known fields.
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }

        return mapper;
    }

    public static TSTiledMapServiceDefinition fromJsonFile(String filePath) {
        TSTiledMapServiceDefinition layerDef = null;
        try {
            // Jackson fills fields by matching JSON property names, and any parse, mapping or I/O
            // error is logged, leaving the null result.
            layerDef = getMapper().readValue(new File(filePath), TSTiledMapServiceDefinition.class);
        } catch (JsonParseException e) {
            Log.e("Layer", e.toString());
        } catch (JsonMappingException e) {
            Log.e("Layer", e.toString());
        } catch (IOException e) {
            Log.e("Layer", e.toString());
        }


        return layerDef;
    }

    @Override
    public void toJsonFile(String filePath) {
        try {
            // Serializes this object to the file through the shared mapper, and errors are
            // printed, not rethrown, so the method returns normally either way.
            getMapper().writeValue(new File(filePath), this);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the public EIMD5 field as is, which is null unless assigned directly or read from
     * JSON.
     */
    @Override
    public String getEIMD5() {
        return EIMD5;
    }


}
