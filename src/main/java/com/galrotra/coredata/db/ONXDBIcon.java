/*
 * Stores and reads the icons of an icon type in the Icons table. updateIcons runs
 * updateIconsInternal inside a write transaction. That method first deletes stored icons of the
 * type whose IDs are missing from the supplied ID list, then applies each icon's update type as an
 * upsert or a delete. Reads go through getCursor with CursorFill callbacks that map rows with
 * iconFromCursor. getContentValuesForIcon and iconFromCursor work as a pair: dates are written and
 * read as ISO 8601 text, and the state as its numeric ID.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.icontypes.ONXIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ONXDBIcon {

	private final static String TAG = "ONXDBIcon";

    public static boolean updateIcons(int iconTypeID, List<ONXIcon> icons, List<Integer> iconIDs, ONXDBHelper coreDataDB) {

        // A SQLiteException from the transaction is logged and turned into false; ONXDBIconType
        // checks that result to abort its own transaction.
        boolean returnVal = true;

        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Object>() {
                @Override
                public Void execute() {
                    updateIconsInternal(iconTypeID, icons, iconIDs, coreDataDB);
                    return null;
                }
            });
        } catch (SQLiteException e) {
            Log.e(TAG, "Error updating icons.", e);
            returnVal = false;
        }

        return returnVal;
    }

    /**
     * A null icons list returns at once, which skips the deletion pass even when iconIDs is given;
     * a null iconIDs skips only the deletion pass.
     */
    private static void updateIconsInternal(int iconTypeID, List<ONXIcon> icons, final  List<Integer> iconIDs, ONXDBHelper coreDataDB) {

        if (icons == null) {
            return;
        }

        //delete icons which were removed from the collection
        if ( iconIDs != null ) {
            // iconIDs is the full set of IDs the type should keep. For example, stored IDs 1, 2, 3
            // with iconIDs [1, 3] mark 2 for deletion; contains compares the boxed ID with equals.
            List<Integer> iconIDsToBeRemoved = coreDataDB.getCursor("SELECT IconID FROM Icons WHERE IconTypeID = ?", new String[]{Integer.toString(iconTypeID)}, new DatabaseHelper.CursorFill<List<Integer>>() {
                @Override
                public List<Integer> FillByCursor(Cursor cursor) {

                    List<Integer> iconIDsToBeRemoved = new ArrayList<>();

                    if (cursor.moveToFirst()) {
                        do {
                            int iconID = cursor.getInt(0);

                            if(!iconIDs.contains(iconID)){
                                iconIDsToBeRemoved.add(iconID);
                            }

                        } while (cursor.moveToNext());
                    }

                    return iconIDsToBeRemoved;

                }
            });

            // Deletes run before the icon loop. An icon missing from iconIDs but present in icons
            // with a create or update type is therefore removed and then inserted again.
            for(Integer iconID : iconIDsToBeRemoved){
                deleteIconByID(iconID, coreDataDB);
            }
        }

        //add new, update or delete
        for (ONXIcon icon : icons) {

            // Create, Update and Partial all write the full row; any update type other than the
            // four listed is ignored.
            switch (icon.getUpdateType()) {
                case ONXObjectUpdateTypeCreate:
                case ONXObjectUpdateTypeUpdate:
                case ONXObjectUpdateTypePartial:

                    ContentValues contentValues = getContentValuesForIcon(iconTypeID, icon);

                    // Upsert: update by IconID first and insert only when no row matched. Because
                    // IconTypeID is in the values, an existing icon stored under another type is
                    // moved to this one.
                    boolean updated = coreDataDB.update("Icons", contentValues, "IconID = ?", new String[]{ Integer.toString(icon.getIconID())}) > 0;

                    if (!updated) {
                        coreDataDB.insertOrThrow("Icons", null, contentValues);
                    }
                    break;
                case ONXObjectUpdateTypeDelete:
                    deleteIconByID(icon.getIconID(), coreDataDB);
                    break;
            }
        }
    }

    // Delete
    private static int deleteIconByID(int iconID, ONXDBHelper coreDataDB) {
        // Returns the number of deleted rows, which both callers ignore.
        return coreDataDB.delete("Icons", "IconID = ?", new String[]{Integer.toString(iconID) });

    }

    public static boolean updateIcon(int iconTypeID, ONXIcon icon, ONXDBHelper coreDataDB) {
        // Passes null iconIDs, so the deletion pass is skipped and the type's other icons stay
        // untouched.
        return updateIcons(iconTypeID, Arrays.asList(icon), null, coreDataDB);
    }

    //*********************************************************************************************
    // Query Methods
    //*********************************************************************************************
    public static ONXIcon getIconWithIconID(int iconID, ONXDBHelper coreDataDB) {

        // Returns null when no icon has this ID.
        return coreDataDB.getCursor("SELECT IconID, Name, Link, DateUpdated, IconState FROM Icons WHERE IconID = ?", new String[]{ Integer.toString(iconID)}, new DatabaseHelper.CursorFill<ONXIcon>() {
            @Override
            public ONXIcon FillByCursor(Cursor cursor) {

                ONXIcon value = null;
                if (cursor.moveToFirst()) {
                    value = iconFromCursor(cursor);
                }
                return value;
            }
        });
    }

    public static List<ONXIcon> getIconsForIconTypeID(int iconTypeID, ONXDBHelper coreDataDB) {

        // Returns an empty list, never null, when the type has no icons.
        return coreDataDB.getCursor("SELECT IconID, Name, Link, DateUpdated, IconState FROM Icons WHERE IconTypeID = ?", new String[]{ Integer.toString(iconTypeID)}, new DatabaseHelper.CursorFill<List<ONXIcon>>() {
            @Override
            public List<ONXIcon> FillByCursor(Cursor cursor) {

                List<ONXIcon> iconList = new ArrayList<>();

                if (cursor.moveToFirst()) {
                    do {
                        ONXIcon icon = iconFromCursor(cursor);
                        iconList.add(icon);
                    } while (cursor.moveToNext());

                }

                return iconList;
            }
        });
    }

    private static ContentValues getContentValuesForIcon(int iconTypeID, ONXIcon icon) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("IconID", icon.getIconID());
        contentValues.put("IconTypeID", iconTypeID);
        contentValues.put("Name", icon.getName());
        contentValues.put("Link", icon.getLink());
        // Stored as ISO 8601 text; iconFromCursor parses the same format back.
        contentValues.put("DateUpdated", TSFormatHelper.DateFormat.GetISO8601(icon.getDateUpdated()));
        contentValues.put("IconState", icon.getIconState().getId());

        return contentValues;
    }

    /**
     * Reads columns by position, so it needs the order IconID, Name, Link, DateUpdated, IconState
     * that every SELECT in this class uses.
     */
    private static ONXIcon iconFromCursor(Cursor cursor) {

        ONXIcon icon = new ONXIcon();
        icon.setIconID(cursor.getInt(0));
        // isNull keeps a SQL NULL name or link as Java null.
        icon.setName(cursor.isNull(1) ? null : cursor.getString(1));
        icon.setLink(cursor.isNull(2) ? null : cursor.getString(2));
        icon.setDateUpdated(TSFormatHelper.DateFormat.GetISO8601(cursor.getString(3)));
        icon.setIconState(ONXIcon.ONXIconState.fromValue(cursor.getInt(4)));

        return icon;
    }

    public static boolean anyIconsDownloaded(ONXDBHelper coreDataDB) {

        // Scans rows until the first Ready state; an empty table gives false.
        return coreDataDB.getCursor("SELECT IconState FROM Icons", null, new DatabaseHelper.CursorFill<Boolean>() {
            @Override
            public Boolean FillByCursor(Cursor cursor) {

                if (cursor.moveToFirst()) {
                    do {
                        int iconState = cursor.getInt(0);
                        if (ONXIcon.ONXIconState.fromValue(iconState) == ONXIcon.ONXIconState.Ready) {
                            return true;
                        }
                    } while (cursor.moveToNext());

                }

                return false;
            }
        });
    }

    public static ONXIcon getFirstDownloadedIcon(ONXDBHelper coreDataDB) {
        // With no ORDER BY, which Ready icon comes first depends on the order SQLite returns rows;
        // returns null when no icon is Ready.
        return coreDataDB.getCursor("SELECT IconID, Name, Link, DateUpdated, IconState FROM Icons", null, new DatabaseHelper.CursorFill<ONXIcon>() {
            @Override
            public ONXIcon FillByCursor(Cursor cursor) {

                if (cursor.moveToFirst()) {
                    do {
                        ONXIcon icon = iconFromCursor(cursor);
                        if (icon.getIconState() == ONXIcon.ONXIconState.Ready) {
                            return icon;
                        }
                    } while (cursor.moveToNext());

                }

                return null;
            }
        });
    }

}
