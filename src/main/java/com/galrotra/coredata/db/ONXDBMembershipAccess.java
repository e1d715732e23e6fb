/*
 * Keeps a user's membership access rows and their recurring-billing rows in the local SQLite store
 * in step with lists held in memory, and reads them back as objects. A write runs inside one
 * transaction. It loads the stored membership IDs for the user and deletes rows missing from the
 * new list, together with their billing rows. It then updates existing rows or inserts new ones,
 * and does the same for each membership's billing rows, keyed by subscription ID. Reads load
 * membership rows first, then billing rows grouped by membership ID, and attach each group to its
 * membership through fixed column positions that must match the SELECT order.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.access.ONXMembershipAccess;
import com.galrotra.coredata.access.ONXRecurringBilling;
import com.galrotra.coredata.user.ONXUserHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods and no instance state; every method takes the ONXDBHelper to use, so
 * the caller chooses the database.
 */
public class ONXDBMembershipAccess {
    final private static String TAG = "ONXDBMembershipAccess";

    /**
     * Synchronizes the stored membership access of the user with the given list.
     * @return the membership access entries that were newly inserted
     */
    private static List<ONXMembershipAccess> updateMembershipAccessInternal(final List<ONXMembershipAccess> membershipAccess, final int userID, final ONXDBHelper coreDB) {
        // Only newly inserted entries end up here; updated entries are not returned, so the caller
        // can act on new memberships alone.
        List<ONXMembershipAccess> insertedAccesses = new ArrayList<>();

        // Load IDs of the membership access belonging to the user in database
        final Set<Integer> membershipIDs = coreDB.getCursor("SELECT MembershipID FROM MembershipsAccessUser WHERE UserID = ?", new String[] { Integer.toString(userID) }, new DatabaseHelper.CursorFill<Set<Integer>>() {
            @Override
            public Set<Integer> FillByCursor(Cursor cursor) {
                // A Set is used so the lookups below are constant-time; this snapshot also decides
                // update versus insert later.
                final Set<Integer> selectedIDs = new HashSet<>(0);
                if (cursor.moveToFirst()) {
                    do {
                        selectedIDs.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
                return selectedIDs;
            }
        });

        Set<Integer> insertIDs = new HashSet<>(); // Mebership IDs to be inserted (or updated)
        for (ONXMembershipAccess productAccess : membershipAccess) {
            insertIDs.add(productAccess.getMembershipID());
        }

        // Delete membership access excluded from the data
        for (Integer dbMembershipId : membershipIDs) {
            // Example: stored IDs {1, 2, 3} and incoming {2, 4} delete rows 1 and 3 here; the loop
            // below then updates 2 and inserts 4, and only the entry for 4 is returned.
            if (!insertIDs.contains(dbMembershipId)) {
                coreDB.delete("MembershipsAccessUser", "UserID = ? AND MembershipID = ?", new String[] { Integer.toString(userID), Integer.toString(dbMembershipId) });
                // Billing rows of a removed membership are deleted with it, since the
                // per-membership billing sync runs only for memberships still in the list.
                coreDB.delete("MembershipsRecurringBillingUser", "UserID = ? AND MembershipID = ?", new String[] { Integer.toString(userID), Integer.toString(dbMembershipId) });
            }
        }

        // Upsert data to the membership access table
        for (ONXMembershipAccess accessToUpsert : membershipAccess) {
            // Existence is judged against the IDs read before any writes, so an insert made
            // earlier in this loop does not turn a later entry into an update.
            final boolean membershipAccessExists = membershipIDs.contains(accessToUpsert.getMembershipID());

            // The userID argument overrides whatever user ID the object carried; this changes the
            // caller's object before the ContentValues are built from it.
            accessToUpsert.setUserID(userID);
            final ContentValues values = getContentValuesForMembershipAccess(accessToUpsert);
            if (membershipAccessExists) { // Update
                coreDB.update("MembershipsAccessUser", values, "UserID = ? AND MembershipID = ?", new String[]{Integer.toString(userID), Integer.toString(accessToUpsert.getMembershipID())});
            } else {  // Insert
                // insertOrThrow raises on a failed insert, so the remaining entries are not
                // processed and the exception leaves this method.
                coreDB.insertOrThrow("MembershipsAccessUser", null, values);
                insertedAccesses.add(accessToUpsert);
            }

            // A null billing list leaves this membership's stored billing rows untouched, while an
            // empty list makes the helper delete all of them.
            if (accessToUpsert.getRecurringBillings() != null) {
                updateMembershipRecurringBillingInternal(accessToUpsert, userID, coreDB);
            }
        }

        return insertedAccesses;
    }

    /**
     * Runs the same diff one level down, scoped to one user and membership: it keys billing rows
     * by subscription ID, deletes those no longer listed, then updates or inserts each listed
     * entry. Expects a non-null billing list, which the caller checks before calling.
     */
    private static void updateMembershipRecurringBillingInternal(ONXMembershipAccess membershipAccess, final int userID, ONXDBHelper coreDB) {
        // A List is used here, so each contains check below is linear in the number of stored
        // billing rows.
        final List<Integer> subscriptionIDs = coreDB.getCursor("SELECT SubscriptionID FROM MembershipsRecurringBillingUser WHERE UserID = ? AND MembershipID = ?", new String[]{Integer.toString(userID), Integer.toString(membershipAccess.getMembershipID())}, new DatabaseHelper.CursorFill<List<Integer>>() {
            @Override
            public List<Integer> FillByCursor(Cursor cursor) {
                final List<Integer> selectedIDs = new ArrayList<>(0);
                if (cursor.moveToFirst()) {
                    do {
                        selectedIDs.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
                return selectedIDs;
            }
        });

        Set<Integer> insertIDs = new HashSet<>(); // Subscription IDs to be inserted (or updated)
        for (ONXRecurringBilling recurringBilling : membershipAccess.getRecurringBillings()) {
            insertIDs.add(recurringBilling.getSubscriptionID());
        }

        for (Integer dbSubscriptionId : subscriptionIDs) {
            if (!insertIDs.contains(dbSubscriptionId)) {
                // The delete is scoped by all three keys, so rows of other memberships that share
                // the subscription ID stay.
                coreDB.delete("MembershipsRecurringBillingUser", "UserID = ? AND MembershipID = ? AND SubscriptionID = ?", new String[] { Integer.toString(userID), Integer.toString(membershipAccess.getMembershipID()), Integer.toString(dbSubscriptionId) });
            }
        }

        if (membershipAccess.getRecurringBillings() != null) {
            for (ONXRecurringBilling recurringBilling : membershipAccess.getRecurringBillings()) {
                // As in the membership sync, existence comes from the snapshot taken before any
                // writes.
                final boolean recurringBillingExists = subscriptionIDs.contains(recurringBilling.getSubscriptionID());

                // Membership and user IDs are taken from the arguments rather than from the
                // billing object, tying each row to its parent access row.
                final ContentValues values = getContentValuesForRecurringBilling(recurringBilling, membershipAccess.getMembershipID(), userID);
                if (recurringBillingExists) {
                    coreDB.update("MembershipsRecurringBillingUser", values, "UserID = ? AND MembershipID = ? AND SubscriptionID = ?", new String[]{Integer.toString(userID), Integer.toString(membershipAccess.getMembershipID()), Integer.toString(recurringBilling.getSubscriptionID())});
                } else {
                    coreDB.insertOrThrow("MembershipsRecurringBillingUser", null, values);
                }
            }
        }
    }

    /**
     * Updates the data for membership access
     * @param membershipAccess list of up-to-date values
     * @param userID the ID of the user to update the access for
     * @param coreDataDB db helper object
     */
    public static boolean updateMembershipAccess(final List<ONXMembershipAccess> membershipAccess, final int userID, final ONXDBHelper coreDataDB) {
        // Filled inside the transaction body and read after it; it is a final local so the
        // anonymous class can reach it.
        List<ONXMembershipAccess> insertedAccesses = new ArrayList<>();
        boolean success = false;
        try {
            // Every delete, update and insert on both tables runs inside this single transaction
            // body.
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {
                    insertedAccesses.addAll(updateMembershipAccessInternal(membershipAccess, userID, coreDataDB));
                    return null;
                }
            });
            // Reached only if the transaction call returns without throwing; only SQLiteException
            // is caught, and other exceptions propagate to the caller.
            success = true;
        } catch (SQLiteException e) {
            Log.e(TAG, "Error updating product access.", e);
        }
        // Layer access is updated after and outside the transaction call, once per newly inserted
        // membership, using that membership's bundles. If the internal sync threw, addAll never
        // ran and this loop does nothing.
        for (ONXMembershipAccess insertedAccess : insertedAccesses) {
            ONXUserHelper.getInstance().updateLayerAccess(insertedAccess.getBundles(), userID);
        }
        return success;
    }

    /***
     * Returns all membership access for a given user
     * @param userID the ID of the current user to load the access for
     * @param coreDataDB db helper object
     * @return list of membership access objects
     */
    public static List<ONXMembershipAccess> getMembershipAccessForUser(int userID, ONXDBHelper coreDataDB) {
        // The column order in this SELECT must match the index walk in membershipAccessFromCursor.
        final List<ONXMembershipAccess> membershipsAccesses = coreDataDB.getCursor(
                "SELECT MembershipID, UserID, ExpirationDate, InAppTransactionID, SubscriptionID, SubscriptionType, PurchaseDate " +
                        " FROM MembershipsAccessUser WHERE UserID = ? ORDER BY ExpirationDate DESC",
                new String[] { Integer.toString(userID) },
                new DatabaseHelper.CursorFill<List<ONXMembershipAccess>>() {
                    @Override
                    public List<ONXMembershipAccess> FillByCursor(Cursor cursor) {
                        final List<ONXMembershipAccess> selectedMembershipAccesses = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            do {
                                final ONXMembershipAccess membershipAccess = membershipAccessFromCursor(cursor);
                                selectedMembershipAccesses.add(membershipAccess);
                            } while (cursor.moveToNext());
                        }
                        return selectedMembershipAccesses;
                    }
                });

        // Load recurring billing for the membership accesses
        final Map<Integer, List<ONXRecurringBilling>> recurringBillings = coreDataDB.getCursor(
                "SELECT MembershipID, ExpirationDate, InAppTransactionID, SubscriptionID, SubscriptionType, LastRenewDate " +
                        " FROM MembershipsRecurringBillingUser WHERE UserID = ?",
                new String[] { Integer.toString(userID) },
                new DatabaseHelper.CursorFill<Map<Integer, List<ONXRecurringBilling>>>() {
                    @Override
                    public Map<Integer, List<ONXRecurringBilling>> FillByCursor(Cursor cursor) {
                        // Billing rows are grouped by membership ID from one query for the whole
                        // user, rather than one query per membership.
                        final Map<Integer, List<ONXRecurringBilling>> result = new HashMap<>();
                        if (cursor.moveToFirst()) {
                            do {
                                final Pair<Integer, ONXRecurringBilling> recurringBillingPair = recurringBillingFromCursor(cursor);
                                // Example: rows for memberships 5, 7, 5 give {5: [a, c], 7: [b]},
                                // and each list keeps cursor order.
                                List<ONXRecurringBilling> recurringBillingsForMembership = result.get(recurringBillingPair.first);
                                if (recurringBillingsForMembership == null) {
                                    recurringBillingsForMembership = new ArrayList<>();
                                    result.put(recurringBillingPair.first, recurringBillingsForMembership);
                                }
                                recurringBillingsForMembership.add(recurringBillingPair.second);
                            } while (cursor.moveToNext());
                        }
                        return result;
                    }
                });

        //update recurring billing for each membership access
        for (ONXMembershipAccess membershipAccess : membershipsAccesses) {
            // Memberships without billing rows get an empty list, not null, so callers can iterate
            // without a check; billing rows whose membership has no access row are dropped.
            List<ONXRecurringBilling> recurringBillingsForMembership = new ArrayList<>();
            if (recurringBillings.containsKey(membershipAccess.getMembershipID())) {
                recurringBillingsForMembership = recurringBillings.get(membershipAccess.getMembershipID());
            }
            membershipAccess.setRecurringBillings(recurringBillingsForMembership);
        }

        return membershipsAccesses;
    }


    /**
     * Returns the membership access for a given user and membership
     * @param userID the ID of the current user to load the access for
     * @param coreDataDB db helper object
     * @return the membership access object, or null if none is stored
     */
    public static ONXMembershipAccess getMembershipsAccessForUserAndMembership(int userID, int membershipID, ONXDBHelper coreDataDB) {
        // Only the first row is used; if the pair has several rows, the ORDER BY makes it the one
        // whose ExpirationDate text sorts highest.
        final ONXMembershipAccess membershipAccess = coreDataDB.getCursor(
                "SELECT MembershipID, UserID, ExpirationDate, InAppTransactionID, SubscriptionID, SubscriptionType, PurchaseDate " +
                        " FROM MembershipsAccessUser WHERE UserID = ? AND MembershipID = ? ORDER BY ExpirationDate DESC",
                new String[] { Integer.toString(userID), Integer.toString(membershipID) },
                new DatabaseHelper.CursorFill<ONXMembershipAccess>() {
                    @Override
                    public ONXMembershipAccess FillByCursor(Cursor cursor) {
                        return cursor.moveToFirst() ? membershipAccessFromCursor(cursor) : null;
                    }
                });

        // Load recurring billing for the membership access
        final List<ONXRecurringBilling> recurringBillings = coreDataDB.getCursor(
                "SELECT MembershipID, ExpirationDate, InAppTransactionID, SubscriptionID, SubscriptionType, LastRenewDate " +
                        " FROM MembershipsRecurringBillingUser WHERE UserID = ? AND MembershipID = ?",
                new String[] { Integer.toString(userID), Integer.toString(membershipID) },
                new DatabaseHelper.CursorFill<List<ONXRecurringBilling>>() {
                    @Override
                    public List<ONXRecurringBilling> FillByCursor(Cursor cursor) {
                        final List<ONXRecurringBilling> result = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            do {
                                // The pair's membership ID is ignored here because the query
                                // already filters on it.
                                result.add(recurringBillingFromCursor(cursor).second);
                            } while (cursor.moveToNext());
                        }
                        return result;
                    }
                });
        // Returns null when no access row exists; a found access always gets a non-null, possibly
        // empty, billing list.
        if (membershipAccess != null) {
            membershipAccess.setRecurringBillings(recurringBillings);
        }

        return membershipAccess;
    }

