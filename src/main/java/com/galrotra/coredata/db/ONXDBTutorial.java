package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.tutorials.ONXTutorial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ONXDBTutorial {
    private static final String TAG = "ONXDBTutorial";

    private static void updateTutorialsInternal(final List<ONXTutorial> tutorials, final List<Integer> ids,
                                                final ONXDBHelper coreDB) {

        if (ids != null) {
            // find all stored tutorial ids that are not in the given list
            List<Integer> idsRemove = coreDB.getCursor("SELECT TutorialID FROM Tutorials",
                    null, new DatabaseHelper.CursorFill<List<Integer>>() {
                        @Override
                        public List<Integer> FillByCursor(Cursor cursor) {
                            List<Integer> tutorials = new ArrayList<>();

                            if (cursor.moveToFirst()) {
                                do {
                                    int tutorialId = cursor.getInt(0);
                                    if (!ids.contains(tutorialId)) {
                                        tutorials.add(tutorialId);
                                    }
                                }
                                while (cursor.moveToNext());
                            }
                            return tutorials;
                        }
                    });
            for (Integer idRemove : idsRemove) {
                deleteTutorial(idRemove, coreDB);
            }
        }


        for (ONXTutorial tutorial : tutorials) {
            boolean updated = true;
            switch (tutorial.getUpdateType()) {
                case ONXObjectUpdateTypeCreate:
                case ONXObjectUpdateTypeUpdate:
                case ONXObjectUpdateTypePartial:
                    ContentValues tutorialValues;
                    tutorialValues = getContentValuesForTutorial(tutorial);
                    updated = coreDB.update("Tutorials", tutorialValues,
                            "TutorialID = ?", new String[]{Integer.toString(tutorial.getTutorialID())}) > 0;
                    if (!updated) {
                        coreDB.insertOrThrow("Tutorials", null, tutorialValues);
                    }
                    break;
                case ONXObjectUpdateTypeDelete:
                    deleteTutorial(tutorial.getTutorialID(), coreDB);
                    break;
            }
        }
    }

    private static void deleteTutorial(int tutorialID, ONXDBHelper coreDB) {
        coreDB.delete("Tutorials", "TutorialID = ?", new String[]{Integer.toString(tutorialID)});
    }
    /**
     * Updates the given list of tutorials in a core data db.
     *
     * @param tutorials    the tutorials to update
     * @param existingIds  if not null, stored tutorials whose ids are not in this list are deleted
     * @param coreDataDB the core data db
     * @return true if tutorials were updated successfully; false otherwise
     */
    public static boolean updateTutorials(final List<ONXTutorial> tutorials, final List<Integer> existingIds, final ONXDBHelper coreDataDB) {
        boolean result = true;
        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {
                    updateTutorialsInternal(tutorials, existingIds, coreDataDB);
                    return null;
                }
            });
        } catch (SQLiteException ex) {
            result = false;
            Log.e(TAG, "Error updating tutorials.", ex);
        }
        return result;
    }

    /**
     * Updates the given tutorial in a core data db.
     *
     * @param tutorial    the tutorial to update
     * @param coreDataDB the core data db
     * @return true if tutorial was updated successfully; false otherwise
     */
    public static boolean updateTutorial(final ONXTutorial tutorial, final ONXDBHelper coreDataDB) {
        List<ONXTutorial> tutorials = Arrays.asList(tutorial);
        return updateTutorials(tutorials, null, coreDataDB);
    }

    /**
     * Retrieves a tutorial with the specified tutorialID.
     *
     * @param tutorialID the tutorial id
     * @param coreDataDB the core data db
     * @return the tutorial with the specified tutorial id, if found; null otherwise
     */
    public static ONXTutorial getTutorialWithTutorialID(int tutorialID, ONXDBHelper coreDataDB) {
        ONXTutorial tutorial;
        tutorial = coreDataDB.getCursor(
                "SELECT TutorialID, Name, Title, Link, LinkType, Position, DateUpdated " +
                        "FROM Tutorials WHERE TutorialID = ?",
                new String[]{Integer.toString(tutorialID)}, new DatabaseHelper.CursorFill<ONXTutorial>() {
                    @Override
                    public ONXTutorial FillByCursor(Cursor cursor) {
                        ONXTutorial tutorial = null;
                        if (cursor.moveToFirst()) {
                            tutorial = tutorialFromCursor(cursor);
                        }
                        return tutorial;
                    }
                });
        return tutorial;
    }

    /**
     * Retrieves all tutorials.
     *
     * @param coreDataDB the core data db
     * @return the list of tutorials
     */
    public static List<ONXTutorial> getTutorials(final ONXDBHelper coreDataDB) {
        List<ONXTutorial> tutorials = coreDataDB.getCursor("SELECT TutorialID, Name, Title, Link, LinkType, Position, DateUpdated " +
                        "FROM Tutorials",
                null, new DatabaseHelper.CursorFill<List<ONXTutorial>>() {
                    @Override
                    public List<ONXTutorial> FillByCursor(Cursor cursor) {
                        List<ONXTutorial> tutorials = new ArrayList<ONXTutorial>();

                        if (cursor.moveToFirst()) {
                            do {
                                ONXTutorial tutorial = tutorialFromCursor(cursor);
                                tutorials.add(tutorial);
                            }
                            while (cursor.moveToNext());
                        }
                        return tutorials;
                    }
                });
        return tutorials;

    }

    /**
     * Generates a map of tutorial object properties/content values for a SQLite database.
     */
    private static ContentValues getContentValuesForTutorial(ONXTutorial tutorial) {
        ContentValues tutorialContentValues = new ContentValues();
        tutorialContentValues.put("TutorialID", tutorial.getTutorialID());

        tutorialContentValues.put("Name", tutorial.getName());
        tutorialContentValues.put("Title", tutorial.getTitle());
        tutorialContentValues.put("Link", tutorial.getLink());
        tutorialContentValues.put("LinkType", tutorial.getLinkType());
        tutorialContentValues.put("Position", tutorial.getPosition());
        tutorialContentValues.put("DateUpdated", TSFormatHelper.DateFormat.GetISO8601(tutorial.getDateUpdated()));
        return tutorialContentValues;
    }

    /**
     * Creates a tutorial from a cursor retrieved from a SQLite response.
     *
     * @param cursor
     * @return the tutorial
     */
    private static ONXTutorial tutorialFromCursor(Cursor cursor) {
        ONXTutorial tutorial = new ONXTutorial();
        tutorial.setTutorialID(cursor.getInt(0));
        tutorial.setName(cursor.isNull(1) ? null : cursor.getString(1));
        tutorial.setTitle(cursor.isNull(2) ? null : cursor.getString(2));
        tutorial.setLink(cursor.isNull(3) ? null : cursor.getString(3));
        tutorial.setLinkType(cursor.isNull(4) ? null : cursor.getString(4));
        tutorial.setPosition(cursor.getInt(5));
        tutorial.setDateUpdated(TSFormatHelper.DateFormat.GetISO8601(cursor.getString(6)));
        return tutorial;
    }

}
