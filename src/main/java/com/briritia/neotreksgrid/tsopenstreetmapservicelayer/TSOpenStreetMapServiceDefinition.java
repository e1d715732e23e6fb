/*
 * Holds a map service's settings as public fields (extents, scale range, image adjustments and
 * tile grid scales and resolutions) and moves them to and from JSON through one lazily created
 * Jackson ObjectMapper shared by all instances. fromJsonFile reads a file into a new instance,
 * while toJson and toJsonFile write an instance out. Failures are logged or printed, giving a null
 * result or, for toJsonFile, only a stack trace.
 */
package com.briritia.neotreksgrid.tsopenstreetmapservicelayer;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.briritia.neotreksgrid.tslayers.ITSMapServiceDefinition;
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
 * Service definition 
 */
public class TSOpenStreetMapServiceDefinition implements Serializable, ITSMapServiceDefinition {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -8636902634490267839L;

    /**
     * Created on first use by getMapper and then reused for every read and write by all instances.
     */
    private static ObjectMapper mapper; 

    public String name;
    public String serviceURL;
    public Envelope fullExtent;
    public Envelope initialExtent;
    public double maxScale;
    public double minScale;
    public float opacity;
    public float brightness;
    public float contrast;
    public float gamma;
    public String EIMD5;
    public int spatialReference;
    public int tileDPI;
    public double[] tileScales;
    public double[] tileResolutions;
    public int tileLevels;
    public int tileHeight;
    public int tileWidth;
    public Point tileOrigin;

    /**
     * Serializes the public fields of this instance; any Jackson or I/O error is logged under the
     * tag Layer and null is returned.
     */
    @Override
  	public String toJson() {
  		String jsonStr = null;
  		try {
  			jsonStr = getMapper().writeValueAsString(this);
  		} catch (JsonGenerationException e) {
  			Log.e("Layer", e.toString());
  		} catch (JsonMappingException e) {
  			Log.e("Layer", e.toString());
  		} catch (IOException e) {
  			Log.e("Layer", e.toString());
  		}
  		
  		return jsonStr;
  	}

    private static ObjectMapper getMapper() {
      	if (TSOpenStreetMapServiceDefinition.mapper == null) {
      		TSOpenStreetMapServiceDefinition.mapper = new ObjectMapper();
      		// With this turned off, JSON keys that match no field here are skipped on read instead
      		// of failing the whole parse.
      		TSOpenStreetMapServiceDefinition.mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      	}
      	
      	return TSOpenStreetMapServiceDefinition.mapper;
    }

    /**
     * Returns null when the file is missing, unreadable or does not map onto this class, after
     * logging the error; callers must check for null.
     */
    public static TSOpenStreetMapServiceDefinition fromJsonFile(String fullPath) {
		TSOpenStreetMapServiceDefinition esriMapServiceInfo = null;
		
		try {
			esriMapServiceInfo = getMapper().readValue(new File(fullPath), TSOpenStreetMapServiceDefinition.class);
		} catch (JsonParseException e) {
			Log.e("Layer", e.toString());
		} catch (JsonMappingException e) {
			Log.e("Layer", e.toString());
		} catch (IOException e) {
			Log.e("Layer", e.toString());
		}
		
		return esriMapServiceInfo;
	}
    
    /**
     * Errors are only printed as stack traces, and the method returns normally either way.
     */
    @Override
	public void toJsonFile(String fullPath) {
		try {
			getMapper().writeValue(new File(fullPath), this);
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

}
