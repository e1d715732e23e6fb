/*
 * Holds a map service definition in public fields and converts it to and from JSON through one
 * static Jackson ObjectMapper. Errors are caught inside each method: toJson and fromJsonFile log
 * them and return null, while toJsonFile only prints the stack trace, so callers cannot tell that
 * a write failed. Reading ignores JSON keys that have no matching field.
 */
package com.briritia.neotreksgrid.tsdynamicmapservicelayer;

import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.tslayers.ITSMapServiceDefinition;
import com.briritia.neotreksgrid.tslayers.TSCredentials;
import com.briritia.neotreksgrid.tslayers.TSLayerInfo;
import com.briritia.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class TSDynamicMapServiceDefinition implements Serializable, ITSMapServiceDefinition {

    /**
     * Shared by all instances and created on first use in getMapper.
     */
    private static ObjectMapper mapper;
    /**
     * Fixes the Java serialization version identifier instead of letting the runtime compute one
     * from the class shape.
     */
    private static final long serialVersionUID = -462038106829106978L;

    /**
     * Fields are public, so Jackson reads and writes them directly without getters or setters.
     */
    public String name;
    public float brightness;
    public float contrast;
    public float opacity;
    public float gamma;
    public String capabilities;
    public List<Integer> defaultVisibility;

    public TSLayerInfo[] allLayers;
    public double maxScale;
    public double minScale;

    public int spatialReference;
    public Envelope fullExtent;
    public Envelope initialExtent;

    public String serviceURL;
    public int defaultSpatialReference;

    public String EIMD5;
    public int customParentId;
    public String originalUrl;
    public TSCredentials credentials;
    public boolean isGMU;

    @Override
    public String toJson() {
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

    private static ObjectMapper getMapper() {
        if (TSDynamicMapServiceDefinition.mapper == null) {
            TSDynamicMapServiceDefinition.mapper = new ObjectMapper();
            // With this off, a file containing a key with no field here still parses and the key
            // is dropped instead of failing the whole read.
            TSDynamicMapServiceDefinition.mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return TSDynamicMapServiceDefinition.mapper;
    }

    /**
     * A missing or malformed file yields null after logging, so callers must check the result.
     */
    public static TSDynamicMapServiceDefinition fromJsonFile(String path) {
        TSDynamicMapServiceDefinition retVal = null;
        try {
            retVal = getMapper().readValue(new File(path), TSDynamicMapServiceDefinition.class);
        } catch (JsonParseException e) {
            Log.e("Layer", e.toString());
        } catch (JsonMappingException e) {
            Log.e("Layer", e.toString());
        } catch (IOException e) {
            Log.e("Layer", e.toString());
        }
        return retVal;
    }

    @Override
    public void toJsonFile(String path) {
        try {
            getMapper().writeValue(new File(path), this);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getEIMD5() {
        return EIMD5;
    }
}