    /**
     * Dates are stored as ISO 8601 text through TSFormatHelper and absent dates as SQL NULL; the
     * subscription type is stored as its numeric ID, which the cursor readers map back with
     * fromValue.
     */
    private static ContentValues getContentValuesForMembershipAccess(final ONXMembershipAccess access) {
        final ContentValues values = new ContentValues();
        values.put("MembershipID", access.getMembershipID());
        values.put("UserID", access.getUserID());
        values.put("ExpirationDate", access.getExpirationDate() == null ? null : TSFormatHelper.DateFormat.GetISO8601(access.getExpirationDate()));
        values.put("InAppTransactionID", access.getInAppTransactionID());
        values.put("SubscriptionID", access.getSubscriptionID());
        values.put("SubscriptionType", access.getSubscriptionType().getId());
        values.put("PurchaseDate", access.getPurchaseDate() != null ? TSFormatHelper.DateFormat.GetISO8601(access.getPurchaseDate()) : null);
        return values;
    }

    /**
     * productID is written to the MembershipID column, and both IDs come from the arguments
     * because the billing object carries no membership of its own here.
     */
    private static ContentValues getContentValuesForRecurringBilling(final ONXRecurringBilling recurringBilling, final int productID, final int userID) {
        final ContentValues values = new ContentValues();
        values.put("MembershipID", productID);
        values.put("UserID", userID);
        values.put("ExpirationDate", recurringBilling.getExpirationDate() == null ? null : TSFormatHelper.DateFormat.GetISO8601(recurringBilling.getExpirationDate()));
        values.put("InAppTransactionID", recurringBilling.getInAppTransactionID());
        values.put("SubscriptionID", recurringBilling.getSubscriptionID());
        values.put("SubscriptionType", recurringBilling.getSubscriptionType().getId());
        values.put("LastRenewDate", recurringBilling.getLastRenewDate() != null ? TSFormatHelper.DateFormat.GetISO8601(recurringBilling.getLastRenewDate()) : null);
        return values;
    }


