/*
 * Holds one user's access data, which is product access records, membership access records and a
 * trial allowance, and answers whether a layer or a bundle may be opened. The JSON constructor
 * splits the "AccessData" array into the two record lists by which ID key each object carries,
 * sorts both lists in descending order, and copies the trial values from "TrialData".
 * canAccessLayerID and canAccessBundle scan the lists in their stored order, so that order decides
 * which matching record is reported. isLayerFree and isLayerFreeOnly load their sets of layer IDs
 * from the database on first use and reuse them afterwards.
 */
package com.galrotra.coredata.access;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.bundles.ONXBundle;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLayer;
import com.galrotra.coredata.objects.ONXObject;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.utils.Holder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Gson skips the transient fields, so userID is set only by a constructor or the setter, and the
 * two layer sets stay null until their check first runs.
 */
public class ONXAccess extends ONXObject {

    /**
     * List of access records for products
     */
    @SerializedName("ProductsAccess")
    private List<ONXProductAccess> productsAccess;
    /**
     * List of access records for memberships
     */
    @SerializedName("MembershipsAccess")
    private List<ONXMembershipAccess> membershipsAccess;
    /**
     * Number of times that user can download free trial editions of bundles
     */
    @SerializedName("TrialCount")
    private int trialCount;
    /**
     * Expiration of user's trial count
     */
    @SerializedName("TrialExpiration")
    private Date trialExpiration;
    /**
     * User ID
     */
    private transient int userID;
    /**
     * The free layers cached for faster access
     */
    private transient Set<Integer> freeLayerIDs;
    /**
     * The free only layers cached for faster access
     */
    private transient Set<Integer> freeOnlyLayerIDs;

    /**
     * Both lists stay null here, and the access checks treat null lists as having no records.
     */
    public ONXAccess() {
    }

    /**
     * C'tor
     * @param inUserID The user id
     */
    public ONXAccess(int inUserID) {
        this.userID = inUserID;
    }

    /**
     * Construct from JSON
     * @param responseJson The JSON
     * @param inUserID The user ID
     */
    public ONXAccess(JsonObject responseJson, int inUserID) {

        this.userID = inUserID;

        JsonArray accessDataArray = responseJson.getAsJsonArray("AccessData");
        List<ONXProductAccess> productAccessList = new ArrayList<>();
        List<ONXMembershipAccess> membershipAccessList = new ArrayList<>();

        // Elements that are not objects, and objects with neither key, are dropped; an object with
        // both keys becomes product access because ProductID is tested first.
        for( JsonElement accessData: accessDataArray) {

            if ( accessData.isJsonObject() ) {

                JsonObject accesObjectJson = accessData.getAsJsonObject();

                if ( accesObjectJson.has("ProductID") ) {
                    // This is product access
                    ONXProductAccess productAccess = ONXServiceJsonParser.getGson().fromJson(accesObjectJson, ONXProductAccess.class);
                    productAccessList.add(productAccess);
                } else if ( accesObjectJson.has("MembershipID") ) {
                    // This is membership access
                    ONXMembershipAccess membershipAccess = ONXServiceJsonParser.getGson().fromJson(accesObjectJson, ONXMembershipAccess.class);
                    membershipAccessList.add(membershipAccess);
                }
            }

        } // for

        // Sort the access records

        Collections.sort(productAccessList, new Comparator<ONXProductAccess>() {
            // Products are ordered newest-first so the layer check, which stops at the first
            // matching product, reports the record this order puts ahead.
            @Override
            public int compare(ONXProductAccess lhs, ONXProductAccess rhs) {

                // NOTE: We sort the list in the reverse order - descending
                // If both are expired and have expiration dates, sort by expiration date, otherwise by product id
                if ( (lhs.getExpirationDate() == null) || rhs.getExpirationDate() == null ) {
                    // For example, IDs 3 and 7 give Integer 7 compared to 3, which is positive, so
                    // the record with ID 7 sorts first.
                    return (Integer.valueOf(rhs.getProductID()).compareTo(lhs.getProductID()));
                } else if ( lhs.isExpired() && rhs.isExpired() ) {
                    // Comparing rhs to lhs reverses the natural date order, so a record that
                    // expired last month sorts ahead of one that expired last year.
                    return rhs.getExpirationDate().compareTo(lhs.getExpirationDate());
                } else { // At least one is not expired, sort by the product id
                    return (Integer.valueOf(rhs.getProductID()).compareTo(lhs.getProductID()));
                }
            }
        });
        // The sorted list is kept as is; setProductsAccess can later replace it with a list in any
        // order.
        this.productsAccess = productAccessList;

        // Memberships follow the same rules as products, keyed by membership ID instead of product
        // ID.
        Collections.sort(membershipAccessList, new Comparator<ONXMembershipAccess>() {
            @Override
            public int compare(ONXMembershipAccess lhs, ONXMembershipAccess rhs) {

                // NOTE: We sort the list in the reverse order - descending
                // If both are expired and have expiration dates, sort by expiration date, otherwise by membership id
                if ( (lhs.getExpirationDate() == null) || rhs.getExpirationDate() == null ) {
                    return (Integer.valueOf(rhs.getMembershipID()).compareTo(lhs.getMembershipID()));
                } else if ( lhs.isExpired() && rhs.isExpired() ) {
                    return rhs.getExpirationDate().compareTo(lhs.getExpirationDate());
                } else { // At least one is not expired, sort by the membership id
                    return (Integer.valueOf(rhs.getMembershipID()).compareTo(lhs.getMembershipID()));
                }
            }
        });
        this.membershipsAccess = membershipAccessList;

        // Gson maps the nested TrialData object onto the private holder, whose keys match the
        // top-level fields, and its two values are then copied onto this object.
        TrialData trialData = ONXServiceJsonParser.getGson().fromJson(responseJson.getAsJsonObject("TrialData"), TrialData.class);
        this.trialCount = trialData.trialCount;
        this.trialExpiration = trialData.trialExpiration;
    }

