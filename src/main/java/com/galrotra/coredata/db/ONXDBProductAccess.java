/*
 * Keeps a user's product access rows and their recurring billing rows in step with a list from the
 * caller, and reads them back as ONXProductAccess objects. updateProductAccess runs the sync in a
 * transaction. Inside it, updateProductAccessInternal compares stored product IDs with the new
 * list and deletes, updates or inserts rows. For each access that carries billings, it calls
 * updateProductRecurringBillingInternal, which does the same comparison by subscription ID. After
 * the transaction, only the newly inserted accesses drive layer-access and account-state updates
 * through ONXUserHelper. The two read methods share the cursor mappers at the end, whose column
 * indexes must match the order of each SELECT.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.access.ONXRecurringBilling;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.user.ONXUserHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ONXDBProductAccess {

    private static final String TAG = "ONXDBProductAccess";

    /**
     * Returns only the accesses that got a new row, not the updated ones. Example: stored product
     * IDs 1, 2 and 3 with a new list holding 2 and 4 deletes 1 and 3 along with their billing
     * rows, updates 2, inserts 4 and returns the access for 4. An empty list deletes every access
     * row of the user and returns an empty list.
     */
    private static List<ONXProductAccess> updateProductAccessInternal(List<ONXProductAccess> productsAccess, int userID, ONXDBHelper coreDB) {
        List<ONXProductAccess> insertedAccesses = new ArrayList<>();

        // This is read once, before any write, so productIDs holds only the rows present before
        // this call; the exists check in the loop below relies on that snapshot.
        List<Integer> productIDs = coreDB.getCursor("SELECT ProductID FROM ProductsAccessUser WHERE UserID = ?",
                new String[] {
                        Integer.toString(userID)
                }, new DatabaseHelper.CursorFill<List<Integer>>() {
                    @Override
                    public List<Integer> FillByCursor(Cursor cursor) {
                        List<Integer> selectedIDs = new ArrayList<>(0);

                        if(cursor.moveToFirst()) {
                            do {
                                selectedIDs.add(cursor.getInt(0));
                            } while (cursor.moveToNext());
                        }
                        return selectedIDs;
                    }
                }
        );

        // This set gives constant-time lookups while finding stored rows that are absent from the
        // new list.
        Set<Integer> insertIDs = new HashSet<>();
        for (ONXProductAccess productAccess : productsAccess) {
            insertIDs.add(productAccess.getProductID());
        }

        for(Integer dbProductId : productIDs) {
            if(!insertIDs.contains(dbProductId)) {
                coreDB.delete("ProductsAccessUser", "UserID = ? AND ProductID = ?",
                        new String[] {
                                Integer.toString(userID),
                                Integer.toString(dbProductId)
                        });
                // The billing rows of a removed product are deleted too, so no billing row
                // outlives its access row.
                coreDB.delete("ProductsRecurringBillingUser",
                        "UserID = ? AND ProductID = ?",
                        new String[] {
                                Integer.toString(userID),
                                Integer.toString(dbProductId)
                        });
            }
        }

        for(ONXProductAccess productAccess : productsAccess) {
            boolean productAccessExists = productIDs.contains(productAccess.getProductID());
            // The user ID is set on the caller's object before values are built, because
            // getContentValuesForProductAccess takes the UserID column from the object.
            productAccess.setUserID(userID);
            ContentValues productAccessValues = getContentValuesForProductAccess(productAccess);

            if(productAccessExists) {
                coreDB.update("ProductsAccessUser", productAccessValues, "UserID = ? AND ProductID = ?",
                        new String[] {
                                Integer.toString(userID),
                                Integer.toString(productAccess.getProductID())
                        });
            } else {
                // insertOrThrow raises an SQLiteException when the insert fails, and that
                // exception reaches the catch in updateProductAccess.
                coreDB.insertOrThrow("ProductsAccessUser", null, productAccessValues);
                insertedAccesses.add(productAccess);
            }
            // A null billing list leaves this product's stored billing rows as they are, while an
            // empty list deletes them all.
            if(productAccess.getRecurringBillings() != null) {
                updateProductRecurringBillingInternal(productAccess, userID, coreDB);
            }
        }

        return insertedAccesses;
    }

    /**
     * Precondition: getRecurringBillings() must be non-null, because building insertIDs iterates
     * it; updateProductAccessInternal calls this only in that case. Example: stored subscriptions
     * 10 and 11 with new billings 11 and 12 delete 10, update 11 and insert 12.
     */
    private static void updateProductRecurringBillingInternal(ONXProductAccess productAccess, int userID, ONXDBHelper coreDB) {

        List<Integer> subscriptionIDs = coreDB.getCursor("SELECT SubscriptionID FROM ProductsRecurringBillingUser " +
                        "WHERE UserID = ? AND ProductID = ?",
                new String[] {
                        Integer.toString(userID),
                        Integer.toString(productAccess.getProductID())
                        }, new DatabaseHelper.CursorFill<List<Integer>>() {
                    @Override
                    public List<Integer> FillByCursor(Cursor cursor) {
                        List<Integer> selectedIDs = new ArrayList<>(0);

                        if(cursor.moveToFirst()) {
                            do {
                                selectedIDs.add(cursor.getInt(0));
                            } while (cursor.moveToNext());
                        }
                        return selectedIDs;
                    }
                }
        );

        Set<Integer> insertIDs = new HashSet<>();
        for (ONXRecurringBilling recurringBilling : productAccess.getRecurringBillings()) {
            insertIDs.add(recurringBilling.getSubscriptionID());
        }

        // Delete all stored subscriptions that are not in the new list
        for(Integer dbSubscriptionId : subscriptionIDs) {
            if(!insertIDs.contains(dbSubscriptionId)) {
                coreDB.delete("ProductsRecurringBillingUser", "UserID = ? AND ProductID = ? AND SubscriptionID = ?", new String[]{
                        Integer.toString(userID),
                        Integer.toString(productAccess.getProductID()),
                        Integer.toString(dbSubscriptionId)
                });
            }
        }

        if(productAccess.getRecurringBillings() != null) {
            for(ONXRecurringBilling recurringBilling : productAccess.getRecurringBillings()) {
                boolean recurringBillingExists = subscriptionIDs.contains(recurringBilling.getSubscriptionID());
                // The product and user IDs come from the arguments, not from the billing object.
                ContentValues recurringBillingValues = getContentValuesForRecurringBilling(recurringBilling, productAccess.getProductID(), userID);

                if(recurringBillingExists) {
                    coreDB.update("ProductsRecurringBillingUser", recurringBillingValues, "UserID = ? AND ProductID = ? AND SubscriptionID = ?",
                            new String[] {
                                    Integer.toString(userID),
                                    Integer.toString(productAccess.getProductID()),
                                    Integer.toString(recurringBilling.getSubscriptionID())
                            });
                } else {
                    coreDB.insertOrThrow(
                            "ProductsRecurringBillingUser", null, recurringBillingValues);
                }
            }
        }

    }

    /**
     * Returns true only when the transaction body finished without an SQLiteException; other
     * exceptions propagate. The ONXUserHelper follow-up runs after the transaction has returned,
     * so it is not part of it.
     */
    public static boolean updateProductAccess(final List<ONXProductAccess> productsAccess,
                                              final int userID,
                                              final ONXDBHelper coreDataDB) {
        final List<ONXProductAccess> insertedAccesses = new ArrayList<>();
        
        boolean success = false;

        try {
            // The transaction is opened on ONXDBHelper.getInstance() while the statements inside
            // use coreDataDB, so both must refer to the same database for the writes to share this
            // transaction.
            ONXDBHelper.getInstance().executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {
                    // insertedAccesses is filled only after the internal sync returns, so an
                    // exception thrown inside it leaves the list empty and the loop below then
                    // does nothing.
                    insertedAccesses.addAll(updateProductAccessInternal(productsAccess, userID, coreDataDB));
                    return null;
                }
            });
            success = true;
        } catch (SQLiteException e) {
            Log.e(TAG, "Error updating product access.", e);
        }

        // Only newly inserted accesses reach this loop; updated and deleted ones trigger no
        // layer-access or account-state change here.
        for (ONXProductAccess access: insertedAccesses) {
             //Update layer Access for all bundles of the inserted product access
            ONXUserHelper.getInstance().updateLayerAccess(access.getBundles(),userID);

            //Do not update User Account State if the user is Elite
            if (ONXUserHelper.getInstance().getAccountStateForUser(userID) != ONXAccountState.ONXElite) {
                ONXProduct product = access.getProduct();
                // An access without a product object skips the state update, but its layer access
                // was still updated above.
                if (product != null) {
                    ONXUserHelper.getInstance().updateUserState(product, userID);
                }
            }
        }

        return success;
    }

    /**
     * Returns the user's accesses with the latest expiration first, each with its billings
     * attached, or an empty list when there are none. The INNER JOIN drops any access row whose
     * ProductID has no row in Products.
     */
    public static List<ONXProductAccess> getProductsAccessForUser(int userID, ONXDBHelper coreDataDB) {
        List<ONXProductAccess> productAccesses = coreDataDB.getCursor("SELECT pa.ProductID, " +
                "pa.UserID, " +
                "pa.ExpirationDate, " +
                "pa.InAppTransactionID, " +
                "pa.SubscriptionID, " +
                "pa.SubscriptionType, " +
                "pa.PurchaseDate " +
                "FROM ProductsAccessUser AS pa INNER JOIN Products p on p.ProductID = pa.ProductID " +
                "WHERE pa.UserID = ? ORDER BY pa.ExpirationDate DESC",
                new String[] {
                        Integer.toString(userID)
                },  new DatabaseHelper.CursorFill<List<ONXProductAccess>>() {
                    @Override
                    public List<ONXProductAccess> FillByCursor(Cursor cursor) {
                        List<ONXProductAccess> selectedProductAccesses = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            do {
                                ONXProductAccess productAccess = productAccessFromCursor(cursor);
                                selectedProductAccesses.add(productAccess);
                            } while (cursor.moveToNext());
                        }
                        return selectedProductAccesses;
                    }
                });

        // Billing rows are grouped by ProductID in one query instead of one query per access.
        // Example: rows for products 5, 5 and 7 give the map {5: [a, b], 7: [c]}.
        Map<Integer, List<ONXRecurringBilling>> recurringBillings = coreDataDB.getCursor("SELECT ProductID, " +
                "ExpirationDate, " +
                "InAppTransactionID, " +
                "SubscriptionID, " +
                "SubscriptionType, " +
                "LastRenewDate " +
                "FROM ProductsRecurringBillingUser WHERE UserID = ?", new String[] {
                Integer.toString(userID)
        }, new DatabaseHelper.CursorFill<Map<Integer,List<ONXRecurringBilling>>>() {
            @Override
            public Map<Integer,List<ONXRecurringBilling>> FillByCursor(Cursor cursor) {
                Map<Integer,List<ONXRecurringBilling>> recurringBillings = new HashMap<>();

                if(cursor.moveToFirst()) {
                    do {
                        Pair<Integer, ONXRecurringBilling> billingPair = recurringBillingFromCursor(cursor);
                        List<ONXRecurringBilling> recurringBillingsForProduct = recurringBillings.get(billingPair.first);

                        if(recurringBillingsForProduct == null) {
                            recurringBillingsForProduct = new ArrayList<>();
                            recurringBillings.put(billingPair.first, recurringBillingsForProduct);
                        }

                        recurringBillingsForProduct.add(billingPair.second);
                    } while(cursor.moveToNext());
                }

                return recurringBillings;
            }
        });

        // Set the recurring bills to the products access
        for (ONXProductAccess productAccess : productAccesses) {
            // An access with no billing rows gets an empty list rather than null, so callers can
            // iterate without a null check.
            List<ONXRecurringBilling> recurringBillingsForProduct = new ArrayList<>();
            if(recurringBillings.containsKey(productAccess.getProductID())) {
                recurringBillingsForProduct = recurringBillings.get(productAccess.getProductID());
            }
            productAccess.setRecurringBillings(recurringBillingsForProduct);
        }

        return productAccesses;
    }

    /**
     * When several rows match, this returns the one with the latest ExpirationDate; it returns
     * null when none match. Unlike getProductsAccessForUser, it makes no join with Products.
     */
    public static ONXProductAccess getProductsAccessForUserAndProduct(int userID, int productID, ONXDBHelper coreDataDB) {

        ONXProductAccess productAccess = coreDataDB.getCursor("SELECT ProductID, " +
                "UserID, " +
                "ExpirationDate, " +
                "InAppTransactionID, " +
                "SubscriptionID, " +
                "SubscriptionType, " +
                "PurchaseDate " +
                "FROM ProductsAccessUser " +
                "WHERE UserID = ? AND ProductID = ? ORDER BY ExpirationDate DESC",
        new String[] {
                Integer.toString(userID),
                Integer.toString(productID)
        }, new DatabaseHelper.CursorFill<ONXProductAccess>() {
            @Override
            public ONXProductAccess FillByCursor(Cursor cursor) {
                return cursor.moveToFirst() ? productAccessFromCursor(cursor) : null;
            }
        });

        List<ONXRecurringBilling> recurringBillings = coreDataDB.getCursor("SELECT ProductID, " +
                "ExpirationDate, " +
                "InAppTransactionID, " +
                "SubscriptionID, " +
                "SubscriptionType, " +
                "LastRenewDate " +
                "FROM ProductsRecurringBillingUser WHERE UserID = ? AND ProductID = ?", new String[] {
                Integer.toString(userID),
                Integer.toString(productID)
        }, new DatabaseHelper.CursorFill<List<ONXRecurringBilling>>() {
            @Override
            public List<ONXRecurringBilling> FillByCursor(Cursor cursor) {
                List<ONXRecurringBilling> recurringBillings = new ArrayList<>();
                if(cursor.moveToFirst()) {
                    do {
                        // Only the billing is kept; the product ID in the pair is already known
                        // from the argument.
                        recurringBillings.add(recurringBillingFromCursor(cursor).second);
                    } while(cursor.moveToNext());
                }
                return recurringBillings;
            }
        });

        // Billings are attached only when an access row exists; otherwise null is returned and the
        // billing list is not used.
        if (productAccess != null) {
            productAccess.setRecurringBillings(recurringBillings);
        }
        return productAccess;
    }

    /**
     * Maps an access to the ProductsAccessUser columns. Dates are written as strings by
     * TSFormatHelper.DateFormat.GetISO8601, and a null date stays SQL NULL;
     * productAccessFromCursor reads them back with the String overload. getSubscriptionType() must
     * be non-null, because its id is stored without a check.
     */
    private static ContentValues getContentValuesForProductAccess(ONXProductAccess productAccess) {
        ContentValues values = new ContentValues();
        values.put("ProductID", productAccess.getProductID());
        values.put("UserID", productAccess.getUserID());
        values.put("ExpirationDate", productAccess.getExpirationDate() == null ? null : TSFormatHelper.DateFormat.GetISO8601(productAccess.getExpirationDate()));
        values.put("InAppTransactionID", productAccess.getInAppTransactionID());
        values.put("SubscriptionID", productAccess.getSubscriptionID());
        values.put("SubscriptionType", productAccess.getSubscriptionType().getId());
        values.put("PurchaseDate", productAccess.getPurchaseDate() != null ?
                TSFormatHelper.DateFormat.GetISO8601(productAccess.getPurchaseDate()) : null);

        return values;
    }

    /**
     * Builds a ProductsRecurringBillingUser row with the same date and null handling as
     * getContentValuesForProductAccess. The subscription type must be non-null here as well.
     */
    private static ContentValues getContentValuesForRecurringBilling(ONXRecurringBilling recurringBilling, int productID, int userID) {
        ContentValues values = new ContentValues();
        values.put("ProductID", productID);
        values.put("UserID", userID);
        values.put("ExpirationDate", recurringBilling.getExpirationDate() == null ? null : TSFormatHelper.DateFormat.GetISO8601(recurringBilling.getExpirationDate()));
        values.put("InAppTransactionID", recurringBilling.getInAppTransactionID());
        values.put("SubscriptionID", recurringBilling.getSubscriptionID());
        values.put("SubscriptionType", recurringBilling.getSubscriptionType().getId());
        values.put("LastRenewDate", recurringBilling.getLastRenewDate() != null ?
                TSFormatHelper.DateFormat.GetISO8601(recurringBilling.getLastRenewDate()) : null);
        return values;
    }

    /**
     * Column indexes 0 to 6 follow the SELECT order ProductID, UserID, ExpirationDate,
     * InAppTransactionID, SubscriptionID, SubscriptionType, PurchaseDate used by both read
     * methods. Changing a query's column order breaks this mapping.
     */
    private static ONXProductAccess productAccessFromCursor(Cursor cursor) {
        ONXProductAccess productAccess = new ONXProductAccess();
        productAccess.setProductID(cursor.getInt(0));
        productAccess.setUserID(cursor.getInt(1));
        productAccess.setExpirationDate(cursor.isNull(2) ? null : TSFormatHelper.DateFormat.GetISO8601(cursor.getString(2)));
        productAccess.setInAppTransactionID(cursor.isNull(3) ? null : cursor.getString(3));
        // A NULL SubscriptionID becomes null rather than 0, because isNull is checked before
        // getInt.
        productAccess.setSubscriptionID(cursor.isNull(4) ? null : cursor.getInt(4));
        productAccess.setSubscriptionType( ONXProductSubscriptionType.fromValue(cursor.getInt(5)));
        productAccess.setPurchaseDate(!cursor.isNull(6) ?
                TSFormatHelper.DateFormat.GetISO8601(cursor.getString(6)) : null);
        return productAccess;
    }

    /**
     * Expects ProductID, ExpirationDate, InAppTransactionID, SubscriptionID, SubscriptionType and
     * LastRenewDate at indexes 0 to 5. The product ID is returned beside the billing in a Pair
     * because no product ID is set on the billing here, and getProductsAccessForUser groups the
     * billings by that ID.
     */
    private static Pair<Integer,ONXRecurringBilling> recurringBillingFromCursor(Cursor cursor) {
        ONXRecurringBilling recurringBilling = new ONXRecurringBilling();
        int productID = cursor.getInt(0);
        recurringBilling.setExpirationDate( cursor.isNull(1) ? null : TSFormatHelper.DateFormat.GetISO8601(cursor.getString(1)));
        recurringBilling.setInAppTransactionID(cursor.isNull(2) ? null : cursor.getString(2));
        recurringBilling.setSubscriptionID(cursor.isNull(3) ? null : cursor.getInt(3));
        recurringBilling.setSubscriptionType(ONXProductSubscriptionType.fromValue(cursor.getInt(4)));
        recurringBilling.setLastRenewDate(!cursor.isNull(5) ? TSFormatHelper.DateFormat.GetISO8601(cursor.getString(5)) : null);
        return new Pair<>(productID, recurringBilling);
    }
}