    /**
     * Reads by position, not by column name, so it depends on the exact column order of both
     * access SELECTs in this class.
     */
    private static ONXMembershipAccess membershipAccessFromCursor(final Cursor cursor) {
        final ONXMembershipAccess membershipAccess = new ONXMembershipAccess();
        // "SELECT MembershipID, UserID, ExpirationDate, InAppTransactionID, SubscriptionID, SubscriptionType, PurchaseDate "
        int i = 0;
        membershipAccess.setMembershipID(cursor.getInt(i++));
        membershipAccess.setUserID(cursor.getInt(i++));
        // Nullable columns call isNull first and advance i on a separate line, because the same
        // index is read twice; columns read once use i++ in place.
        membershipAccess.setExpirationDate(cursor.isNull(i) ? null : TSFormatHelper.DateFormat.GetISO8601(cursor.getString(i)));
        ++i;
        membershipAccess.setInAppTransactionID(cursor.isNull(i) ? null : cursor.getString(i));
        ++i;
        // A NULL SubscriptionID is kept as null rather than read as a number.
        membershipAccess.setSubscriptionID(cursor.isNull(i) ? null : cursor.getInt(i));
        ++i;
        membershipAccess.setSubscriptionType(ONXProductSubscriptionType.fromValue(cursor.getInt(i++)));
        membershipAccess.setPurchaseDate(!cursor.isNull(i) ? TSFormatHelper.DateFormat.GetISO8601(cursor.getString(i)) : null);

        return membershipAccess;
    }

