/*
 * Serves as a lazily created singleton over static database accessors for per-user data: layer
 * access, region states, favourites, account tier, friend-referral promotions and tags.
 * initializeExistingUser merges the bundles from a user's product and membership access, can
 * record a region state for each product, and hands the bundles to updateLayerAccess, which
 * expands them to layers and rewrites the stored user layers. The layer and basemap getters load
 * catalogue rows and then overlay the stored per-user selection, favourite and transparency
 * settings onto them. getAccountStateForUser derives a tier from stored access records, and the
 * remaining methods pass promotion and tag records through to the database.
 */
package com.galrotra.coredata.user;

import android.content.Context;

import com.briritia.utils.collections.CollectionUtils;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXMembershipAccess;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.bundles.ONXBundle;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLayer;
import com.galrotra.coredata.db.ONXDBMembershipAccess;
import com.galrotra.coredata.db.ONXDBProductAccess;
import com.galrotra.coredata.db.ONXDBPromotion;
import com.galrotra.coredata.db.ONXDBTag;
import com.galrotra.coredata.db.ONXDBUserLayer;
import com.galrotra.coredata.db.ONXDBUserPromotion;
import com.galrotra.coredata.db.ONXDBUserState;
import com.galrotra.coredata.db.ONXDBUserTag;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.layer.ONXUserLayer;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.promotions.ONXPromotion;
import com.galrotra.coredata.promotions.ONXPromotionType;
import com.galrotra.coredata.promotions.ONXUserPromotion;
import com.galrotra.coredata.regions.ONXUserState;
import com.galrotra.coredata.tag.ONXTag;
import com.galrotra.coredata.tag.ONXUserTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper for the user layers, states, tags and account state
 */
public class ONXUserHelper {

    /**
     * Set on the first getInstance call and reused after that; the helper keeps no other state, so
     * all data lives in the database.
     */
    private static ONXUserHelper instance;

    public static ONXUserHelper getInstance() {
        if (instance == null) {
            instance = new ONXUserHelper();
        }

        return instance;
    }

    private ONXUserHelper() {
    }

    /**
     * Indicates, if the user layers are already initialized
     *
     * @param userId the user to check for
     */
    public boolean isUserLayersInitialized(final int userId) {
        return ONXDBUserLayer.isUserInitialized(userId, ONXDBHelper.getInstance());
    }

    /**
     * Retrieves list of all stored user layers for given user from DB
     *
     * @return List of user layers
     */
    public List<ONXUserLayer> getUserLayers(final int userID) {
        return ONXDBUserLayer.getUserLayersForUserID(userID, ONXDBHelper.getInstance());
    }


    /**
     * Null access lists are skipped. Bundles are collected in a set, so a bundle reached through
     * both a product and a membership is processed once, by the set's equality. Region states come
     * only from products, never from memberships. When there is no access at all,
     * updateLayerAccess still runs with an empty set.
     */
    public void initializeExistingUser(final ONXAccess access, boolean saveStates) {

        final Set<ONXBundle> bundles = new HashSet<>();
        final List<ONXProductAccess> productsAccess = access.getProductsAccess();
        final List<ONXMembershipAccess> membershipsAccess = access.getMembershipsAccess();
        if (productsAccess != null) {
            for (ONXProductAccess pa : productsAccess) {
                final List<ONXBundle> paBundles = pa.getBundles();
                if (paBundles != null) {
                    bundles.addAll(paBundles);
                }

                // updateUserState writes nothing unless the product exists and is available for
                // purchase.
                if (saveStates) {
                    updateUserState(pa.getProduct(), access.getUserID());
                }
            }
        }
        if (membershipsAccess != null) {
            for (ONXMembershipAccess ma : membershipsAccess) {
                final List<ONXBundle> maBundles = ma.getBundles();
                if (maBundles != null) {
                    bundles.addAll(maBundles);
                }
            }
        }

        updateLayerAccess(bundles, access.getUserID());
    }

