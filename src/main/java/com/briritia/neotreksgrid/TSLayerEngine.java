package com.briritia.neotreksgrid;

/**
 * The ids are not contiguous: they run 1 to 9, then jump to 1000 and 9999. fromValue must list
 * each one explicitly.
 */
public enum TSLayerEngine {
	TSLayerTiled(1),
	TSLayerWMSTiled(2),
	TSOfflineTiled(3),
	TSLayerBingMapAPI(4),
	TSDynamicLayer(5),
	TSFeaturesCollection(6),
	NTGAMELayer(7),
	TSOpenStreetMap(8),// OpenStreetMap
	TsImageLayer(9),
	TSLayerDummy(1000),
	TSUnknownLayerEngine(9999);
	
	int id;
	private TSLayerEngine(int id)
	{
		this. id = id;
	}
	
	public static TSLayerEngine fromValue(int i) {

		TSLayerEngine returnValue;
		switch (i) {
		case 1:
			returnValue = TSLayerTiled;
			break;
		case 2:
			returnValue = TSLayerWMSTiled;
			break;
		case 3:
			returnValue = TSOfflineTiled;
			break;
		case 4:
			returnValue = TSLayerBingMapAPI;
			break;
		case 5:
			returnValue = TSDynamicLayer;
			break;
		case 6:
			returnValue = TSFeaturesCollection;
			break;
		case 7:
			returnValue = NTGAMELayer;
			break;
            case 8:
                returnValue = TSOpenStreetMap;
                break;
		case 9:
			returnValue = TsImageLayer;
			break;
		case 1000:
			returnValue = TSLayerDummy;
			break;
		// Unmatched ids, including 9999, give TSUnknownLayerEngine.
		default:
			returnValue = TSUnknownLayerEngine;
		}

		return returnValue;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * Matching ignores case, so "WMS" and "wms" both work. layerType must not be null, because a
	 * switch on a null string throws. Unmatched names give TSUnknownLayerEngine.
	 */
	public static TSLayerEngine getLayerTypeForName(String layerType) 
	{
	TSLayerEngine toReturn = TSLayerEngine.TSUnknownLayerEngine;
	
	switch (layerType.toLowerCase()) 
	{	
		case "tiled cache":
			 toReturn = TSLayerEngine.TSLayerTiled;
			break;
		case "wms":
			 toReturn = TSLayerEngine.TSLayerWMSTiled;
			break;
		case "api key":
			 toReturn = TSLayerEngine.TSLayerBingMapAPI;
			break;
		case "dynamic layer":
			 toReturn = TSLayerEngine.TSDynamicLayer;
			 break;
        case "osm":
            toReturn = TSLayerEngine.TSOpenStreetMap;
            break;
		case "img":
            toReturn = TSLayerEngine.TsImageLayer;
            break;
	   }
        return toReturn;
	}
	
	/**
	 * Only six engines have a name; all others return "". Those six names round-trip through
	 * getLayerTypeForName. A null layerEngine throws.
	 */
	public static String getNameForLayerType(TSLayerEngine layerEngine)
	{
		String toReturn = "";
		
		switch (layerEngine) 
		{	
			case TSLayerTiled:
                toReturn = "tiled cache";
                break;
			case TSLayerWMSTiled:
                toReturn = "wms";
                break;
			case TSLayerBingMapAPI:
                toReturn= "api key";
                break;
            case TSDynamicLayer:
                toReturn = "dynamic layer";
                break;
            case TSOpenStreetMap:
                toReturn = "osm";
                break;
			case TsImageLayer:
                toReturn = "img";
                break;
	    }
		
		return toReturn;
	}
}