    /**
     * The membership ID is returned as the first element of the pair; it is not set on the recurring billing.
     */
    private static Pair<Integer, ONXRecurringBilling> recurringBillingFromCursor(final Cursor cursor) {
        //    "SELECT MembershipID, ExpirationDate, InAppTransactionID, SubscriptionID, SubscriptionType, LastRenewDate "
        final ONXRecurringBilling recurringBilling = new ONXRecurringBilling();
        // Column 0 must be MembershipID in both billing SELECTs; a caller that already filters by
        // membership uses only the pair's second element.
        int i = 0;
        final int membershipID = cursor.getInt(i++);
        recurringBilling.setExpirationDate(cursor.isNull(i) ? null : TSFormatHelper.DateFormat.GetISO8601(cursor.getString(i)));
        ++i;
        recurringBilling.setInAppTransactionID(cursor.isNull(i) ? null : cursor.getString(i));
        ++i;
        recurringBilling.setSubscriptionID(cursor.isNull(i) ? null : cursor.getInt(i));
        ++i;
        recurringBilling.setSubscriptionType(ONXProductSubscriptionType.fromValue(cursor.getInt(i++)));
        // LastRenewDate is the last column, so i is not advanced after it.
        recurringBilling.setLastRenewDate(!cursor.isNull(i) ? TSFormatHelper.DateFormat.GetISO8601(cursor.getString(i)) : null);

        return new Pair<>(membershipID, recurringBilling);
    }


}