    /**
     * Merges the layers of every bundle, so each bundle's getLayers must be non-null. Only layers
     * that are both free-only and GMU are dropped. Example: layers A (free-only, GMU), B
     * (free-only, not GMU) and C (neither) give user layers for B and C only. The result replaces
     * the user's stored layers in one call.
     */
    public void updateLayerAccess(final Collection<ONXBundle> bundles, final int userID) {
        Set<ONXLayer> layers = new HashSet<>();

        for (ONXBundle bundle : bundles) {
            layers.addAll(bundle.getLayers());
        }

        List<ONXUserLayer> userLayers = new ArrayList<>();
        for (ONXLayer layer : layers) {
            // Skip GMU layers that are free-only
            if (layer.isFreeOnly()) {
                if (layer.isGmu()) {
                    continue;
                }
            }

            userLayers.add(new ONXUserLayer(layer, userID));
        }

        // Save the layers to the database
        ONXDBUserLayer.updateUserLayers(userID, userLayers, ONXDBHelper.getInstance());
    }

    /**
     * Returns user favorites layers
     *
     * @param checkUserStates if user has any of the regions and respecting state layers
     * @return  layer ids that match the user favs
     */
    public Set<Integer> getFavoriteUserLayers(final int userID, final boolean checkUserStates) {

        // With checkUserStates false, every favourite found in the layer table is returned. With
        // it true, a favourite under the header "State Layers" (case-insensitive) also needs its
        // region UID among the user's states. Example: a favourite state layer for region 12 and
        // user states {5} gives no entry for that layer.
        Set<Integer> favoriteUserLayerIDs = new HashSet<>();

        List<ONXUserLayer> userLayers = ONXDBUserLayer.getUserLayersForUserID(userID, ONXDBHelper.getInstance());
        Set<Integer> userStatesIDs = getUserStateIDs(userID);

        for (ONXUserLayer userLayer : userLayers) {
            boolean includeLayer = false;

            // A user layer whose layer row no longer exists is skipped, not reported.
            final ONXLayer layer = ONXDBLayer.getLayerWithLayerID(userLayer.getLayerID(), ONXDBHelper.getInstance());
            if (layer == null) {
                continue;
            }

            if (checkUserStates) {
                // The layer's header must be non-null here.
                if (layer.getHeader().equalsIgnoreCase("State Layers")) {
                    if (userLayer.isFavorite()) {
                        if (userStatesIDs.contains(layer.getRegionUID())) {
                            includeLayer = true;
                        } else {
                            includeLayer = false;
                        }
                    } else {
                        includeLayer = false;
                    }
                } else if (userLayer.isFavorite()) {
                    includeLayer = true;
                }
            } else if (userLayer.isFavorite()) {
                includeLayer = true;
            }

            if (includeLayer) {
                favoriteUserLayerIDs.add(userLayer.getLayerID());
            }
        }

        return favoriteUserLayerIDs;
    }

    /**
     * The basemaps come from the given helper. When that helper is null, the user overlay is
     * skipped.
     */
    public List<ONXLayer> getBasemaps(final int userID, final ONXDBHelper coreDataHelper) {
        List<ONXLayer> basemaps = ONXDBLayer.getBasemaps(coreDataHelper);

        // Assign user settings
        copyCustomLayerSettings(basemaps, userID, coreDataHelper);

        return basemaps;
    }

    /**
     * Returns the catalogue basemap, with the user's stored settings applied if a user-layer row
     * exists for it.
     */
    public ONXLayer getBasemapWithLayerID(final int layerID, final int userID, final ONXDBHelper coreDataHelper) {
        ONXLayer basemap = ONXDBLayer.getBasemapWithLayerID(layerID, coreDataHelper);

        // Assign user settings
        copyCustomLayerSettings(basemap, userID, coreDataHelper);

        return basemap;

    }

    /**
     * Same as getBasemaps but for the regular layer list; each returned object is changed in
     * place.
     */
    public List<ONXLayer> getLayers(final int userID, final ONXDBHelper coreDataHelper) {
        List<ONXLayer> layers = ONXDBLayer.getLayers(coreDataHelper);

        // Assign user settings
        copyCustomLayerSettings(layers, userID, coreDataHelper);

        return layers;
    }

