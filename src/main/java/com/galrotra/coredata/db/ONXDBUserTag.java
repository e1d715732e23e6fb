/*
 * Keeps each user's per-tag Favorite and Selected flags in the UserTags table, one row per UserID
 * and TagID pair. updateUserTags upserts a list inside one transaction: it probes for the pair,
 * updates only the two flag columns of an existing row, and inserts a full row otherwise. Reads
 * build tag objects through userTagFromCursor, which depends on the column order shared by the
 * SELECT statements, while isUserInitialized treats the presence of any tag row as the user being
 * set up. Flags are stored as 0 or 1 through ONXDBUtils.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.galrotra.coredata.tag.ONXUserTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * API to get/update user tag table in the local database
 */
public class ONXDBUserTag {

    private static final String TAG = "ONXDBUserTag";

    //////////////////////////
    // PUBLIC STATIC API
    //////////////////////////

    /**
     * Updates the user tag to the DB.
     * Transactional operation. All or nothing.
     */
    public synchronized static boolean updateUserTags(final List<ONXUserTag> userTags, final ONXDBHelper coreDataDB ) {
        // There is no limit check here; a SQLiteException raised inside the transaction is caught
        // below and turns into false.
        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {
                    // Each element picks update or insert on its own, e.g. tag 7 already stored
                    // for user 3 gets its flags overwritten, while tag 8 not yet stored for that
                    // user gets a new row.
                    for (ONXUserTag userTag : userTags) {
                        // What record do we need to update?
                        boolean userTagExists = coreDataDB.getCursor(
                                "SELECT Selected FROM UserTags WHERE UserID = ? AND TagID = ?",
                                new String[]{Integer.toString(userTag.getUserID()),
                                        Integer.toString(userTag.getTagID())},
                                new DatabaseHelper.CursorFill<Boolean>() {
                                    @Override
                                    public Boolean FillByCursor(Cursor cursor) {
                                        if (cursor.moveToFirst()) {
                                            return true;
                                        } else {
                                            // Not found
                                            return false;
                                        }
                                    }
                                }
                        );

                        // An existing row is updated with the flags only, so its UserID and TagID
                        // stay as they are.
                        if (userTagExists) {
                            coreDataDB.update(
                                    "UserTags",
                                    getContentValuesForuserTag(userTag, false),
                                    "UserID = ? AND TagID = ?",
                                    new String[] { Integer.toString(userTag.getUserID()), Integer.toString(userTag.getTagID()) }
                            );
                        }
                        else {
                            // New rows need the key columns as well, hence includePrimaryKeys is
                            // true here.
                            coreDataDB.insertOrThrow(
                                    "UserTags",
                                    null,
                                    getContentValuesForuserTag(userTag, true)
                            );
                        }
                    }
                    return null;
                }
            });
        }
        catch (SQLiteException e) {
            Log.e(TAG, "Error updating userTags.", e);
            return false;
        }

        return true;
    }

    public static boolean updateUserTag(ONXUserTag userTag, ONXDBHelper coreDataDB) {
        // Wraps the single tag in a one-element list so it goes through the same transaction and
        // class lock.
        return updateUserTags(Arrays.asList(userTag), coreDataDB);
    }

    public static List<ONXUserTag> getUserTagsForUserID(int userID, ONXDBHelper coreDataDB) {
        try {
            // Column order UserID, TagID, Favorite, Selected matches the indices 0 to 3 read by
            // userTagFromCursor; getUserTagWithID repeats the same order.
            String sql = "SELECT UserID, TagID, Favorite, Selected FROM UserTags WHERE UserID = ?";

            // Gives an empty list when the user has no tags and null when a SQLiteException is
            // caught.
            return coreDataDB.getCursor(sql, new String[] { Integer.toString(userID) },
                    new DatabaseHelper.CursorFill<List<ONXUserTag>>() {
                        @Override
                        public List<ONXUserTag> FillByCursor(Cursor cursor) {

                            List<ONXUserTag> userTags = new ArrayList<>();
                            if (cursor.moveToFirst()) {
                                do {
                                    ONXUserTag userTag = userTagFromCursor(cursor);
                                    userTags.add(userTag);
                                }
                                while(cursor.moveToNext());
                            }
                            return userTags;
                        }
                    });
        }
        catch (SQLiteException e) {
            Log.e(TAG, "Error retrieving user's tags", e);
            return null;
        }

    }

    /**
     * The parameters come as tagID then userID, while the bound values below are ordered userID
     * then tagID to match the WHERE clause.
     */
    public static ONXUserTag getUserTagWithID(int tagID, int userID, ONXDBHelper coreDataDB) {

        try {
            String sql = "SELECT UserID, TagID, Favorite, Selected FROM UserTags WHERE UserID = ? AND TagID = ?";
            return coreDataDB.getCursor(sql,
                    new String[] { Integer.toString(userID), Integer.toString(tagID) },
                    new DatabaseHelper.CursorFill<ONXUserTag>() {
                        @Override
                        public ONXUserTag FillByCursor(Cursor cursor) {

                            // Null is returned both when no row matches and when the query throws,
                            // so callers cannot tell the two apart.
                            if (cursor.moveToFirst()) {
                                return userTagFromCursor(cursor);
                            }
                            else {
                                return null;
                            }
                        }
                    });

        }
        catch (SQLiteException e) {
            Log.e(TAG, "Error retrieving user tag", e);
            return null;
        }

    }

    /**
     * True as soon as the user has at least one tag row, whatever its flags; no rows gives false.
     */
    public static boolean isUserInitialized(int userID, ONXDBHelper coreDataDB) {
        try {
            String sql = "SELECT TagID FROM UserTags WHERE UserID = ?";

            return coreDataDB.getCursor(
                    sql,
                    new String[] { Integer.toString(userID) },
                    new DatabaseHelper.CursorFill<Boolean>() {
                        @Override
                        public Boolean FillByCursor(Cursor cursor) {
                            if (cursor.moveToFirst()) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        }
                    });
        }
        catch (SQLiteException e) {
            Log.e(TAG, "Failed to check user initialization", e);
        }
        // Reached only after a caught SQLiteException, so a failed check reads as not initialized.
        return false;
    }

    public static void deleteUserTag(int userID, int tagID, ONXDBHelper db) {
        // Removes one pair outside any transaction; a missing pair removes nothing.
        db.delete(
                "UserTags",
                "UserID = ? AND TagID = ?",
                new String[] { Integer.toString(userID), Integer.toString(tagID) }
        );
    }

    public static void deleteUserTags(int userID, ONXDBHelper db) {
        // Removes every tag row of the user, after which isUserInitialized returns false for that
        // user.
        db.delete(
                "UserTags",
                "UserID = ? ",
                new String[] { Integer.toString(userID) }
        );
    }

    //////////////////////////
    /// INTERNAL METHODS
    //////////////////////////

    private static ContentValues getContentValuesForuserTag(ONXUserTag tag, boolean includePrimaryKeys) {
        ContentValues values = new ContentValues();
        // When includePrimaryKeys is false only Favorite and Selected are set, so an update cannot
        // move a row to another pair.
        if (includePrimaryKeys) {
            values.put("UserID", tag.getUserID());
            values.put("tagID", tag.getTagID());
        }
        values.put("Favorite", ONXDBUtils.booleanToInt(tag.isFavorite()));
        values.put("Selected", ONXDBUtils.booleanToInt(tag.isSelected()));
        return values;
    }

    private static ONXUserTag userTagFromCursor(Cursor cursor) {
        ONXUserTag userTag = new ONXUserTag();
        userTag.setUserID(cursor.getInt(0));
        userTag.setTagID(cursor.getInt(1));
        // Stored integers become booleans through intToBoolean, so any nonzero value reads as set.
        userTag.setFavorite(ONXDBUtils.intToBoolean(cursor.getInt(2)), false);
        userTag.setSelected(ONXDBUtils.intToBoolean(cursor.getInt(3)), false);
        return userTag;
    }
}