    /**
     * Looks for the layer first in product records and then in membership records, fills each
     * non-null holder with the chosen record's details, and grants access only when a record was
     * found and is not expired. A membership replaces a matching product only if no product
     * matched, the product has no expiration date, or the membership expires later. For example, a
     * product that expired last week loses to a membership expiring next month, so the result is
     * true.
     */
    public boolean canAccessLayerID(int layerID, Holder<Boolean> expired, Holder<Date> expirationDate,
                             Holder<Boolean> trial, Holder<Boolean> purchased, Context context) {

        boolean lExpired = false;
        boolean lTrial = false;
        boolean lPurchased = false;
        Date lExpiration = null;

        if(productsAccess != null) {
            // The labelled break leaves both loops at the first bundle that contains the layer, so
            // later product records are never examined.
            productsSearchLoop: for( ONXProductAccess pae : productsAccess) {
                List<ONXBundle> bundles = pae.getBundles();
                if(bundles != null) {
                    for(ONXBundle bundle : bundles ) {
                        if(bundle.containsLayer(layerID)) {
                            lPurchased = true;
                            // Trial is true only for the Trial subscription type; every other
                            // type, including null, gives false.
                            lTrial = (pae.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial);
                            lExpiration = pae.getExpirationDate();
                            lExpired = pae.isExpired();
                            break productsSearchLoop;
                        }
                    }//for
                }
            }//for
        }

        if(membershipsAccess != null) {
            // Each membership's bundles come from its lazily cached database lookups, so the first
            // scan can query the database.
            membershipsSearchLoop: for( ONXMembershipAccess pae : membershipsAccess) {

                List<ONXBundle> bundles = pae.getBundles();
                if(bundles != null) {
                    for(ONXBundle bundle : bundles ) {
                        if(bundle.containsLayer(layerID)) {

                            // Do not overwrite an already found purchase with an expiration date
                            // unless this membership expires after it
                            if ( !lPurchased || lExpiration == null
                                    || ((pae.getExpirationDate() != null) && (pae.getExpirationDate().after(lExpiration))) ) {

                                lPurchased = true;
                                lTrial = (pae.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial);
                                lExpiration = pae.getExpirationDate();
                                lExpired = pae.isExpired();
                            }
                            // The search ends at the first membership containing the layer even
                            // when it did not replace the product result, so later memberships are
                            // not compared.
                            break membershipsSearchLoop;
                        }
                    }//for
                }

            }//for
        }

        if(expired != null) expired.value = lExpired;
        if(trial != null) trial.value = lTrial;
        if(purchased != null) purchased.value = lPurchased;
        if(expirationDate != null) expirationDate.value = lExpiration;

        // A purchased but expired record returns false while the holders report purchased and
        // expired as true, which lets callers tell an expired purchase from no purchase at all.
        return lPurchased && !lExpired;
    }

