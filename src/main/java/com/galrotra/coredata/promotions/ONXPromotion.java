package com.galrotra.coredata.promotions;

/**
 * A row of the Promotions table.
 */
public class ONXPromotion {

	int promotionID;
	String name;
	ONXPromotionType promotionType;

	public ONXPromotion() {

	}

	public ONXPromotion(int promotionID, String name, ONXPromotionType promotionType) {
		this.promotionID = promotionID;
		this.name = name;
		this.promotionType = promotionType;
	}

	public int getPromotionID() {
		return promotionID;
	}

	public void setPromotionID(int promotionID) {
		this.promotionID = promotionID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ONXPromotionType getPromotionType() {
		return promotionType;
	}

	public void setPromotionType(ONXPromotionType promotionType) {
		this.promotionType = promotionType;
	}
}
