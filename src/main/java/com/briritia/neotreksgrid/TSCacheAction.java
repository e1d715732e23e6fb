package com.briritia.neotreksgrid;

/**
 * Each id must match its case in fromValue, since the ids are converted back through that switch.
 */
public enum TSCacheAction {
	TSCacheActionDownload(1),
	TSCacheActionRemove(2),
	TSCacheActionRemoveHistory(3),
	TSCacheActionLayerRemove(4),
	TSCacheActionUpdate(5),
	TSCacheActionSliceAndDiceTiles(6);
	
	int id;
	private TSCacheAction(int id)
	{
		this. id = id;
	}
	
	public static TSCacheAction fromValue(int i) {

		TSCacheAction returnValue;
		switch (i) {
		case 1:
			returnValue = TSCacheActionDownload;
			break;
		case 2:
			returnValue = TSCacheActionRemove;
			break;
		case 3:
			returnValue = TSCacheActionRemoveHistory;
			break;
		case 4:
			returnValue = TSCacheActionLayerRemove;
			break;
		case 5:
			returnValue = TSCacheActionUpdate;
			break;
		case 6:
			returnValue = TSCacheActionSliceAndDiceTiles;
			break;

		// Unknown ids fall back to TSCacheActionDownload instead of failing, so a bad value
		// becomes a download.
		default:
			returnValue = TSCacheActionDownload;
		}

		return returnValue;
	}

	public int getId() {
		return id;
	}
}
