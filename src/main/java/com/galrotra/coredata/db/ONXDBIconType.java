/*
 * Stores icon types in the IconTypes table and hands each type's icons to ONXDBIcon.
 * updateIconTypes wraps updateIconTypesInternal in a write transaction and reports failure as
 * false. A failed icon update is rethrown as SQLiteException so that it reaches that catch. Reads
 * build each type from its row, then attach its icons and a matching list of their IDs, so a
 * loaded type that is written back keeps all its icons.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.icontypes.ONXIcon;
import com.galrotra.coredata.icontypes.ONXIconType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ONXDBIconType {

	private final static String TAG = "ONXDBIconType";

	/**
	 * Expects a non-null list. Each type's update type picks the action, and any value other than
	 * the four listed does nothing. Called directly, this runs outside the transaction that
	 * updateIconTypes opens.
	 */
	public static void updateIconTypesInternal(List<ONXIconType> iconTypes, ONXDBHelper coreDB) {

        for (ONXIconType iconType : iconTypes) {

            switch (iconType.getUpdateType()) {
                case ONXObjectUpdateTypeCreate:
                case ONXObjectUpdateTypeUpdate:

                    ContentValues contentValues = getContentValuesForIconType(iconType);

                    // Upsert: update by IconTypeID and insert only when no row matched.
                    boolean updated = coreDB.update("IconTypes", contentValues, "IconTypeID = ?", new String[]{ Integer.toString(iconType.getIconTypeID())}) > 0;

                    if (!updated) {
                        coreDB.insertOrThrow("IconTypes", null, contentValues);
                    }

                    // A false result from updateIcons is raised as an exception, so the
                    // result of updateIconTypes reflects it.
                    if (!ONXDBIcon.updateIcons(iconType.getIconTypeID(), iconType.getIcons(), iconType.getIconIDs(), coreDB)) {
                        throw new SQLiteException("Error updating icons.");
                    }
                    break;
                // Deleting a type also removes its icons.
                case ONXObjectUpdateTypeDelete:
                    deleteIconTypeByID(iconType.getIconTypeID(), coreDB);
                    break;
                // Partial leaves the IconTypes row as it is and applies only the icon changes.
                case ONXObjectUpdateTypePartial:
                    if (!ONXDBIcon.updateIcons(iconType.getIconTypeID(), iconType.getIcons(), iconType.getIconIDs(), coreDB)) {
                        throw new SQLiteException("Error updating icons.");
                    }
                    break;
            }

        }
    }

    /**
     * @return true on success, otherwise false
     */
    public static boolean updateIconTypes(final List<ONXIconType> iconTypes, final ONXDBHelper coreDataDB) {

        boolean returnVal = true;

        try {
            // Any SQLiteException from the body is logged and reported as false, including the one
            // raised for a failed icon update.
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {
                    updateIconTypesInternal(iconTypes, coreDataDB);
                    return null;
                }
            });
        } catch (SQLiteException e) {
            Log.e(TAG, "Error updating icon types.", e);
            returnVal = false;
        }

        return returnVal;
    }

    public static boolean updateIconType(ONXIconType iconType, ONXDBHelper coreDataDB) {
        // Wraps the single type in a list so it takes the same transactional path as a batch.
        return updateIconTypes(Arrays.asList(iconType), coreDataDB);
    }


    public static ONXIconType getIconTypeWithIconTypeID(int iconTypeID, final ONXDBHelper coreDB) {

        return coreDB.getCursor("SELECT IconTypeID, Name, DateUpdated FROM IconTypes WHERE IconTypeID = ?", new String[]{ Integer.toString(iconTypeID)}, new DatabaseHelper.CursorFill<ONXIconType>() {
            @Override
            public ONXIconType FillByCursor(Cursor cursor) {

                ONXIconType value = null;
                if (cursor.moveToFirst()) {
                    value = iconTypeFromCursor(cursor);
                    //Load icons for icon type
                    List<ONXIcon> icons = ONXDBIcon.getIconsForIconTypeID(value.getIconTypeID(), coreDB);
                    value.setIcons(icons);
                    List<Integer> iconIDs = getIconIDs(icons);
                    // iconIDs mirrors the stored icons, so passing this type back to
                    // updateIconTypes deletes none of them.
                    value.setIconIDs(iconIDs);
                }
                return value;
            }
        });
    }

    public static List<ONXIconType> getIconTypes(ONXDBHelper coreDataDB) {

        List<ONXIconType> iconTypes = coreDataDB.getCursor("SELECT IconTypeID, Name, DateUpdated FROM IconTypes", null, new DatabaseHelper.CursorFill<List<ONXIconType>>() {
            @Override
            public List<ONXIconType> FillByCursor(Cursor cursor) {

                List<ONXIconType> iconTypeList = new ArrayList<>();

                if (cursor.moveToFirst()) {
                    do {
                        ONXIconType iconType = iconTypeFromCursor(cursor);
                        iconTypeList.add(iconType);
                    } while (cursor.moveToNext());

                }

                return iconTypeList;
            }
        });

        //Load icons for each icon type
        loadIconsForIconTypes(iconTypes, coreDataDB);

        return iconTypes;
    }

    /**
     * Issues one icon query per type, so n types cost n + 1 queries in total, counting the type
     * query.
     */
    private static void loadIconsForIconTypes(List<ONXIconType> iconTypes, ONXDBHelper coreDataDB) {

        for (ONXIconType iconType : iconTypes) {
            List<ONXIcon> icons = ONXDBIcon.getIconsForIconTypeID(iconType.getIconTypeID(), coreDataDB);
            iconType.setIcons(icons);
            List<Integer> iconIDs = getIconIDs(icons);
            iconType.setIconIDs(iconIDs);
        }

    }


    /**
     * Removes the type row and then every icon with that type ID; when called from
     * updateIconTypes, both deletes share its transaction.
     */
    private static void deleteIconTypeByID(int iconTypeID, ONXDBHelper coreDB) {
        coreDB.delete("IconTypes", "IconTypeID = ?", new String[]{ Integer.toString(iconTypeID)});
        coreDB.delete("Icons", "IconTypeID = ?", new String[] {Integer.toString(iconTypeID)});
    }

    private static ContentValues getContentValuesForIconType(ONXIconType iconType) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("IconTypeID", iconType.getIconTypeID());
        contentValues.put("Name", iconType.getName());
        contentValues.put("DateUpdated", TSFormatHelper.DateFormat.GetISO8601(iconType.getDateUpdated()));

        return contentValues;
    }

    private static ONXIconType iconTypeFromCursor(Cursor cursor) {

        ONXIconType iconType = new ONXIconType();
        iconType.setIconTypeID(cursor.getInt(0));
        iconType.setName(cursor.isNull(1) ? null : cursor.getString(1));
        // Parses DateUpdated from the ISO 8601 text written by getContentValuesForIconType.
        iconType.setDateUpdated(TSFormatHelper.DateFormat.GetISO8601(cursor.getString(2)));

        return iconType;
    }

    /**
     * Keeps the icons' order; the lists passed in here come from getIconsForIconTypeID, which
     * never returns null.
     */
    private static List<Integer> getIconIDs(List<ONXIcon> icons) {
        List<Integer> iconIDs = new ArrayList<>(icons.size());

        for (ONXIcon icon : icons) {
            iconIDs.add(icon.getIconID());
        }

        return iconIDs;
    }
}
