package com.briritia.neotreksgrid;

public enum TSStorageType {
	TSExternalStorage(1),
	TSInternalStorage(2);

	int id;
	private TSStorageType(int id)
	{
		this. id = id;
	}
	
	public static TSStorageType fromValue(int i) {

		TSStorageType returnValue;
		switch (i) {
		case 1:
			returnValue = TSExternalStorage;
			break;
		case 2:
			returnValue = TSInternalStorage;
			break;
		// Unknown ids fall back to internal storage, even though
		// GridConstants.TSDefaultStorageType is external.
		default:
			returnValue = TSInternalStorage;
		}

		return returnValue;
	}

	public int getId() {
		return id;
	}

}
