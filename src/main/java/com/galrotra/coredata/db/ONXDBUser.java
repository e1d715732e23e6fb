package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.coredata.objects.ONXObject;
import com.galrotra.coredata.user.ONXUser;

import java.util.Date;

/**
 * User database methods.
 */
public class ONXDBUser extends ONXObject {
    /**
     * Updates the given user in a core data db.
     *
     * @param user    the user to update
     * @param password the users password
     * @param lastResponseUpdateDate the date of the last response
     * @param coreDataDB the core data db
     */
    public static void updateUser(final ONXUser user, final String password, final Date lastResponseUpdateDate,
                                  final ONXDBHelper coreDataDB) {

        coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Object>() {
            @Override
            public Void execute() {
                boolean updated;
                // update user
                ContentValues userValues = getContentValuesForUser(user, lastResponseUpdateDate);

                updated = coreDataDB.update("Users", userValues, "UserID = ?",
                        new String[]{Integer.toString(user.getUserID())}) > 0;
                if (!updated)
                    coreDataDB.insertOrThrow("Users", null, userValues);

                if (password != null) {
                    // update the password
                    ContentValues passwordValues = new ContentValues();
                    passwordValues.put("Password", TSUtils.md5HexDigest(password));
                    coreDataDB.update("Users", passwordValues, "UserId = ?", new String[]{Integer.toString(user.getUserID())});
                }
                return null;
            }
        });
    }

    /**
     * Retrieves a user with the specified user id.
     *
     * @param userID the user id
     * @param coreDataDB the core data db
     * @return the user with the specified user id, if found; null otherwise
     */
    public static ONXUser getUserWithUserID(int userID, ONXDBHelper coreDataDB) {
        // -1 denotes the anonymous user
        if (userID == -1) {
            return ONXUser.getAnonymous();
        }

        ONXUser user = coreDataDB.getCursor(
                "SELECT UserID, DisplayName, Email, LoginName, Trial, LoggedDevices, UpdatedDate " +
                        "FROM Users WHERE UserID = ?",
                new String[]{Integer.toString(userID)}, new DatabaseHelper.CursorFill<ONXUser>() {
                    @Override
                    public ONXUser FillByCursor(Cursor cursor) {
                        ONXUser user = null;
                        if (cursor.moveToFirst()) {
                            user = userFromCursor(cursor);
                        }
                        return user;
                    }
                });
        return user;
    }

    /**
     * Retrieves a user with the specified login name.
     *
     * @param loginName the user's login name
     * @param password  the user's password
     * @param coreDataDB the core data db
     * @return the user with the specified login name, if found; null otherwise
     */
    public static ONXUser getUserWithLoginName(String loginName, String password, ONXDBHelper coreDataDB) {
        ONXUser user;
        user = coreDataDB.getCursor(
                "SELECT UserID, DisplayName, Email, LoginName, Trial, LoggedDevices, UpdatedDate " +
                        "FROM Users WHERE LoginName = ? AND Password = ?",
                new String[] {loginName, TSUtils.md5HexDigest(password)}, new DatabaseHelper.CursorFill<ONXUser>() {
                    @Override
                    public ONXUser FillByCursor(Cursor cursor) {
                        ONXUser user = null;
                        if (cursor.moveToFirst()) {
                            user = userFromCursor(cursor);
                        }
                        return user;
                    }
                });
        return user;
    }


    /**
     * Generates a map of user object properties/content values for a SQLite database.
     */
    private static ContentValues getContentValuesForUser(ONXUser user, Date lastUpdate) {
        final ContentValues userValues = new ContentValues();
        userValues.put("DisplayName", user.getDisplayName());
        userValues.put("Email", user.getEmail());
        userValues.put("LoginName", user.getLoginName());
        userValues.put("Trial", user.isTrial());
        userValues.put("LoggedDevices", ONXDBUtils.joinOn(user.getLoggedDevices(), ","));
        userValues.put("UpdatedDate", TSFormatHelper.DateFormat.GetISO8601(user.getUpdatedDate()));
        userValues.put("LastResponseUpdateDate", TSFormatHelper.DateFormat.GetISO8601(lastUpdate));
        userValues.put("UserID", user.getUserID());
        return userValues;
    }

    /**
     * Creates a user object from a cursor retrieved from a SQLite response.
     *
     * @param cursor
     * @return the user
     */
    private static ONXUser userFromCursor(Cursor cursor) {
        ONXUser user = new ONXUser();
        user.setUserID(cursor.getInt(0));
        user.setDisplayName(cursor.isNull(1) ? null : cursor.getString(1));
        user.setEmail(cursor.isNull(2) ? null : cursor.getString(2));
        user.setLoginName(cursor.getString(3));
        user.setTrial(ONXDBUtils.intToBoolean(cursor.getInt(4)));
        user.setLoggedDevices(cursor.isNull(5) ? null : ONXDBUtils.splitString(cursor.getString(5), ","));
        user.setUpdatedDate(cursor.isNull(6) ? null : TSFormatHelper.DateFormat.GetISO8601(cursor.getString(6)));
        return user;
    }
}
