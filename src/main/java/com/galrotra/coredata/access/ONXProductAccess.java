/*
 * Describes one product a user has access to, filled by Gson from the access JSON, and resolves
 * that product and its bundles from the database on demand. getBundles depends on getProduct, and
 * both results stay cached in transient fields until refresh clears them or the cache setters
 * replace them. isExpired treats a missing expiration date as expired.
 */
package com.galrotra.coredata.access;

import com.google.gson.annotations.SerializedName;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.bundles.ONXBundle;
import com.galrotra.coredata.db.ONXDBBundle;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.objects.ONXObject;
import com.galrotra.coredata.products.ONXProduct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ONXProductAccess extends ONXObject {

    /**
     * Tag used in log output when a listed bundle has no database row.
     */
    private static final String TAG = "ONXProductAccess";
    @SerializedName("ProductID")
    private int productID;
    @SerializedName("UserID")
    private int userID;
    @SerializedName("ExpirationDate")
    private Date expirationDate;
    @SerializedName("InAppTransactionID")
    private String inAppTransactionID;
    @SerializedName("SubscriptionID")
    private Integer subscriptionID;
    @SerializedName("SubscriptionType")
    private ONXProductSubscriptionType subscriptionType;
    @SerializedName("PurchaseDate")
    private Date purchaseDate;
    @SerializedName("RecurringBillings")
    private List<ONXRecurringBilling> recurringBillings;

    /**
     * These caches are transient, so Gson neither writes nor reads them.
     */
    private transient ONXProduct cachedProduct;
    private transient List<ONXBundle> cachedBundles;

    public ONXProductAccess(){
        this.userID = -1;
    }

    public ONXProductAccess(int inUserID){
        this.userID = inUserID;
    }

    /**
     * Only a found product is cached; a missing product is queried again on every call.
     */
    public ONXProduct getProduct() {
        if(cachedProduct == null) {
            cachedProduct = ONXDBProduct.getProductWithProductID(productID, ONXDBHelper.getInstance());
        }
        return cachedProduct;
    }

    /**
     * Retrieves list of bundles of this product, or null if the product is not found
     */
    public List<ONXBundle> getBundles() {
        // The product is resolved before the cache is read, so even bundles supplied through
        // setCachedBundles are returned only when the product exists.
        ONXProduct product = getProduct();
        if(product == null) return null;

        if(cachedBundles == null) {
            List<ONXBundle> bundles = new ArrayList<>(0);

            List<Integer> bundleIDs = product.getBundleIDs();
            for (Integer bundleID : bundleIDs) {
                ONXBundle b = ONXDBBundle.getBundleWithBundleID(bundleID, ONXDBHelper.getInstance());
                // A missing bundle is logged and left out, so the list can be shorter than the
                // product's bundle ID list.
                if (b != null) {
                    bundles.add(b);
                } else {
                    Log.e(TAG, "Bundle not found. Bundle ID: " + bundleID);
                }
            }
            // The list is cached even when it is empty, and stays cached until refresh or
            // setCachedBundles replaces it.
            cachedBundles = bundles;
        }
        return cachedBundles;
    }

    /**
     * Clears the cached DB data
     */
    public void refresh() {
        // After this, the next getProduct or getBundles call queries the database again.
        cachedBundles = null;
        cachedProduct = null;
    }

    /**
     * Determine whether the product access is expired or not
     */
    public boolean isExpired() {
        // A null date counts as expired, and a date equal to the current instant still counts as
        // valid.
        return (expirationDate == null) ? true : expirationDate.before(new Date());
    }

    public List<ONXBundle> getCachedBundles() {
        return cachedBundles;
    }

    public void setCachedBundles(List<ONXBundle> cachedBundles) {
        this.cachedBundles = cachedBundles;
    }

    public ONXProduct getCachedProduct() {
        return cachedProduct;
    }

    public void setCachedProduct(ONXProduct cachedProduct) {
        this.cachedProduct = cachedProduct;
    }

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getInAppTransactionID() {
        return inAppTransactionID;
    }

    public void setInAppTransactionID(String inAppTransactionID) {
        this.inAppTransactionID = inAppTransactionID;
    }

    public Integer getSubscriptionID() {
        return subscriptionID;
    }

    public void setSubscriptionID(Integer subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public ONXProductSubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(ONXProductSubscriptionType subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public List<ONXRecurringBilling> getRecurringBillings() {
        return recurringBillings;
    }

    public void setRecurringBillings(List<ONXRecurringBilling> recurringBillings) {
        this.recurringBillings = recurringBillings;
    }

}
