package com.briritia.neotreksgrid;

public enum TSLayerType {
	TSLayerTypeUnknown(0),
	TSLayerTypeLayer(1),
	TSLayerTypeBackground(2);
	
	int id;
	private TSLayerType(int id)
	{
		this. id = id;
	}
	
	public static TSLayerType fromValue(int i) {

		TSLayerType returnValue;
		switch (i) {
		case 1:
			returnValue = TSLayerTypeLayer;
			break;
		case 2:
			returnValue = TSLayerTypeBackground;
			break;

		// 0 and any unknown id map to TSLayerTypeUnknown.
		default:
			returnValue = TSLayerTypeUnknown;
		}	

		return returnValue;
	}

	public int getId() {
		return id;
	}
}
