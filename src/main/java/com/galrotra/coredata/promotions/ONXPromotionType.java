/*
 * Promotion kinds; fromValue returns ONXFriendReferral for every int, including values other than
 * 1.
 */
package com.galrotra.coredata.promotions;

public enum ONXPromotionType {
	ONXFriendReferral(1);

	private int id;

	private ONXPromotionType(int id) {
		this.id = id;
	}

	public static ONXPromotionType fromValue(int value) {
		switch (value) {
		case 1:
			return ONXFriendReferral;
		}
		return ONXFriendReferral;
	}

	public int getId() {
		return id;
	}
}