    /**
     * The lookup result may be null; copyCustomLayerSettings ignores a null layer.
     */
    public ONXLayer getLayerWithLayerID(final int layerID, final int userID, final ONXDBHelper coreDataHelper) {
        ONXLayer layer = ONXDBLayer.getLayerWithLayerID(layerID, coreDataHelper);

        // Assign user settings
        copyCustomLayerSettings(layer, userID, coreDataHelper);

        return layer;

    }

    /**
     * The list must be non-null. An empty list gives null. A single entry returns its product only
     * if that product is purchasable. With more entries, the first purchasable product seeds the
     * result, and any later purchasable one replaces it only if its expiration date is strictly
     * later. Example: A purchasable, expiring in 10 days; B not purchasable, 90 days; C
     * purchasable, 30 days; the result is C's product.
     */
    public ONXProduct getLatestProduct(final List<ONXProductAccess> productsAccessList) {

        ONXProduct foundProduct = null;

        if (productsAccessList.size() == 0) {
            return null;
        }

        if (productsAccessList.size() == 1) {

            final ONXProduct product = productsAccessList.get(0).getProduct();

            if (product != null && product.isAvailableForPurchase()) {
                foundProduct = productsAccessList.get(0).getProduct();
            }

            return foundProduct;
        }

        ONXProductAccess latestProductAccess = null;

        for (ONXProductAccess productAccess : productsAccessList) {

            final ONXProduct product = productAccess.getProduct();

            // A first non-null product that is not purchasable seeds nothing, so the next
            // purchasable one becomes the seed.
            if (product != null && latestProductAccess == null) {
                if (product.isAvailableForPurchase()) {
                    latestProductAccess = productAccess;
                }
                continue;
            }

            if (product != null && latestProductAccess != null) {
                if (!product.isAvailableForPurchase()) {
                    continue;
                }
                // Both expiration dates must be non-null. On equal dates the earlier entry is
                // kept.
                if (productAccess.getExpirationDate().compareTo(latestProductAccess.getExpirationDate()) > 0) {
                    latestProductAccess = productAccess;
                }
            }

        }

        if (latestProductAccess != null) {
            return latestProductAccess.getProduct();
        }

        return null;
    }

    /**
     * Returns null when the database returns no list, and an empty set when the user has no
     * states, so callers can tell the two apart.
     */
    public Set<Integer> getUserStateIDs(final int userID) {

        Set<Integer> stateIDs = new HashSet<>();

        List<ONXUserState> userStates = ONXDBUserState.getUserStatesForUserID(userID, ONXDBHelper.getInstance());

        if (userStates == null) {
            return null;
        }

        for (ONXUserState state : userStates) {
            stateIDs.add(state.getStateID());
        }

        return stateIDs;
    }

    /**
     * Stores the state through the same update call that updateUserState uses.
     */
    public void addUserState(final ONXUserState userState) {
        ONXDBUserState.updateUserState(userState, ONXDBHelper.getInstance());
    }

    public void removeUserState(final ONXUserState userState) {
        ONXDBUserState.deleteUserState(userState, ONXDBHelper.getInstance());
    }

    /**
     * The product's region UID is stored as the user's state ID. getFavoriteUserLayers later
     * compares these IDs with layer region UIDs.
     */
    public void updateUserState(ONXProduct product, final int userID) {

        // Update state layers
        if (product != null && product.isAvailableForPurchase()) {
            int regionUID = product.getRegionUID();

            ONXDBUserState.updateUserState(new ONXUserState(userID, regionUID), ONXDBHelper.getInstance());
        }
    }

