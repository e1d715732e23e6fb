/*
 * Kinds of records a region query can ask for, each with a distinct bit-flag id. fromId maps one
 * flag back to its constant and throws IllegalArgumentException for anything else, including
 * combined values such as 0x06.
 */
package com.galrotra.coredata.regions;

public enum ONXRegionsOperationType {
	ONXRegionsLayerOperationTypeProducts(0x02), ONXRegionsLayerOperationTypeBundles(0x04), ONXRegionsLayerOperationTypeLayers(0x08), ONXRegionsLayerOperationTypeMemberships(0x10);

	private int id;

	private ONXRegionsOperationType(int id) {
		this.id = id;
	}

	public static ONXRegionsOperationType fromId(int id) {
		switch (id) {
		case 0x02:
			return ONXRegionsLayerOperationTypeProducts;
		case 0x04:
			return ONXRegionsLayerOperationTypeBundles;
		case 0x08:
			return ONXRegionsLayerOperationTypeLayers;
		case 0x10:
			return ONXRegionsLayerOperationTypeMemberships;
		}
		throw new IllegalArgumentException("Unknown ID: " + id);
	}
}
