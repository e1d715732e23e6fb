/*
 * Declares the queries for a layer made of keyed sub-layers: the key list and a key-to-number map,
 * and for each key its title, description, thumbnail link, envelope and visibility.
 */
package com.briritia.neotreksgrid.tsopenstreetmapservicelayer;

import com.esri.core.geometry.Envelope;

import java.util.List;
import java.util.Map;

public interface ITSOpenStreetMapServiceLayer {

	public Map<String, Integer> getAvailableLayers();
	
	public String getTitleForSubLayer(String key);
	
	public List<String> getAvailableLayerKeys();
	
	public boolean isSublayerVisibleForScale(String key, double scale);
	
	public boolean isSublayerVisible(String key);
	
	public String getThumbnailLinkForSubLayer(String key, String thumbnailURL);
	
	public String getDescriptionForSubLayer(String key);
	
	public Envelope getEnvelopeForSubLayer(String key);
	
}
