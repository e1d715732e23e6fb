/*
 * Stores tracks in the Tracks table and reads them back, with each track's points kept in step
 * through ONXDBTrackPoint. The public writers updateTracks, deleteTrack, updateSelected and
 * updateContentID each run an internal helper inside coreDataDB.executeInTransaction and turn any
 * exception into a false result. Saving a track first inserts or updates its row, then hands its
 * point list to ONXDBTrackPoint so the stored points match it. Reads build each track from the
 * eight selected columns, parse the Data column as graphic JSON, then load the track's points and
 * work out its distance and gain.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.esri.core.map.Graphic;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.utils.Log;
import com.galrotra.coredata.tracks.ONXTrack;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.tracks.ONXTrackPoint;
import com.galrotra.coredata.tracks.TrackGraphic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ONXDBTrack {

    private static final String TAG = "ONXDBTrackTrack";

    /**
     * Inserts a track whose isNew() is true and stores the generated row ID on it; otherwise it
     * updates the row with the track's ID. The ID column is left out of the values in both cases.
     * A new track copies its ID into every point before the point sync, so inserted points carry
     * the right TrackID. Any exception, including the SQLiteException thrown when the point sync
     * fails, leaves this method and reaches the catch in updateTracks.
     */
    private static void updateTrackInternal(final ONXTrack track, ONXDBHelper coreDB){
        ContentValues trackValues = getContentValuesForTrack(track, false);

        if (track.isNew()) { // insert track
            // insertOrThrow returns the new row ID as a long, which is narrowed to int here.
            int id = (int) coreDB.insertOrThrow("Tracks", null, trackValues);
            track.setId(id);
            if (track.getTrackPoints() != null) {
                for (ONXTrackPoint trackPoint : track.getTrackPoints()) {
                    trackPoint.setTrackID(id);
                }
            }
        } else  { // update track
            coreDB.update("Tracks", trackValues, "ID = ?", new String[] { Integer.toString(track.getId()) });
        }

        // Runs in both branches, so removed, changed and new points are all synced against the
        // track's current ID.
        ONXDBTrackPoint.setTrackPointsForTrack(track.getId(), track.getTrackPoints(), coreDB);
    }

    /**
     * Returns true when a row with this ID exists, judged only by whether the cursor has a first
     * row.
     */
    private static boolean trackExists(int trackID, ONXDBHelper coreDB) {
        return coreDB.getCursor("SELECT ID, Name, UserID, IsSelected, Created, UserContentID, Deleted, Data FROM Tracks WHERE ID = ?",
                new String[]{ Integer.toString(trackID) },
                new DatabaseHelper.CursorFill<Boolean>() {
                    @Override
                    public Boolean FillByCursor(Cursor cursor) {
                        if (cursor.moveToFirst()) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
    }

    /**
     * Saves the tracks one by one inside the caller's transaction; the first exception stops the
     * loop.
     */
    private static void updateTracksInternal(Collection<ONXTrack> tracks, ONXDBHelper coreDB) {
        for (ONXTrack track : tracks) {
            updateTrackInternal(track, coreDB);
        }
    }

    /**
     * Returns true when the transaction body finishes without an exception and false otherwise.
     */
    public static boolean updateTracks(Collection<ONXTrack> tracks, final ONXDBHelper coreDataDB) {
        boolean success = true;
        // The lists are built before anything is written, so they hold exactly the tracks and
        // points that were unsaved at the start and whose IDs the inserts are about to set.
        List<ONXTrack> newTracks = new ArrayList<>();
        List<ONXTrackPoint> newPoints = new ArrayList<>();
        for (ONXTrack track : tracks) {
            if (track.isNew()) {
                newTracks.add(track);
            }
            if (track.getTrackPoints() != null) {
                for (ONXTrackPoint trackPoint : track.getTrackPoints()) {
                    if (trackPoint.isNew()) {
                        newPoints.add(trackPoint);
                    }
                }
            }
        }
        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Object>() {
                @Override
                public <T> T execute() {
                    ONXDBTrack.updateTracksInternal(tracks, coreDataDB);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error updating tracks.", e);
            // The rows were rolled back, so IDs they were given must not stay on the objects
            for (ONXTrack track : newTracks) {
                track.setId(-1);
            }
            for (ONXTrackPoint trackPoint : newPoints) {
                trackPoint.setId(-1);
            }
            success = false;
        }
        return success;
    }

    public static boolean updateTrack(final ONXTrack track, final ONXDBHelper coreDataDB) {
        // Wraps the track in a one-element list, so a single save gets the same transaction and
        // the same ID reset on failure.
        return updateTracks(Arrays.asList(track), coreDataDB);
    }

    /**
     * Returns null when no row has this ID; otherwise the track comes back with its points loaded.
     */
    public static ONXTrack getTrack(int trackID, final ONXDBHelper coreDataDB) {
        return coreDataDB.getCursor("SELECT ID, Name, UserID, IsSelected, Created, UserContentID, Deleted, Data FROM Tracks WHERE ID = ?",
                new String[]{ Integer.toString(trackID) },
                new DatabaseHelper.CursorFill<ONXTrack>() {
                    @Override
                    public ONXTrack FillByCursor(Cursor cursor) {
                        ONXTrack track;
                        // If the select statement returned a track
                        if (cursor.moveToFirst()) {
                            track = ONXDBTrack.trackFromCursor(cursor);
                            if (track != null) {
                                fillAdditionalValues(track, coreDataDB);
                            }
                        } else {
                            track = null;
                        }
                        return track;
                    }
                });
    }

    public static List<ONXTrack> getAllTracks(final ONXDBHelper coreDataDB){
        String query = "SELECT ID, Name, UserID, IsSelected, Created, UserContentID, Deleted, Data FROM Tracks";

        return getTracksBySql(query, coreDataDB);
    }

    public static List<ONXTrack> getAllTracks(final ONXDBHelper coreDataDB, final int userID){
        // Selects only rows with Deleted = 0 for this user; getMarkDeletedTracks runs the same
        // query with Deleted = 1.
        String query = "SELECT ID, Name, UserID, IsSelected, Created, UserContentID, Deleted, Data FROM Tracks where Deleted = 0 and UserID = "
                + userID;

        return getTracksBySql(query, coreDataDB);
    }

    public static List<ONXTrack> getMarkDeletedTracks(final ONXDBHelper coreDataDB, final int userID){
        String query = "SELECT ID, Name, UserID, IsSelected, Created, UserContentID, Deleted, Data FROM Tracks where Deleted = 1 and UserID = "
                + userID;

        return getTracksBySql(query, coreDataDB);
    }

    /**
     * Every row is read into the list before any point query runs, so the point lookups never run
     * while this cursor is still being walked. A row whose Data cannot be parsed still yields a
     * track, only with a null graphic.
     */
    private static List<ONXTrack> getTracksBySql(String query, final ONXDBHelper coreDataDB) {
        return coreDataDB.getCursor(query,
                null, new DatabaseHelper.CursorFill<List<ONXTrack>>() {
                    @Override
                    public List<ONXTrack> FillByCursor(Cursor cursor) {
                        // Deserialize the selected tracks
                        List<ONXTrack> selectedTracks = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            do {
                                ONXTrack selectedTrack = trackFromCursor(cursor);
                                selectedTracks.add(selectedTrack);
                            } while (cursor.moveToNext());
                        }
                        // Query and set values that are not already set
                        for (ONXTrack selectedTrack : selectedTracks) {
                            fillAdditionalValues(selectedTrack, coreDataDB);
                        }
                        return selectedTracks;
                    }
                });
    }

    /**
     * The track's point list is replaced in every case, but distance and gain are computed only
     * when the point query gives back a list.
     */
    private static void fillAdditionalValues(ONXTrack selectedTrack, ONXDBHelper coreDataDB) {
        List<ONXTrackPoint> trackPoints = ONXDBTrackPoint.getTrackPointsForTrack(selectedTrack.getId(), coreDataDB);
        selectedTrack.setTrackPoints(trackPoints);
        if (trackPoints != null) {
            ONXTrackHelper.setTrackDistanceAndGain(selectedTrack);
        }
    }

    /**
     * Removes the track row, then every point row with its TrackID, then sets -1 on the track and
     * on each point it holds in memory.
     */
    private static void deleteTrackInternal(ONXTrack track, ONXDBHelper coreDataDB) {
        int trackId = track.getId();
        String whereClause = "ID = ?";
        String[] whereArgs = new String[] {Integer.toString(trackId)};
        coreDataDB.delete("Tracks", whereClause, whereArgs);
        ONXDBTrackPoint.deleteTrackPointsForTrack(trackId, coreDataDB);
        track.setId(-1);
        if (track.getTrackPoints() != null) {
            for (ONXTrackPoint trackPoint : track.getTrackPoints()) {
                trackPoint.setId(-1);
            }
        }
    }

    public static boolean deleteTrack(final ONXTrack track, final ONXDBHelper coreDataDB) {
        boolean success = true;
        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public <T> T execute() {
                    deleteTrackInternal(track, coreDataDB);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error deleting track.", e);
            success = false;
        }
        return success;
    }

    /**
     * Writes only the IsSelected column of the row with the track's ID, leaving every other column
     * as stored; returns false on any exception.
     */
    public static boolean updateSelected(final ONXTrack track, final ONXDBHelper coreDataDB) {
        boolean success = true;
        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public <T> T execute() {
                    updateSelectedInternal(track, coreDataDB);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error updating track.", e);
            success = false;
        }
        return success;
    }

    /**
     * Works like updateSelected but writes only the UserContentID column.
     */
    public static boolean updateContentID(final ONXTrack track, final ONXDBHelper coreDataDB) {
        boolean success = true;
        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public <T> T execute() {
                    updateContentIdInternal(track, coreDataDB);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error updating track's contentID.", e);
            success = false;
        }
        return success;
    }

    private static void updateSelectedInternal(ONXTrack track, ONXDBHelper coreDataDB) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("IsSelected", track.isSelected());
        String whereClause = "ID = ?";
        String[] whereArgs = new String[] {Integer.toString(track.getId())};
        coreDataDB.update("Tracks", contentValues, whereClause, whereArgs);
    }

    private static void updateContentIdInternal(ONXTrack track, ONXDBHelper coreDataDB) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserContentID", track.getContentId());
        String whereClause = "ID = ?";
        String[] whereArgs = new String[] {Integer.toString(track.getId())};
        coreDataDB.update("Tracks", contentValues, whereClause, whereArgs);
    }

    /**
     * Builds the column values for an insert or an update. Created must be non-null, since it is
     * stored as getTime() milliseconds. When TrackGraphic.toJson throws, the error is logged and
     * Data is left out, so an update keeps the stored Data and an insert leaves that column unset.
     */
    private static ContentValues getContentValuesForTrack(ONXTrack track, boolean includeID) {
        ContentValues contentValues = new ContentValues();
        if (includeID) {
            // NOTE: ID should not be set for new records
            contentValues.put("ID", track.getId());
        }
        contentValues.put("Name", track.getName());
        contentValues.put("UserID", track.getUserID());
        contentValues.put("IsSelected", ONXDBUtils.booleanToInt(track.isSelected()));
        contentValues.put("Created", track.getCreated().getTime());
        contentValues.put("UserContentID", track.getContentId());
        contentValues.put("Deleted", track.isDeleted());
        try {
            contentValues.put("Data", TrackGraphic.toJson(track.getTrackGraphic()));
        } catch (Exception e) {
            Log.e(TAG, "Error converting graphic to Json");
        }
        return contentValues;
    }

    private static ONXTrack trackFromCursor(Cursor cursor) {
        // Columns are read by position, pre-incrementing from -1 so the first read is column 0.
        // The order here must therefore match the SELECT lists: ID, Name, UserID, IsSelected,
        // Created, UserContentID, Deleted, Data.
        int index = -1;
        ONXTrack track = new ONXTrack();
        track.setId(cursor.getInt(++index));
        track.setName(cursor.getString(++index));
        track.setUserID(cursor.getInt(++index));
        track.setIsSelected(ONXDBUtils.intToBoolean(cursor.getInt(++index)));
        track.setCreated(new Date(cursor.getLong(++index)));
        track.setContentId(cursor.getInt(++index));
        track.setDeleted(ONXDBUtils.intToBoolean(cursor.getInt(++index)));

        JsonFactory jsonFactory = new JsonFactory();
        try {
            String jsonStr = cursor.getString(++index);
            // A null or empty Data value gives a track with no graphic.
            if (jsonStr != null && !jsonStr.isEmpty()) {
                JsonParser jsonParser = jsonFactory.createJsonParser(jsonStr);
                // Advance to the start of the graphic object, giving up after 20 tokens
                int count = 0;
                // A new parser has no current token, so at least one nextToken call is needed. For
                // text starting with '{', the loop stops after one step with count 1. If 20 steps
                // pass without reaching an object start, Graphic.fromJson is still called at the
                // parser's current position.
                while (jsonParser.getCurrentToken() != JsonToken.START_OBJECT && count < 20) {
                    ++count;
                    jsonParser.nextToken();
                }

                Graphic trackGraphic = Graphic.fromJson(jsonParser);
                track.setTrackGraphic(trackGraphic);
            } else {
                track.setTrackGraphic(null);
            }
        } catch (Exception e) {
            // Any parse failure is logged, and the track is still returned, only without a
            // graphic.
            Log.e(TAG, e.getMessage());
            track.setTrackGraphic(null);
        }
        return track;
    }

}
