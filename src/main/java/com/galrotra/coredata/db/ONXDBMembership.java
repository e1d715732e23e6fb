/*
 * Keeps memberships and their product links in the Memberships and MembershipProducts tables and
 * mirrors the memberships in a static map keyed by membership ID. Reads load the whole table into
 * the map once through fillCache and are then served from the map alone. updateMemberships runs
 * all of one call's writes inside a single transaction and updates the map as it goes. On an
 * SQLiteException it empties the map so the next read reloads it. Product IDs are stored only in
 * the link table and are attached to the cached memberships while the cache is filled.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.ONXMembershipType;
import com.galrotra.coredata.ONXProductModel;
import com.galrotra.coredata.memberships.ONXMembership;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Class for interaction with a local membership via the DB. */ 
public class ONXDBMembership {
    private static final String TAG = "ONXDBMembership";

    /**
     * Shared by all callers; the synchronized map guards single operations, while
     * updateMemberships and fillCache are also serialized on the class lock because both are
     * synchronized static methods.
     */
    private static Map<Integer, ONXMembership> cache = Collections.synchronizedMap(new HashMap<Integer, ONXMembership>());
    /**
     * Set by fillCache and cleared only when an update fails, so otherwise the Memberships table
     * is not read again.
     */
    private static volatile boolean isCacheFilled = false;

