/*
 * Plain record of a user completing a promotion, filled either through the full constructor or
 * through the empty one and then the setters.
 */
package com.galrotra.coredata.promotions;

import java.util.Date;

public class ONXUserPromotion {

	int userID;
	int promotionID;
	Date dateCompleted;

	public ONXUserPromotion() {

	}

	public ONXUserPromotion(int userID, int promotionID, Date dateCompleted) {
		this.userID = userID;
		this.promotionID = promotionID;
		this.dateCompleted = dateCompleted;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getPromotionID() {
		return promotionID;
	}

	public void setPromotionID(int promotionID) {
		this.promotionID = promotionID;
	}

	/**
	 * Returns the same Date object that was stored, so changing it changes this record.
	 */
	public Date getDateCompleted() {
		return dateCompleted;
	}

	public void setDateCompleted(Date dateCompleted) {
		this.dateCompleted = dateCompleted;
	}

}
