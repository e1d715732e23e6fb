/*
 * Stores and reads one user's access record, which is split across product access, membership
 * access and a UserAccess row holding trial data. Writing goes through the two access helpers
 * first and then upserts the UserAccess row inside a write transaction. Reading assembles the same
 * three parts into a new ONXAccess. Failures are logged rather than thrown, so callers get false
 * from updateAccess or a partly filled object from getAccessForUserID.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.briritia.utils.Log;
import com.galrotra.coredata.access.ONXAccess;

import java.util.Date;

public class ONXDBAccess {

    private static final String TAG = "ONXDBAccess";

    /**
     * Returns true only when product access, membership access and the UserAccess row were all
     * written. Because the && short-circuits, a failed product update skips the membership update,
     * and either failure leaves the UserAccess row untouched. Any exception from the transaction
     * is logged and yields false.
     */
    public static boolean updateAccess(final ONXAccess access, final Date lastResponseUpdateDate, final ONXDBHelper coreDataDB) {

        boolean result = false;

        // 1. Update Product Access
        // 2. Update Membership Access
        // 3. Update User Access

        if(ONXDBProductAccess.updateProductAccess(access.getProductsAccess(), access.getUserID(), coreDataDB)
                && ONXDBMembershipAccess.updateMembershipAccess(access.getMembershipsAccess(), access.getUserID(), coreDataDB))
        {

            try {
                coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                    @Override
                    public Void execute() {
                        ONXDBAccess.updateAccessInternal(access, lastResponseUpdateDate, coreDataDB);
                        return null;
                    }
                });
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "updateAccess failed " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Upserts by first asking whether a UserAccess row exists for the user, then either updating
     * that row or inserting a new one; insertOrThrow lets an insert failure reach the transaction
     * in updateAccess.
     */
    private static void updateAccessInternal(final ONXAccess access, final Date lastResponseUpdateDate, final ONXDBHelper coreDataDB) {

        // check if the record already exists
        boolean exists = coreDataDB.getCursor("SELECT UserID FROM UserAccess WHERE UserID = ?", new String[] { String.valueOf(access.getUserID()) },
                new DatabaseHelper.CursorFill<Boolean>()
                {
                    @Override
                    public Boolean FillByCursor(Cursor cursor) {
                        return cursor.moveToFirst();
                    }
                });

        // if the record already exists, update it
        if (exists) {
            coreDataDB.update("UserAccess", getContentValuesForAccess(access, lastResponseUpdateDate, false), "UserID = ?", new String[] { String.valueOf(access.getUserID()) });
        } else { // otherwise insert
            coreDataDB.insertOrThrow("UserAccess", null, getContentValuesForAccess(access, lastResponseUpdateDate, true));
        }
    }


    /**
     * The UserID column is added only for inserts; an update selects its row through the WHERE
     * clause and leaves the key alone. Dates are written as ISO 8601 strings, the same form
     * getAccessForUserID parses back.
     */
    private static ContentValues getContentValuesForAccess(ONXAccess access, Date lastResponseUpdateDate, boolean includeID) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("TrialCount", access.getTrialCount());
        contentValues.put("TrialExpiration", TSFormatHelper.DateFormat.GetISO8601(access.getTrialExpiration()));
        contentValues.put("DateUpdated", TSFormatHelper.DateFormat.GetISO8601(lastResponseUpdateDate));
        if (includeID) {
            contentValues.put("UserID", access.getUserID());
        }

        return contentValues;
    }

    /**
     * Always returns an object for the requested user ID. When no UserAccess row exists, or the
     * read fails, the trial fields keep whatever value ONXAccess starts with.
     */
    public static ONXAccess getAccessForUserID(final int userID, final ONXDBHelper coreDataDB) {
        final ONXAccess access = new ONXAccess();
        access.setUserID(userID);

        access.setProductsAccess(ONXDBProductAccess.getProductsAccessForUser(userID, coreDataDB));
        access.setMembershipsAccess(ONXDBMembershipAccess.getMembershipAccessForUser(userID, coreDataDB));

        try {
            coreDataDB.executeInTransaction(false, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {

                    coreDataDB.getCursor("SELECT TrialCount, TrialExpiration FROM UserAccess WHERE UserID = ?", new String[]{String.valueOf(userID)},
                        new DatabaseHelper.CursorFill<Void>() {
                            @Override
                            public Void FillByCursor(Cursor cursor) {
                                if (cursor.moveToFirst()) {
                                    access.setTrialCount(cursor.getInt(0));
                                    access.setTrialExpiration(TSFormatHelper.DateFormat.GetISO8601(cursor.getString(1)));
                                }
                                return null;
                            }
                        });
                    return null;

                }
            });

        } catch (Exception e) {
            Log.e(TAG, "getAccessForUserID");
        }


        return access;
    }


}