    private static void updateMembershipsInternal(List<ONXMembership> membershipList, List<Integer> userMembershipIds, ONXDBHelper onxDBHelper) {
        // The map must be complete before rows change, because the steps below write their results
        // straight into it.
        if (!isCacheFilled) {
            fillCache(onxDBHelper);
        }
        if (userMembershipIds != null) {
            List<Integer> membershipIdsToRemove = new ArrayList<>();
            for (ONXMembership membership : cache.values()) {
            }
            // remove ids
            for (Integer membershipId : membershipIdsToRemove) {
                deleteMembership(membershipId, onxDBHelper);
            }
        }

        // Update / insert memberships in the list
        for (ONXMembership membership : membershipList) {
            // Memberships with no update type are skipped.
            if (membership.getUpdateType() != null) {
                switch (membership.getUpdateType()) {
                    case ONXObjectUpdateTypeCreate:
                    case ONXObjectUpdateTypeUpdate:
                    case ONXObjectUpdateTypePartial:
                        ContentValues values = getContentValuesForMembership(membership);
                        // An update keyed by MembershipID is tried first, and an insert happens
                        // only when no row matched, so create, update and partial changes all take
                        // the same path.
                        boolean updated = onxDBHelper.update("Memberships", values, "MembershipID = ?",
                                new String[]{Integer.toString(membership.getMembershipID())}) > 0;
                        if (!updated) {
                            onxDBHelper.insertOrThrow("Memberships", null, values);
                        }

                        // Save product bundles for current membership
                        deleteFromMembershipProducts(membership.getMembershipID(), onxDBHelper);
                        // The membership's old links were just deleted, so this product list fully
                        // replaces what the link table held for it.
                        for (Integer productId : membership.getProductIDs()) {
                            ContentValues valuesBundle = new ContentValues(2);
                            valuesBundle.put("MembershipID", membership.getMembershipID());
                            valuesBundle.put("ProductID", productId);
                            onxDBHelper.insertOrThrow("MembershipProducts", null, valuesBundle);
                        }

                        // The map keeps the given object itself, so later changes the caller makes
                        // to it show through cached reads.
                        cache.put(membership.getMembershipID(), membership);
                        break;
                    case ONXObjectUpdateTypeDelete:
                        // Removes the membership from the map, its row and all of its product
                        // links.
                        deleteMembership(membership.getMembershipID(), onxDBHelper);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void deleteMembership(int membershipID, ONXDBHelper onxDBHelper) {
        cache.remove(membershipID);
        onxDBHelper.delete("Memberships", "MembershipID = ?", new String[]{Integer.toString(membershipID)});
        deleteFromMembershipProducts(membershipID, onxDBHelper);
    }

    private static int deleteFromMembershipProducts(int membershipID, ONXDBHelper onxDBHelper) {
        return onxDBHelper.delete("MembershipProducts", "MembershipID = ?",
                new String[]{Integer.toString(membershipID)});
    }

    /** Updates the list of memberships in the given local DB and returns true if successful. */
    public static synchronized boolean updateMemberships(final List<ONXMembership> memberships,
                                                         final List<Integer> userMemberships,
                                                         final ONXDBHelper coreDataDB) {
        boolean result = true;

        try {
            // All writes of one call share one transaction, and an SQLiteException thrown inside
            // it reaches the catch below.
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {
                    updateMembershipsInternal(memberships, userMemberships, coreDataDB);
                    return null;
                }
            });
        } catch (SQLiteException ex) {
            Log.e(TAG, "Error updating memberships.", ex);
            // The map may hold entries that were put during the failed call, so it is emptied and
            // the flag is cleared, which makes the next read reload everything from the table.
            isCacheFilled = false;
            cache.clear();
            result = false;
        }

        return result;
    }

    /** Updates a single membership in the local DB and returns true if successful. */
    public static boolean updateMembership(ONXMembership membership, ONXDBHelper coreDataDB) {
        // Passing null for the user membership IDs skips the removal step, so only this one
        // membership is written.
        return updateMemberships(Arrays.asList(membership), null, coreDataDB);
    }

    /** Retrieves a saved ONXMembership with the given membership id. */
    public static ONXMembership getMembershipWithMembershipID(int membershipID, ONXDBHelper coreDataDB) {
        if (!isCacheFilled) {
            fillCache(coreDataDB);
        }

        // Served only from the cache; an ID that is not present is logged and gives null.
        ONXMembership membership = cache.get(membershipID);
        if (membership == null) {
            Log.d("Membership", "Membership not found " + Integer.toString(membershipID));
        }
        return membership;
    }

    /** Retrieves all memberships saved in the DB. */
    public static List<ONXMembership> getMemberships(ONXDBHelper coreDataDB) {
        if (!isCacheFilled) {
            fillCache(coreDataDB);
        }
        // Returns a copy of the values, so callers can change the list without touching the map;
        // the order follows the hash map, not Position.
        return new ArrayList<>(cache.values());
    }

    /** Saves the expiration warning flag of the given membership to the local DB and the cache. */
    public static void updateMembershipExpirationWarning(ONXMembership membership, ONXDBHelper coreDataDB) {
        ContentValues values = new ContentValues();
        values.put("ShowExpirationWarning", membership.isShowExpirationWarning());
        // The table row is written first; an ID with no row changes nothing in the table.
        coreDataDB.update("Memberships", values, "MembershipID = ?",
                new String[] {Integer.toString(membership.getMembershipID())});

        if (!isCacheFilled) {
            fillCache(coreDataDB);
        }
        // The cached object is changed in place so reads agree with the table without a reload.
        ONXMembership cachedMember = cache.get(membership.getMembershipID());
        cachedMember.setShowExpirationWarning(membership.isShowExpirationWarning());
    }

    /**
     * Called once per MembershipProducts row. It scans every given membership and appends the
     * row's product ID to each one whose ID matches, creating the list on first use because
     * membershipFromCursor leaves it unset.
     */
    private static void parseMembershipProductsResult(List<ONXMembership> memberships, Cursor cursor) {

        int membershipID = cursor.getInt(0);
        int productID = cursor.getInt(1);

        for (ONXMembership membership : memberships) {
            if (membership.getMembershipID() == membershipID) {

                // Prepare products list
                if (membership.getProductIDs() == null) {
                    membership.setProductIDs(new ArrayList<Integer>());
                }
                // Save product ID
                membership.getProductIDs().add(productID);
            }
        }
    }

    /**
     * Returns membership IDs, ordered by position, whose region is among the given region IDs.
     * Memberships without a region are included unless excludeItemsWithoutRegion is set.
     */
    public static List<Integer> getMembershipIDsWithRegionIDs(final Collection<Integer> regionIDs,
                                                              final boolean excludeItemsWithoutRegion,
                                                              ONXDBHelper coreDataDB) {
        List<Integer> productIDs = null;
        // Example: with regionIDs {5} and rows (1, NULL), (2, 5), (3, 7), the result is [1, 2], or
        // [2] when excludeItemsWithoutRegion is set.
        productIDs = coreDataDB.getCursor("SELECT MembershipID, RegionUID FROM Memberships " +
                "ORDER BY Position", null, new DatabaseHelper.CursorFill<List<Integer>>() {
            @Override
            public List<Integer> FillByCursor(Cursor c) {
                List<Integer> selectedMembershipIDs = new ArrayList<Integer>();
                if (c.moveToFirst()) {
                    do {
                        int membershipID = c.getInt(0);
                        // Filter by region if needed
                        if (c.isNull(1)) {
                            if (!excludeItemsWithoutRegion) {
                                selectedMembershipIDs.add(membershipID);
                            }
                        } else {
                            int regionID = c.getInt(1);
                            if (regionIDs.contains(regionID)) {
                                selectedMembershipIDs.add(membershipID);
                            }
                        }
                    } while (c.moveToNext());
                }
                return selectedMembershipIDs;
            }
        });
        return productIDs;
    }

    private static ContentValues getContentValuesForMembership(ONXMembership membership) {

        ContentValues values = new ContentValues();

        values.put("MembershipID", membership.getMembershipID());
        values.put("MembershipType", membership.getMembershipType().getId());
        values.put("Name", membership.getName());
        values.put("Description", membership.getDesc());
        values.put("Position", membership.getPosition());
        // A null RegionUID is stored as NULL, which getMembershipIDsWithRegionIDs treats as having
        // no region.
        values.put("RegionUID", membership.getRegionUID());
        values.put("Enabled", ONXDBUtils.booleanToInt(membership.isEnabled()));
        values.put("Model", membership.getProductModel().getId());
        values.put("InAppProductIdentifier", membership.getInAppProductIdentifier(false));
        values.put("SubscriptionMonths", membership.getSubscriptionMonths());
        values.put("SubscriptionDays", membership.getSubscriptionDays());
        values.put("AvailableForPurchase", membership.isAvailableForPurchase());
        // Every create, update or partial write sets the warning flag back to true, whatever the
        // object holds; only updateMembershipExpirationWarning stores another value.
        values.put("ShowExpirationWarning", true);
        // Stored as an ISO 8601 string, which membershipFromCursor parses back.
        values.put("DateUpdated", TSFormatHelper.DateFormat.GetISO8601(membership.getDateUpdated()));
        values.put("ThumbnailLink", membership.getThumbnailLink());

        return values;
    }

    /**
     * The method is synchronized and checks the flag again, so concurrent first reads load the
     * table only once.
     */
    private synchronized static void fillCache(ONXDBHelper coreDB) {
        if (!isCacheFilled) {
            boolean filled = coreDB.getCursor("SELECT " +
                                                          "MembershipID, MembershipType, Name, Description, Position, " +
                                                          "RegionUID, Enabled, Model, InAppProductIdentifier, " +
                                                          "SubscriptionMonths, SubscriptionDays, AvailableForPurchase, " +
                                                          "ShowExpirationWarning, DateUpdated, ThumbnailLink " +
                                                          "FROM Memberships", null, new DatabaseHelper.CursorFill<Boolean>() {
                @Override
                public Boolean FillByCursor(Cursor c) {
                    if (c.moveToFirst()) {
                        do {
                            ONXMembership membership = membershipFromCursor(c);
                            cache.put(membership.getMembershipID(), membership);
                        } while (c.moveToNext());
                    }
                    return true;
                }
            });

            // Product links are read only when at least one membership was loaded.
            if (!cache.isEmpty()) {
                coreDB.getCursor("SELECT MembershipID, ProductID FROM MembershipProducts",
                        null, new DatabaseHelper.CursorFill<Void>() {
                    @Override
                    public Void FillByCursor(Cursor c) {
                        if (c.moveToFirst()) {
                            do {
                                // A new copy of the cached values is made for each link row, so
                                // the cost grows with links times memberships.
                                parseMembershipProductsResult(new ArrayList<>(cache.values()), c);
                            } while (c.moveToNext());
                        }
                        return null;
                    }
                });
            }
            // The flag is set only after both queries finish, so a reader that sees it set finds
            // the memberships and their product lists already in place.
            isCacheFilled = filled;
        }
    }

    private static ONXMembership membershipFromCursor(Cursor c) {
        ONXMembership membership = new ONXMembership();
        // Indexes follow the column order of the SELECT in fillCache; RegionUID is checked with
        // isNull so that a missing region comes back as null rather than 0.
        membership.setMembershipID(c.getInt(0));
        membership.setMembershipType(ONXMembershipType.fromValue(c.getInt(1)));
        membership.setName(c.isNull(2) ? null : c.getString(2));
        membership.setDesc(c.isNull(3) ? null : c.getString(3));
        membership.setPosition(c.getInt(4));
        membership.setRegionUID(c.isNull(5) ? null : c.getInt(5));
        membership.setEnabled(ONXDBUtils.intToBoolean(c.getInt(6)));
        membership.setProductModel(ONXProductModel.fromValue(c.getInt(7)));
        membership.setInAppProductIdentifier(c.isNull(8) ? null : c.getString(8));
        membership.setSubscriptionMonths(c.getInt(9));
        membership.setSubscriptionDays(c.getInt(10));
        membership.setAvailableForPurchase(ONXDBUtils.intToBoolean(c.getInt(11)));
        membership.setShowExpirationWarning(ONXDBUtils.intToBoolean(c.getInt(12)));
        membership.setDateUpdated(TSFormatHelper.DateFormat.GetISO8601(c.getString(13)));
        membership.setThumbnailLink(c.isNull(14) ? null : c.getString(14));

        return membership;
    }

}
