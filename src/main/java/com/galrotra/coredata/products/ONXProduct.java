/*
 * Product catalogue entry that Gson fills from service JSON through the @SerializedName keys. It
 * also acts as an ONXPurchasable, so it can be passed to ONXAcquireProductRequest. Besides plain
 * accessors, it answers bundle membership from bundleIDs and can append a subscription postfix to
 * its in-app identifier. It also writes the expiration-warning flag back to the local database
 * through ONXDBProduct.
 */
package com.galrotra.coredata.products;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.ONXProductModel;
import com.galrotra.coredata.bundles.ONXBundle;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.objects.ONXAbstractDeltaObject;

import java.util.List;
import java.util.Locale;

public class ONXProduct extends ONXAbstractDeltaObject implements ONXPurchasable {

	@SerializedName("ProductID")
	private int productID;

	@SerializedName("BundleIDs")
	private List<Integer> bundleIDs;

	@SerializedName("ProductModel")
	private ONXProductModel productModel;

	@SerializedName("Name")
	private String name;

	@SerializedName("CategoryName")
	private String categoryName;

	@SerializedName("Description")
	private String desc;

	@SerializedName("Position")
	private int position;

	@SerializedName("StateCode")
	private String stateCode;

	@SerializedName("ThumbnailLink")
	private String thumbnailLink;

	@SerializedName("Enabled")
	private boolean enabled;

	@SerializedName("InAppProductIdentifier")
	private String inAppProductIdentifier;

	@SerializedName("SubscriptionMonths")
	private int subscriptionMonths;

	@SerializedName("SubscriptionDays")
	private int subscriptionDays;

	@SerializedName("AvailableForPurchase")
	private boolean availableForPurchase;

	@SerializedName("ShowExpirationWarning")
	private boolean showExpirationWarning;

	/**
	 * Integer so that an absent RegionUID stays null instead of becoming 0.
	 */
	@SerializedName("RegionUID")
	private Integer regionUID;

	/**
	 * Returns false when bundleIDs is null, for example when the JSON had no BundleIDs; otherwise
	 * it checks the list for the bundle's ID. bun must not be null.
	 */
	public boolean containsBundle(ONXBundle bun) {
		return bundleIDs != null && bundleIDs.contains(bun.getBundleId());
	}

	public int getProductID() {
		return productID;
	}

	public void setProductID(int productID) {
		this.productID = productID;
	}

	public List<Integer> getBundleIDs() {
		return bundleIDs;
	}

	public void setBundleIDs(List<Integer> bundleIDs) {
		this.bundleIDs = bundleIDs;
	}

	public ONXProductModel getProductModel() {
		return productModel;
	}

	public void setProductModel(ONXProductModel productModel) {
		this.productModel = productModel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getStateCode() {
		return stateCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * With true, "pro" becomes "pro_subscription_consistent". Locale.US keeps the formatting
	 * independent of the device locale. A null identifier gives "null_subscription_consistent"
	 * with true and returns null with false.
	 */
	public String getInAppProductIdentifier(boolean appendSubscriptionPostfix) {
		return appendSubscriptionPostfix
				? String.format(Locale.US, "%s_subscription_consistent", inAppProductIdentifier)
				: inAppProductIdentifier;
	}

	public void setInAppProductIdentifier(String inAppProductIdentifier) {
		this.inAppProductIdentifier = inAppProductIdentifier;
	}

	public int getSubscriptionMonths() {
		return subscriptionMonths;
	}

	public void setSubscriptionMonths(int subscriptionMonths) {
		this.subscriptionMonths = subscriptionMonths;
	}

	public int getSubscriptionDays() {
		return subscriptionDays;
	}

	public void setSubscriptionDays(int subscriptionDays) {
		this.subscriptionDays = subscriptionDays;
	}

	public boolean isAvailableForPurchase() {
		return availableForPurchase;
	}

	public void setAvailableForPurchase(boolean availableForPurchase) {
		this.availableForPurchase = availableForPurchase;
	}

	@Override
	public boolean isShowExpirationWarning() {
		return showExpirationWarning;
	}

	@Override
	public void setShowExpirationWarning(boolean showExpirationWarning) {
		this.showExpirationWarning = showExpirationWarning;
	}

	public Integer getRegionUID() {
		return regionUID;
	}

	public void setRegionUID(Integer regionUID) {
		this.regionUID = regionUID;
	}

    /*
    ONXPurchasable Methods
     */

	public int getID() {
		// getID and setID are the ONXPurchasable names for productID. They read and write the same
		// field as getProductID and setProductID.
		return this.productID;
	}

	public void setID(int id) {
		this.productID = id;
	}

	public String getThumbnailLink() {
		return thumbnailLink;
	}

	public void setThumbnailLink(String thumbnailLink) {
		this.thumbnailLink = thumbnailLink;
	}

	/**
	 * Sets the field before the database call, so the object handed to
	 * updateProductExpirationWarning already carries the new value. The database comes from the
	 * ONXDBHelper singleton, not from context.
	 */
	public void updateShowExpirationWarning(boolean showExpirationWarning, Context context) {
		setShowExpirationWarning(showExpirationWarning);
		ONXDBProduct.updateProductExpirationWarning(this, ONXDBHelper.getInstance());
	}

}
