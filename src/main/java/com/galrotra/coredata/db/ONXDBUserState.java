/*
 * Stores and reads which states are assigned to each user in the UserStates table, one row per
 * pair of UserID and StateID. Writes go through updateUserStates, which first counts the user's
 * stored rows with getUserStatesForUserID and refuses once five are present, then inserts each
 * pair not already stored inside one transaction on the helper passed in. Reads turn each row back
 * into a user-state object through userStateFromCursor, and deletes remove either one pair or
 * every row of a user.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.galrotra.coredata.regions.ONXUserState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * API to get/update user state table in the local database
 */
public class ONXDBUserState {

    private static final String TAG = "ONXDBUserState";

    //////////////////////////
    // PUBLIC STATIC API
    //////////////////////////

    /**
     * Updates the user states to the DB.
     * Transactional operation. All or nothing.
     */
    public synchronized static boolean updateUserStates(final List<ONXUserState> userStates, final ONXDBHelper coreDataDB ) {

        // A null or empty list returns false before any query runs, the same result as a refused
        // or failed write.
        if (userStates == null || userStates.size() == 0) {
            return false;
        }

        // Make sure we do not exceed user state limit
        int userID = userStates.get(0).getUserID();
        // The limit is checked once, for the user of the first element, before the transaction
        // starts; e.g. a user with 4 stored states passes, while one with 5 returns false with
        // nothing written.
        if (userStateLimitReached(userID, coreDataDB)) {
            return false;
        }

        try {
            // The loop runs inside one transaction, and a SQLiteException raised from it reaches
            // the catch below, so the method returns false.
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {
                    for (ONXUserState userState : userStates) {
                        // Is this state already assigned to the user?
                        boolean userStateExists = coreDataDB.getCursor(
                                "SELECT StateID FROM UserStates WHERE UserID = ? AND StateID = ?",
                                new String[]{Integer.toString(userState.getUserID()), Integer.toString(userState.getStateID())},
                                new DatabaseHelper.CursorFill<Boolean>() {
                                    @Override
                                    public Boolean FillByCursor(Cursor cursor) {
                                        // Any matching row means the pair is already stored; the
                                        // selected column itself is never read.
                                        if (cursor.moveToFirst()) {
                                            return true;
                                        } else {
                                            // Not found
                                            return false;
                                        }
                                    }
                                }
                        );
                        // Only pairs missing from the table are inserted, so repeating a call with
                        // the same states leaves the table unchanged and still returns true.
                        if (!userStateExists) {
                            coreDataDB.insertOrThrow(
                                    "UserStates",
                                    null,
                                    getContentValuesForUserState(userState)
                            );
                        }
                        else {
                            Log.i(TAG, "UserState exists already");
                        }
                    }
                    return null;
                }
            });
        }
        catch (SQLiteException e) {
            Log.e(TAG, "Error updating userStates.", e);
            return false;
        }

        return true;
    }

    public static boolean updateUserState(ONXUserState userState, ONXDBHelper coreDataDB) {
        // Wraps the single state in a one-element list so the same limit check, duplicate skip,
        // transaction and class lock apply.
        return updateUserStates(Arrays.asList(userState), coreDataDB);
    }

    public static List<ONXUserState> getUserStatesForUserID(int userID, ONXDBHelper coreDataDB) {

        try {
            // Column order here must match the indices read in userStateFromCursor: UserID at 0,
            // StateID at 1.
            String sql = "SELECT UserID, StateID FROM UserStates WHERE UserID = ?";

            // Gives an empty list when the user has no rows and null only when a SQLiteException
            // is caught, so callers must handle both.
            return coreDataDB.getCursor(sql, new String[] { Integer.toString(userID) },
                    new DatabaseHelper.CursorFill<List<ONXUserState>>() {
                        @Override
                        public List<ONXUserState> FillByCursor(Cursor cursor) {

                            List<ONXUserState> userStates = new ArrayList<>();
                            if (cursor.moveToFirst()) {
                                do {
                                    ONXUserState userState = userStateFromCursor(cursor);
                                    userStates.add(userState);
                                }
                                while(cursor.moveToNext());
                            }
                            return userStates;
                        }
                    });
        }
        catch (SQLiteException e) {
            Log.e(TAG, "Error retrieving user's states", e);
            return null;
        }
    }

    public static void deleteUserState(ONXUserState userState, ONXDBHelper db) {
        // Runs outside any transaction and without the class lock; deleting a pair that is not
        // stored removes nothing.
        db.delete(
                "UserStates",
                "UserID = ? AND StateID = ?",
                new String[] { Integer.toString(userState.getUserID()), Integer.toString(userState.getStateID()) }
        );
    }

    public static void deleteUserStates(int userID, ONXDBHelper db) {
        // Removes every state row of the user, after which userStateLimitReached reports false for
        // that user again.
        db.delete(
                "UserStates",
                "UserID = ? " ,
                new String[] { Integer.toString(userID) }
        );
    }

    //////////////////////////
    /// INTERNAL METHODS
    //////////////////////////

    private static ContentValues getContentValuesForUserState(ONXUserState state) {
        ContentValues values = new ContentValues();
        values.put("UserID", state.getUserID());
        values.put("StateID", state.getStateID());
        return values;
    }

    private static ONXUserState userStateFromCursor(Cursor cursor) {
        ONXUserState userState = new ONXUserState();
        userState.setUserID(cursor.getInt(0));
        userState.setStateID(cursor.getInt(1));
        return userState;
    }

    public static boolean userStateLimitReached(int userID, ONXDBHelper coreDataDB) {
        List<ONXUserState> userStates = getUserStatesForUserID(userID, coreDataDB);

        // A failed lookup (null list) counts as the limit being reached, so a read error blocks
        // writes; with the threshold of five, 4 stored rows give false and 5 or more give true.
        if (userStates == null || userStates.size() >= 5) {
            return true;
        }
        return false;
    }
}
