/*
 * Names the three ways a clash between local and server changes can be settled, with ids 0 to 2.
 * fromValue turns any other id, such as 5, into asking the user.
 */
package com.galrotra.coredata;

public enum ONXResolveConflictStrategy {
	ONXResolveConflictAskUser(0),
	ONXResolveConflictPreserveLocalChanges(1),
	ONXResolveConflictPreserveServerChanges(2);
	
	private int id;

	ONXResolveConflictStrategy(int id) {
		this.id = id;
	}

	public static ONXResolveConflictStrategy fromValue(int id) {
		switch(id) {
		case 0: return ONXResolveConflictAskUser;
		case 1: return ONXResolveConflictPreserveLocalChanges;
		case 2: return ONXResolveConflictPreserveServerChanges;
		default: return ONXResolveConflictAskUser;
		}
	}
	
	public int getId() { return id; }
	
}