    /**
     * Memberships are checked before products, and the first unexpired paid membership decides the
     * result at once: Elite if its identifier is in the elite list, Ultimate if it matches the
     * ultimate ID, Premium otherwise. Products can then only return Premium. Other than that, an
     * active trial gives Trial, only expired records give Basic, and no usable record gives
     * Unknown. Example: an expired elite membership plus an active trial product gives Trial.
     */
    public ONXAccountState getAccountStateForUser(final int userID) {

        boolean trialFound = false;
        boolean expiredFound = false;

        // Compared against getInAppProductIdentifier(false) for each paid membership.
        List<String> eliteMembershipsList = new ArrayList<>();
        eliteMembershipsList.add("dead_end_ey");
        eliteMembershipsList.add("dead_end_em");
        eliteMembershipsList.add("hunt_elite_monthly");
        eliteMembershipsList.add("hunt_elite_yearly");

        String ultimateMembershipID = "roam_usa_membership";

        List<ONXProductAccess> productsList = ONXDBProductAccess.getProductsAccessForUser(userID, ONXDBHelper.getInstance());
        List<ONXMembershipAccess> membershipsList = ONXDBMembershipAccess.getMembershipAccessForUser(userID, ONXDBHelper.getInstance());

        if (membershipsList != null) {
            for (ONXMembershipAccess ma : membershipsList) {
                ONXAccountState state = ONXAccountState.ONXBasic;
                if (ma.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeIAPAndroid ||
                        ma.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeIAPApple ||
                        ma.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeWeb ||
                        ma.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeWebAndroid ||
                        ma.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeWebApple ||
                        ma.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTest
                        ) {
                    ONXMembership membership = ma.getMembership();
                    // An unexpired paid membership with no membership object skips both identifier
                    // checks and counts as Premium.
                    if (membership != null && eliteMembershipsList.contains(membership.getInAppProductIdentifier(false)) && !ma.isExpired()) {
                        return ONXAccountState.ONXElite;
                    } else if (membership != null && membership.getInAppProductIdentifier(false).equals(ultimateMembershipID) && !ma.isExpired()) {
                        return ONXAccountState.ONXUltimate;
                    } else if (!ma.isExpired()) {
                        state = ONXAccountState.ONXPremium;
                        return state;
                    } else {
                        expiredFound = true;
                    }
                } else if (ma.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial) {
                    if (!ma.isExpired()) {
                        trialFound = true;
                    } else {
                        expiredFound = true;
                    }
                }
            }
        }


        if (productsList != null) {
            for (ONXProductAccess pa : productsList) {
                ONXAccountState state = ONXAccountState.ONXBasic;
                if (pa.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeIAPAndroid ||
                        pa.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeIAPApple ||
                        pa.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeWeb ||
                        pa.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeWebAndroid ||
                        pa.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeWebApple ||
                        pa.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTest
                        ) {

                    // An unexpired paid product whose product is missing or not purchasable sets
                    // neither flag, so the loop moves on.
                    if (!pa.isExpired()) {
                        ONXProduct product = pa.getProduct();
                        if (product != null && product.isAvailableForPurchase()) {
                            state = ONXAccountState.ONXPremium;
                            return state;
                        }
                    } else {
                        expiredFound = true;
                    }
                } else if (pa.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial) {
                    if (!pa.isExpired()) {
                        trialFound = true;
                    } else {
                        expiredFound = true;
                    }
                }
            }
        }


        // An active trial outranks expired records, whatever order they appear in.
        if (trialFound) {
            return ONXAccountState.ONXTrial;
        } else if (expiredFound) {
            return ONXAccountState.ONXBasic;
        }

        return ONXAccountState.ONXUnknown;
    }


    /**
     * At least one friend-referral promotion must be stored, because the lookup result is
     * dereferenced directly. The record is stamped with the current time.
     */
    public void userCompletedFriendReferral(final int userID) {

        ONXPromotion friendReferralPromotion = loadFriendReferralPromotion(ONXPromotionType.ONXFriendReferral);
        ONXUserPromotion userPromotion = new ONXUserPromotion(userID, friendReferralPromotion.getPromotionID(), new Date());
        ONXDBUserPromotion.updateUserPromotion(userPromotion, ONXDBHelper.getInstance());
    }

    /**
     * True only when a record exists for the first friend-referral promotion and it has a
     * completion date.
     */
    public boolean didUserCompleteFriendReferral(final int userID) {
        ONXPromotion friendReferralPromotion = loadFriendReferralPromotion(ONXPromotionType.ONXFriendReferral);
        ONXUserPromotion userPromotion = ONXDBUserPromotion.getUserPromotion(userID, friendReferralPromotion.getPromotionID(), ONXDBHelper.getInstance());

        return userPromotion != null && userPromotion.getDateCompleted() != null;
    }

