package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.promotions.ONXUserPromotion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ONXDBUserPromotion {
    private static final String TAG = "ONXDBUserPromotion";
    /**
     * Updates the given list of userPromotions in a core data db.
     *
     * @param userPromotions  the userPromotions to update
     * @param coreDataDB  the core data db
     * @return true if userPromotions were updated successfully; false otherwise
     */
    public synchronized static boolean updateUserPromotions(final List<ONXUserPromotion> userPromotions, final ONXDBHelper coreDataDB) {
        boolean result = true;
        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {
                    for (ONXUserPromotion userPromotion : userPromotions) {
                        boolean exists = coreDataDB.getCursor("SELECT PromotionID FROM UserPromotions WHERE UserID = ? AND PromotionID = ?", new String[] {
                            Integer.toString(userPromotion.getUserID()),
                            Integer.toString(userPromotion.getPromotionID())
                        }, new DatabaseHelper.CursorFill<Boolean>() {
                            @Override
                            public Boolean FillByCursor(Cursor cursor) {
                                if (cursor.moveToFirst()) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });

                        if (!exists) {
                            coreDataDB.insertOrThrow("UserPromotions", null, getContentValuesForUserPromotion(userPromotion));
                        } else {
                            Log.i(TAG, "UserPromotion exists already");
                        }
                    }
                    return null;
                }
            });
        } catch (SQLiteException ex) {
            result = false;
            Log.e(TAG, "Error updating userPromotions.", ex);
        }
        return result;
    }


    /**
     * Updates the given userPromotion in a core data db.
     *
     * @param userPromotion    the userPromotion to update
     * @param coreDataDB the core data db
     * @return true if userPromotion was updated successfully; false otherwise
     */
    public static boolean updateUserPromotion(ONXUserPromotion userPromotion, ONXDBHelper coreDataDB) {
        List<ONXUserPromotion> userPromotions = Arrays.asList(userPromotion);
        return updateUserPromotions(userPromotions, coreDataDB);
    }

    /**
     * Retrieves all user promotions with the specified user id.
     *
     * @param userID the user id
     * @param coreDataDB the core data db
     * @return the userPromotions for the specified user id; null on a database error
     */
    public static List<ONXUserPromotion> getUserPromotionsForUserID(int userID, ONXDBHelper coreDataDB) {
        List<ONXUserPromotion> userPromotions;
        try {
            userPromotions = coreDataDB.getCursor(
                    "SELECT UserID, PromotionID, DateCompleted " +
                            "FROM UserPromotions WHERE UserID = ?",
                    new String[]{Integer.toString(userID)}, new DatabaseHelper.CursorFill<List<ONXUserPromotion>>() {
                        @Override
                        public List<ONXUserPromotion> FillByCursor(Cursor cursor) {
                            List<ONXUserPromotion> userPromotionList = new ArrayList<>();
                            if (cursor.moveToFirst()) {
                                do {
                                    ONXUserPromotion userPromotion = userPromotionFromCursor(cursor);
                                    userPromotionList.add(userPromotion);
                                } while (cursor.moveToNext());
                            }
                            return userPromotionList;
                        }
                    });
        } catch (SQLiteException ex) {
            userPromotions = null;
            Log.e(TAG, "Error retrieving user's promotions", ex);
        }
        return userPromotions;
    }

    /**
     * Retrieves a userPromotion of a specified user with a specific promotionID
     */
    public static ONXUserPromotion getUserPromotion(final int userID, final int promotionID, ONXDBHelper coreDataDB) {
        ONXUserPromotion userPromotion;
        try {
            userPromotion = coreDataDB.getCursor(
                    "SELECT DateCompleted " +
                            "FROM UserPromotions WHERE UserID = ? AND PromotionID = ?",
                    new String[]{Integer.toString(userID), Integer.toString(promotionID)}, new DatabaseHelper.CursorFill<ONXUserPromotion>() {
                        @Override
                        public ONXUserPromotion FillByCursor(Cursor cursor) {
                            ONXUserPromotion userPromotion = null;
                            if (cursor.moveToFirst()) {
                                userPromotion = new ONXUserPromotion(userID,
                                        promotionID,
                                        TSFormatHelper.DateFormat.GetISO8601(cursor.getString(0)));
                            }
                            return userPromotion;
                        }
                    });
        } catch (SQLiteException ex) {
            userPromotion = null;
            Log.e(TAG, "Error retrieving user promotion: ", ex);
        }
        return userPromotion;
    }

    /**
     * Deletes a user promotion from the database
     */
    public static void deleteUserPromotion(ONXUserPromotion userPromotion, ONXDBHelper db) {
        db.delete("UserPromotions", "UserID = ? AND PromotionID = ?", new String[]{Integer.toString(userPromotion.getUserID()), Integer.toString(userPromotion.getPromotionID())});
    }

    /**
     * Deletes all user promotions of a specific userID
     */
    public static void deleteUserPromotions(int userID, ONXDBHelper db) {
        db.delete("UserPromotions", "UserID = ? ", new String[]{Integer.toString(userID)});
    }

    /**
     * Generates a map of user promotion properties/content values for a SQLite database,
     * with the current date as completion date.
     */
    private static ContentValues getContentValuesForUserPromotion(ONXUserPromotion userPromotion) {
        ContentValues userPromotionContentValues = new ContentValues();
        userPromotionContentValues.put("UserID", userPromotion.getUserID());
        userPromotionContentValues.put("PromotionID", userPromotion.getPromotionID());
        userPromotionContentValues.put("DateCompleted", TSFormatHelper.DateFormat.GetISO8601(new Date()));
        return userPromotionContentValues;
    }

    /**
     *  Creates a user promotions from a cursor retrieved from a SQLite response.
     *
     * @param cursor
     * @return the user promotion
     */
    private static ONXUserPromotion userPromotionFromCursor(Cursor cursor) {
        ONXUserPromotion userPromotion = new ONXUserPromotion();
        userPromotion.setUserID(cursor.getInt(0));
        userPromotion.setPromotionID(cursor.getInt(1));
        userPromotion.setDateCompleted(TSFormatHelper.DateFormat.GetISO8601(cursor.getString(2)));
        return userPromotion;
    }
}
