/*
 * Two tag groups with ids 1 and 2. Unlike the other id enums here, fromValue throws
 * IllegalArgumentException for any other id, including 0.
 */
package com.galrotra.coredata;

public enum ONXTagGroup {
	ONXTagGroupActivity(1),
	ONXTagGroupDataType(2);

	private int id;

	 ONXTagGroup(int id) {
		this.id = id;
	}		
	
	public static ONXTagGroup fromValue(int id) {
        switch (id) {
        case 1: return ONXTagGroupActivity;
        case 2: return ONXTagGroupDataType;
        default: throw new IllegalArgumentException("Tag group of this ID does not exists: " + id);
        }
	}
    
	public int getId() { 
		return this.id;
	}
}