    /**
     * Picks the first promotion of the type in the order the database returns them. Gives null
     * when there are none.
     */
    private ONXPromotion loadFriendReferralPromotion(final ONXPromotionType promoType) {

        List<ONXPromotion> promotions = ONXDBPromotion.getPromotionsForType(promoType, ONXDBHelper.getInstance());

        if (promotions == null || promotions.size() <= 0) {
            return null;
        }
        return promotions.get(0);
    }

    /**
     * Assign user-specific layer settings
     */
    private void copyCustomLayerSettings(final List<ONXLayer> layersList, int userID, final ONXDBHelper coreDataDB) {

        // Returns without work for an empty or null list or a null helper. Otherwise each layer is
        // overlaid in place.
        if (CollectionUtils.isEmpty(layersList) || coreDataDB == null) {
            return;
        }
        for (ONXLayer layer : layersList) {
            copyCustomLayerSettings(layer, userID, coreDataDB);
        }
    }

    /**
     * The passed layer is changed in place and nothing is returned. When the layer or helper is
     * null, or the user has no stored row for this layer, the layer keeps its catalogue values.
     */
    private void copyCustomLayerSettings(final ONXLayer onxLayer, int userID, final ONXDBHelper coreDataDB) {

        if (onxLayer == null || coreDataDB == null) {
            return;
        }

        final ONXUserLayer userLayer = ONXDBUserLayer.getUserLayerWithID(onxLayer.getLayerID(), userID, coreDataDB);
        if (userLayer == null) {
            return;
        }

        // Set user settings
        onxLayer.setCustomSelected(userLayer.isSelected(), (Context) null, false);
        onxLayer.setCustomFavorite(userLayer.isFavorite(), (Context) null, false);
        onxLayer.setCustomTransparency(userLayer.getTransparency(), (Context) null, false);
    }

    /**
     * Indicates, if the user tags are already initialized
     *
     * @param userId the user to check for
     */
    public boolean isUserTagsInitialized(final int userId) {
        // Asks the tag table whether this user already has tag rows.
        return ONXDBUserTag.isUserInitialized(userId, ONXDBHelper.getInstance());
    }

    /**
     * Returns the database call's result unchanged.
     */
    public boolean updateUserTag(final ONXUserTag userTag) {
        return ONXDBUserTag.updateUserTag(userTag, ONXDBHelper.getInstance());
    }

    /**
     * Writes the whole list in one database call and returns its result.
     */
    public boolean updateUserTags(final List<ONXUserTag> userTags) {
        return ONXDBUserTag.updateUserTags(userTags, ONXDBHelper.getInstance());
    }

    /**
     * Returns early once the user is initialized. Otherwise it builds one user tag per stored tag,
     * using only the tag ID, and saves them in one batch. No write happens when no tags are
     * stored.
     */
    public void initializeUserTags(final int userID) {
        if (isUserTagsInitialized(userID)) {
            return;
        }

        // Load all tags from DB
        List<ONXTag> tags = ONXDBTag.getTags(ONXDBHelper.getInstance());

        List<ONXUserTag> userTags = new ArrayList<>();
        for (ONXTag tag : tags) {
            userTags.add(new ONXUserTag(tag.getId()));
        }

        if (userTags.size() > 0) {
            ONXDBUserTag.updateUserTags(userTags, ONXDBHelper.getInstance());
        }
    }

    /**
     * Retrieves list of all stored user tags for given user from DB
     *
     * @return List of user tags
     */
    public List<ONXUserTag> getUserTags(final int userID) {
        return ONXDBUserTag.getUserTagsForUserID(userID, ONXDBHelper.getInstance());
    }

    /**
     * The argument order is tag ID, then user ID, the same order passed to the database call.
     */
    public ONXUserTag getUserTagWithIDs(final int tagID, final int userID) {
        return ONXDBUserTag.getUserTagWithID(tagID, userID, ONXDBHelper.getInstance());

    }
}
