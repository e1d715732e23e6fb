/*
 * Holds the settings of an image service layer as public fields and converts them to and from JSON
 * with Jackson. The online layer fills an instance from its live service and caches it. The
 * offline layer reads every field back in its constructor to rebuild the layer without a
 * connection. All three conversions share one lazily created static ObjectMapper, and each
 * swallows its errors: toJson and fromJsonFile log and return null, while toJsonFile only prints
 * the stack trace, so a caller cannot tell a failed write from a successful one.
 */
package com.briritia.neotreksgrid.tsimagemapservicelayer;

import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.tslayers.ITSMapServiceDefinition;
import com.briritia.neotreksgrid.tslayers.TSCredentials;
import com.briritia.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Json serializable definition of the online image service layer
 */
public class TSImageMapServiceDefinition implements Serializable, ITSMapServiceDefinition {

    public String serviceURL;
    public double maxScale;
    public double minScale;
    public float contrast;
    public float brightness;
    public Envelope initialExtent;
    public int spatialReference;
    public String name;
    public float gamma;
    public float opacity;
    public Envelope fullExtent;
    public TSCredentials credentials;
    public boolean isGMU;
    public int defaultSpatialReference;
    /**
     * The offline layer compares this against the MD5 hex digest of each cached tile and drops a
     * tile whose digest matches; null turns the check off.
     */
    public String EIMD5;

    @Override
    public String toJson() {
        String jsonMapServiceDefinition = null;
        try {
            jsonMapServiceDefinition = getMapper().writeValueAsString(this);
        } catch (JsonGenerationException e) {
            Log.e("Layer", e.toString());
        } catch (JsonMappingException e) {
            Log.e("Layer", e.toString());
        } catch (IOException e) {
            Log.e("Layer", e.toString());
        }
        return jsonMapServiceDefinition;
    }

    @Override
    public void toJsonFile(String filePath) {
        try {
            getMapper().writeValue(new File(filePath), this);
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
        return this.EIMD5;
    }

    // region Mapper
    // Cache to leverage ObjectMapper's caching and config optimization
    private static ObjectMapper mapper = null;

    /**
     * Synchronized so that two concurrent first calls cannot create two mappers. Unknown
     * properties are ignored on read, so a JSON file with extra fields still loads instead of
     * failing.
     */
    private static synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mapper;
    }

    public static TSImageMapServiceDefinition fromJsonFile(String jsonFilePath) {

        TSImageMapServiceDefinition mapServiceDefinition = null;

        try {
            mapServiceDefinition = getMapper().readValue(new File(jsonFilePath), TSImageMapServiceDefinition.class);
        } catch (JsonParseException e) {
            Log.e("Layer", e.toString());
        } catch (JsonMappingException e) {
            Log.e("Layer", e.toString());
        } catch (IOException e) {
            Log.e("Layer", e.toString());
        }

        return mapServiceDefinition;
    }
}
