/*
 * Names the kinds of heartbeat update with a numeric id; fromID maps every id, known or not, to
 * Full.
 */
package com.galrotra.xgps.coredataloader;

public enum CoreDataUpdateType {
	Full(1);
	
	private final int id;
	
	private CoreDataUpdateType(int id) {
		this.id = id;
	}
	
	public int getId() {
		return this.id;
	}
	
	public static CoreDataUpdateType fromID(int id) {
		CoreDataUpdateType updateType;   
		switch (id) {
		case 1:
			updateType = CoreDataUpdateType.Full;
            break;
        default:
        	updateType = CoreDataUpdateType.Full;
            break;
        }
		return updateType;
	}
	
}
