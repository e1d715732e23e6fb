package com.briritia.neotreksgrid;

public enum TSCacheDetailLevel {
	TSCacheDetailLevelSmallScale(1),
	TSCacheDetailLevelLargeScale(2),
	TSCacheDetailLevelBasemapScale(3);
	
	int id;
	private TSCacheDetailLevel(int id)
	{
		this. id = id;
	}
	
	public static TSCacheDetailLevel fromValue(int i) {

		TSCacheDetailLevel returnValue;
		switch (i) {
		case 1:
			returnValue = TSCacheDetailLevelSmallScale;
			break;
		case 2:
			returnValue = TSCacheDetailLevelLargeScale;
			break;
		// Any id other than 1 or 2, including 0 and negative values, maps to
		// TSCacheDetailLevelBasemapScale.
		default:
			returnValue = TSCacheDetailLevelBasemapScale;
		}

		return returnValue;
	}

	public int getId() {
		return id;
	}
}