    /**
     * Matches the bundle ID against the bundle ID lists of each record's product or products,
     * without loading the bundles themselves. It returns true at the first unexpired match. An
     * expired match sets the expired holder to true and the search goes on, so a later valid
     * record still grants access.
     */
    public boolean canAccessBundle(ONXBundle bundleToCheck, Holder<Boolean> expired, Context context) {

        boolean result = true;

        if(productsAccess != null) {

            for( ONXProductAccess pae : productsAccess) {
                ONXProduct product = pae.getProduct();

                if (product != null) {
                    List<Integer> bundleIDs = product.getBundleIDs();
                    if (bundleIDs != null) {
                        for (Integer bundleID : bundleIDs) {
                            if (bundleID == bundleToCheck.getBundleId()) {

                                // Access found
                                if (!pae.isExpired()) {
                                    // Access is valid
                                    if (expired != null) expired.value = null;
                                    return result;

                                } else {
                                    // Access expired
                                    if (expired != null) expired.value = true;
                                }

                            }
                        }//for
                    }
                }

            }//for
        }

        // Memberships are reached only when no unexpired product record matched the bundle.
        if(membershipsAccess != null) {
            for( ONXMembershipAccess pae : membershipsAccess) {

                List<ONXProduct> products = pae.getProducts();

                for (ONXProduct product : products) {

                    if (product != null) {

                        List<Integer> bundleIDs = product.getBundleIDs();

                        if (bundleIDs != null) {

                            for (Integer bundleID : bundleIDs) {

                                if (bundleID == bundleToCheck.getBundleId()) {

                                    // Access found
                                    if (!pae.isExpired()) {
                                        // Access is valid
                                        if (expired != null) expired.value = false;
                                        return result;

                                    } else {
                                        // Access expired
                                        if (expired != null) expired.value = true;
                                    }

                                }

                            } // for

                        }
                    }

                } // for

            } // for
        }

        // No unexpired match was found; the expired holder keeps true if any expired match was
        // seen, and is otherwise left unchanged.
        return false;
    }

    /**
     * The set is loaded once per object and is not reloaded, so later database changes are not
     * seen by this instance.
     */
    public boolean isLayerFree(int layerID, Context context) {
        if(freeLayerIDs == null) {
            freeLayerIDs = ONXDBLayer.getFreeLayerIDs(ONXDBHelper.getInstance());
        }
        return freeLayerIDs.contains(layerID);
    }

    /**
     * This is cached the same way as the free set, in its own field, so each of the two sets costs
     * one database query at most.
     */
    public boolean isLayerFreeOnly(int layerID, Context context) {
        if(freeOnlyLayerIDs == null) {
            freeOnlyLayerIDs = ONXDBLayer.getFreeOnlyLayerIDs(ONXDBHelper.getInstance());
        }
        return freeOnlyLayerIDs.contains(layerID);
    }

    public List<ONXProductAccess> getProductsAccess() {
        return productsAccess;
    }

    /**
     * The list is stored unsorted, so the access checks scan it in the order the caller gave.
     */
    public void setProductsAccess(List<ONXProductAccess> productsAccess) {
        this.productsAccess = productsAccess;
    }

    public List<ONXMembershipAccess> getMembershipsAccess() {
        return membershipsAccess;
    }

    public void setMembershipsAccess(List<ONXMembershipAccess> membershipsAccess) {
        this.membershipsAccess = membershipsAccess;
    }

    public int getTrialCount() {
        return trialCount;
    }

    public void setTrialCount(int trialCount) {
        this.trialCount = trialCount;
    }

    public Date getTrialExpiration() {
        return trialExpiration;
    }

    public void setTrialExpiration(Date trialExpiration) {
        this.trialExpiration = trialExpiration;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /**
     * The trial data
     */
    private static class TrialData {
        /**
         * Number of times that user can download free trial editions of bundles
         */
        @SerializedName("TrialCount")
        public int trialCount;
        /**
         * Expiration of user's trial count
         */
        @SerializedName("TrialExpiration")
        public Date trialExpiration;
    }

} // class
