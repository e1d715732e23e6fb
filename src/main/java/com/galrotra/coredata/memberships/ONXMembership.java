/*
 * A purchasable membership as delivered by the service: its ID, the product IDs it covers, its
 * type, display data, and subscription length and purchase flags, each bound to a JSON key. It
 * carries the `ONXPurchasable` contract, so purchase code can treat it like a product, with
 * `getID` and `setID` mapped onto the membership ID. Most members are plain accessors. The in-app
 * identifier can get a subscription suffix, and the expiration warning flag can be updated and
 * saved in one call.
 */
package com.galrotra.coredata.memberships;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.ONXMembershipType;
import com.galrotra.coredata.ONXProductModel;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.objects.ONXAbstractDeltaObject;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;

import java.util.List;
import java.util.Locale;

public class ONXMembership extends ONXAbstractDeltaObject implements ONXPurchasable {

    // region Fields
    @SerializedName("MembershipID")
    private int membershipID;

    /**
     * May be null when the service sends no list; `containsProduct` treats that as covering
     * nothing.
     */
    @SerializedName("ProductIDs")
    private List<Integer> productIDs;

    @SerializedName("MembershipType")
    private ONXMembershipType membershipType;

    @SerializedName("Name")
    private String name;

    @SerializedName("Description")
    private String desc;

    /**
     * An int, so it defaults to 0 when the JSON omits it.
     */
    @SerializedName("Position")
    private int position;

    @SerializedName("RegionUID")
    private int regionUID;

    @SerializedName("Enabled")
    private boolean enabled;

    @SerializedName("InAppProductIdentifier")
    private String inAppProductIdentifier;

    /**
     * Together with `subscriptionDays`, this sets the subscription length; the acquire request
     * sends both.
     */
    @SerializedName("SubscriptionMonths")
    private int subscriptionMonths;

    @SerializedName("SubscriptionDays")
    private int subscriptionDays;

    @SerializedName("AvailableForPurchase")
    private boolean availableForPurchase;

    /**
     * Changed and persisted together by `updateShowExpirationWarning`; the plain setter changes
     * memory only.
     */
    @SerializedName("ShowExpirationWarning")
    private boolean showExpirationWarning;

    @SerializedName("ProductModel")
    private ONXProductModel productModel;

    @SerializedName("ThumbnailLink")
    private String thumbnailLink;

    // endregion

    // region Methods

    /**
     * @return True if the product IDs include given product.  False otherwise.
     */
    public boolean containsProduct(final ONXProduct product) {
        // Membership is tested with the list's `contains`, so the product's ID must equal one of
        // the stored Integer IDs.
        return (productIDs == null) ? false : productIDs.contains(product.getProductID());
    }
    // endregion

    // region Accessors
    public int getMembershipID() {
        return membershipID;
    }

    public void setMembershipID(int membershipID) {
        this.membershipID = membershipID;
    }

    public List<Integer> getProductIDs() {
        // Returns the stored list itself, so changes made by the caller change this membership.
        return productIDs;
    }

    public void setProductIDs(List<Integer> productIDs) {
        this.productIDs = productIDs;
    }

    public ONXMembershipType getMembershipType() {
        return membershipType;
    }

    public void setMembershipType(ONXMembershipType membershipType) {
        this.membershipType = membershipType;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getRegionUID() {
        return regionUID;
    }

    public void setRegionUID(int regionUID) {
        this.regionUID = regionUID;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param appendSubscriptionSufix If true returns identifier with a
     *                                subscription sufix.
     * @return In-App product identifier
     */
    @Override
    public String getInAppProductIdentifier(boolean appendSubscriptionSufix) {
        // Example: the identifier "abc" becomes "abc_subscription_consistent" when the suffix is
        // requested. `Locale.US` keeps the formatting fixed across devices.
        if (appendSubscriptionSufix) {
            return String.format(Locale.US, "%s_subscription_consistent", inAppProductIdentifier);
        } else {
            // May be null if the service sent no identifier; with the suffix, a null identifier
            // would be formatted as the text "null".
            return inAppProductIdentifier;
        }
    }

    @Override
    public void setInAppProductIdentifier(String inAppProductIdentifier) {
        this.inAppProductIdentifier = inAppProductIdentifier;
    }

    @Override
    public int getSubscriptionMonths() {
        return this.subscriptionMonths;
    }

    @Override
    public void setSubscriptionMonths(final int subscriptionMonths) {
        this.subscriptionMonths = subscriptionMonths;
    }

    @Override
    public int getSubscriptionDays() {
        return this.subscriptionDays;
    }

    @Override
    public void setSubscriptionDays(final int days) {
        this.subscriptionDays = days;
    }

    @Override
    public boolean isAvailableForPurchase() {
        return availableForPurchase;
    }

    @Override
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

    @Override
    public ONXProductModel getProductModel() {
        return productModel;
    }

    @Override
    public void setProductModel(ONXProductModel productModel) {
        this.productModel = productModel;
    }
    // endregion

    @Override
    public int getID() {
        // The generic ID used by purchase code is the membership ID.
        return membershipID;
    }

    @Override
    public void setID(int ID) {
        this.membershipID = ID;
    }

    @Override
    public String getThumbnailLink() {
        return thumbnailLink;
    }

    @Override
    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    @Override
    public void updateShowExpirationWarning(boolean show, Context ignore) {
        setShowExpirationWarning(show);
        // Writes through the shared database helper instance right away, unlike the plain setter.
        ONXDBMembership.updateMembershipExpirationWarning(this, ONXDBHelper.getInstance());
    }
}
