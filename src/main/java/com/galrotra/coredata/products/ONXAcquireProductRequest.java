/*
 * Builds the body of the AcquireProduct service call, which reports a store purchase. The second
 * constructor copies the subscription length and the in-app identifier from an ONXPurchasable.
 * Callers then fill in the receipt, transaction, price and other fields through the setters, and
 * getRequestJson wraps everything under an "AcquireProductRequest" key. The inherited userID
 * defaults to -1, so the body carries a null UserID unless that value is changed.
 */
package com.galrotra.coredata.products;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXConstants;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.access.ONXAccessBaseRequest;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * CoreData representation of the ONXAcquireProductRequest object.
 */
public class ONXAcquireProductRequest extends ONXAccessBaseRequest {

	@SerializedName("ReceiptData")
	protected String receiptData;

	@SerializedName("TransactionID")
	protected String transactionID;

	@SerializedName("ProductID")
	protected String productID;

	@SerializedName("SubscriptionMonths")
	protected int subscriptionMonths;

	@SerializedName("SubscriptionDays")
	protected int subscriptionDays;

	@SerializedName("SubscriptionType")
	protected ONXProductSubscriptionType subscriptionType;

	@SerializedName("CurrentSubscriptionType")
	protected ONXProductSubscriptionType currentSubscriptionType;

	/**
	 * Integer rather than int, so an unset subscription ID stays null and goes into the body as
	 * null instead of 0.
	 */
	@SerializedName("SubscriptionID")
	protected Integer subscriptionID;

	@SerializedName("Price")
	protected double price;

	@SerializedName("CurrencyCode")
	protected String currencyCode;

	@SerializedName("IsRecurring")
	protected boolean isRecurring;

	@SerializedName("Sandbox")
	protected boolean sandbox;

	@SerializedName("PurchaseDate")
	protected long purchaseDate;

	/**
	 * Marked transient, so Gson skips it. It is kept only so getPurchasable can return the item
	 * this request was built from.
	 */
	private transient ONXPurchasable purchasable;


	/**
	 * Defaults are: current subscription type None, price 0, the default currency constant, and
	 * userID -1, which getRequestJson turns into a null UserID. subscriptionType, receiptData,
	 * transactionID and subscriptionID stay null until their setters are called.
	 */
	public ONXAcquireProductRequest() {
		this.currentSubscriptionType = ONXProductSubscriptionType.ONXProductSubscriptionTypeNone;
		this.price = 0;
		this.currencyCode = ONXConstants.DEFAULT_CURRENCY;
		this.userID = -1; //Don't send user ID
	}

	public ONXAcquireProductRequest(ONXPurchasable purchasable, boolean recurring) {
		// Runs the no-argument constructor first so the defaults exist before the purchasable's
		// values are copied. purchasable must not be null, because its getters are called
		// directly.
		this();
		this.purchasable = purchasable;
		this.subscriptionDays = purchasable.getSubscriptionDays();
		this.subscriptionMonths = purchasable.getSubscriptionMonths();
		// false asks for the identifier without the subscription postfix. For an ONXProduct with
		// identifier "pro" this stores "pro", not "pro_subscription_consistent".
		this.productID = purchasable.getInAppProductIdentifier(false);
		this.isRecurring = recurring;
	}

	@Override
	public String getApiMethodName() {
		return "AcquireProduct";
	}

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeAcquireProduct;
	}

	@Override
	protected String getRequestJson(Context context) {
		Map<String, Object> productRequestData = new HashMap<>();

		productRequestData.put("ReceiptData", receiptData);
		productRequestData.put("TransactionID", transactionID);
		productRequestData.put("ProductID", productID);
		productRequestData.put("SubscriptionMonths", subscriptionMonths);
		productRequestData.put("SubscriptionDays", subscriptionDays);
		// Only -1 means "no user ID"; any other value, including 0, is sent as it is.
		productRequestData.put("UserID", (userID != -1) ? userID : null);
		productRequestData.put("SubscriptionType", subscriptionType);
		productRequestData.put("CurrentSubscriptionType", currentSubscriptionType);
		productRequestData.put("SubscriptionID", subscriptionID);
		productRequestData.put("Price", price);
		productRequestData.put("CurrencyCode", currencyCode);
		productRequestData.put("IsRecurring", isRecurring);
		productRequestData.put("Sandbox", sandbox);
		productRequestData.put("PurchaseDate", purchaseDate);

		Map<String, Map<String, Object>> requestObject = new HashMap<>();
		requestObject.put("AcquireProductRequest", productRequestData);

		// The anonymous TypeToken subclass captures the full generic map type, which a plain class
		// literal would lose to erasure.
		Type requestType = new TypeToken<Map<String, Map<String, Object>>>() {
		}.getType();
		return ONXServiceJsonParser.Parse(requestObject, requestType);
	}

    /*
	Getters & Setters
     */

	public String getReceiptData() {
		return receiptData;
	}

	public void setReceiptData(String receiptData) {
		this.receiptData = receiptData;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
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

	public ONXProductSubscriptionType getSubscriptionType() {
		return subscriptionType;
	}

	public void setSubscriptionType(ONXProductSubscriptionType subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

	public ONXProductSubscriptionType getCurrentSubscriptionType() {
		return currentSubscriptionType;
	}

	public void setCurrentSubscriptionType(ONXProductSubscriptionType currentSubscriptionType) {
		this.currentSubscriptionType = currentSubscriptionType;
	}

	public Integer getSubscriptionID() {
		return subscriptionID;
	}

	public void setSubscriptionID(Integer subscriptionID) {
		this.subscriptionID = subscriptionID;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public ONXPurchasable getPurchasable() {
		return purchasable;
	}

	public boolean isRecurring() {
		return isRecurring;
	}

	public void setRecurring(boolean recurring) {
		isRecurring = recurring;
	}

	public boolean isSandbox() {
		return sandbox;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}

	public long getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(long purchaseDate) { this.purchaseDate = purchaseDate; }
}
