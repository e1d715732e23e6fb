/*
 * Describes one membership a user holds, filled by Gson from the access JSON, and resolves it to
 * the membership, products and bundles it grants through lazy database lookups. getBundles builds
 * on getProducts, which builds on getMembership, and each result stays cached in a transient field
 * until refresh clears all three. isExpired treats a missing expiration date as expired.
 */
package com.galrotra.coredata.access;

import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.bundles.ONXBundle;
import com.galrotra.coredata.db.ONXDBBundle;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.objects.ONXObject;
import com.galrotra.coredata.products.ONXProduct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class describes the purchased membership access
 */
public class ONXMembershipAccess extends ONXObject {

    /**
     * The membership ID
     */
    @SerializedName("MembershipID")
    private int membershipID;

    /**
     * The user ID
     */
    @SerializedName("UserID")
    private int userID;

    /**
     * The membership expiration date
     */
    @SerializedName("ExpirationDate")
    private Date expirationDate;

    /**
     * The in app transaction ID
     */
    @SerializedName("InAppTransactionID")
    private String inAppTransactionID;

    /**
     * The membership subscription ID
     */
    @SerializedName("SubscriptionID")
    private Integer subscriptionID;

    /**
     * The membership subscription type
     */
    @SerializedName("SubscriptionType")
    private ONXProductSubscriptionType subscriptionType;

    /**
     * The date of membership purchase
     */
    @SerializedName("PurchaseDate")
    private Date purchaseDate;

    /**
     * The recurring billings for the membership
     */
    @SerializedName("RecurringBillings")
    private List<ONXRecurringBilling> recurringBillings;

    /**
     * The cached membership
     */
    private transient ONXMembership cachedMembership;

    /**
     * The cached bundles
     */
    private transient List<ONXBundle> cachedBundles;

    /**
     * The cached products
     */
    private transient List<ONXProduct> cachedProducts;

    /**
     * -1 marks an unknown user and remains when the JSON object has no UserID.
     */
    public ONXMembershipAccess() {
        this.userID = -1;
    }

    /**
     * c'tor
     * @param userID The user ID
     */
    public ONXMembershipAccess(int userID) {
        this.userID = userID;
    }

    public ONXMembership getMembership() {
        // Only a non-null result is kept, so a membership missing from the database is queried
        // again on every call.
        if(cachedMembership == null) {
            cachedMembership = ONXDBMembership.getMembershipWithMembershipID(this.membershipID, ONXDBHelper.getInstance());
        }
        return cachedMembership;
    }

    /**
     * Resolves the membership's product IDs to database rows and skips IDs that have no row. For
     * example, IDs 4 and 9 with no row for 9 give a list holding only product 4. getMembership
     * runs even when the products are already cached.
     */
    public List<ONXProduct> getProducts() {
        ONXMembership membership = getMembership();

        if ( this.cachedProducts == null ) {
            List<ONXProduct> products = new ArrayList<>();
            List<Integer> productIDs = membership.getProductIDs();
            if (productIDs != null) {
                for (Integer productID : productIDs) {
                    ONXProduct prod = ONXDBProduct.getProductWithProductID(productID, ONXDBHelper.getInstance());
                    if(prod != null) products.add(prod);
                }
            }
            // The list is cached even when it is empty, so an empty result is not queried again
            // until refresh.
            this.cachedProducts = products;
        }

        return this.cachedProducts;
    }

    /**
     * Get the list of bundles associated with this membership access
     */
    public List<ONXBundle> getBundles() {
        // Flattens the bundles of every product in product order without removing duplicates, so a
        // bundle shared by two products appears twice. Bundle IDs with no database row are skipped
        // silently.
        if(cachedBundles == null) {
            List<ONXProduct> products = getProducts();
            List<ONXBundle> bundles = new ArrayList<>(0);

            for(ONXProduct product : products) {
                List<Integer> bundleIDs = product.getBundleIDs();
                for (Integer bundleID : bundleIDs) {
                    ONXBundle b = ONXDBBundle.getBundleWithBundleID(bundleID, ONXDBHelper.getInstance());
                    if(b != null) bundles.add(b);
                }
            }
            cachedBundles = bundles;
        }
        return cachedBundles;
    }

    /**
     * Refresh cached records
     */
    public void refresh() {
        // Call this after the database changes; until then the getters keep returning the lists
        // they built earlier.
        cachedMembership = null;
        cachedProducts = null;
        cachedBundles = null;
    }

    /**
     * Determine whether the membership access is expired or not
     */
    public boolean isExpired() {
        // An expiration equal to the current instant is not before it, so the access counts as
        // valid up to that exact moment.
        return (expirationDate == null) ? true : expirationDate.before(new Date());
    }

    public int getMembershipID() {
        return membershipID;
    }

    public void setMembershipID(int membershipID) {
        this.membershipID = membershipID;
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
