/*
 * Stores track points in the TrackPoints table and reads them back. Single and batch saves go
 * through updateTrackPointsInTransaction, which deletes any listed IDs and then inserts unsaved
 * points or updates saved ones, all in one executeInTransaction call; if that fails, the IDs given
 * to inserted points are reset to -1. setTrackPointsForTrack makes one track's stored points match
 * a given collection by working out which stored IDs to drop, and turns a failed save into a
 * SQLiteException. Reads map each row, in the fixed column order ID, TrackID, Latitude, Longitude,
 * Altitude, Created, to a new point.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.galrotra.coredata.tracks.ONXTrackPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ONXDBTrackPoint {

    private static final String TAG = "ONXDBTrackPoint";

    /**
     * Inserts each point whose isNew() is true and stores the generated ID on it; otherwise it
     * updates the row with the point's ID. An exception stops the loop partway and passes to the
     * transaction caller.
     */
    private static void updateTrackPointsInternal(final Collection<ONXTrackPoint> trackPoints, ONXDBHelper coreDB) {
        for (ONXTrackPoint trackPoint : trackPoints) {
            ContentValues trackPointValues = getContentValuesForTrackPoint(trackPoint, false);

            if (trackPoint.isNew()) { // insert track point
                int id = (int) coreDB.insertOrThrow("TrackPoints", null, trackPointValues);
                trackPoint.setId(id);
            } else {  // update point
                coreDB.update("TrackPoints", trackPointValues, "ID = ?", new String[] { Integer.toString(trackPoint.getId()) });
            }
        }
    }

    public static boolean updateTrackPoints(final Collection<ONXTrackPoint> trackPoints, final ONXDBHelper coreDataDB) {
            // Passes an empty removal list, so this only inserts and updates.
            return updateTrackPointsInTransaction(new ArrayList<Integer>(), trackPoints, coreDataDB);
    }

    /**
     * Returns false on any exception from the transaction. Deletions run before the saves;
     * setTrackPointsForTrack passes only IDs that no saved point in trackPoints carries.
     */
    private static boolean updateTrackPointsInTransaction(final Collection<Integer> idsToRemove, final Collection<ONXTrackPoint> trackPoints, final ONXDBHelper coreDataDB) {
            // Unsaved points are noted before writing, because the inserts are about to give them
            // IDs.
            List<ONXTrackPoint> newPoints = new ArrayList<>();
            for (ONXTrackPoint trackPoint : trackPoints) {
                if (trackPoint.isNew()) {
                    newPoints.add(trackPoint);
                }
            }
            boolean success = true;
            try {
                coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                    @Override
                    public Void execute() {
                        for (Integer id : idsToRemove) {
                            deleteTrackPoint(id, coreDataDB);
                        }
                        updateTrackPointsInternal(trackPoints, coreDataDB);
                        return null;
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Could not update track points.", e);
                for (ONXTrackPoint trackPoint : newPoints) {
                    trackPoint.setId(-1);
                }
                success = false;
            }
            return success;
    }

    public static boolean updateTrackPoint(final ONXTrackPoint trackPoint, final ONXDBHelper coreDataDB) {
            // Wraps the point in a one-element list, so a single save gets the same transaction
            // and the same ID reset on failure.
            return updateTrackPoints(Arrays.asList(trackPoint), coreDataDB);
    }

    /**
     * Returns null when no row has this ID.
     */
    public static ONXTrackPoint getTrackPoint(int trackPointID, ONXDBHelper coreDataDB) {
        ONXTrackPoint trackPoint = coreDataDB.getCursor("SELECT ID, TrackID, Latitude, Longitude, Altitude, Created FROM TrackPoints WHERE ID = ?",
                new String[]{Integer.toString(trackPointID)},
                new DatabaseHelper.CursorFill<ONXTrackPoint>() {
                    @Override
                    public ONXTrackPoint FillByCursor(Cursor cursor) {
                        // If the select statement returned a track point
                        return cursor.moveToFirst() ? trackPointFromCursor(cursor) : null;
                    }
                });
        return trackPoint;
    }

    public static List<ONXTrackPoint> getTrackPointsForTrack(int trackID, ONXDBHelper coreDataDB) {
        // Points come back in whatever order the query returns, since the query has no ORDER BY.
        String query = "SELECT ID, TrackID, Latitude, Longitude, Altitude, Created FROM TrackPoints WHERE TrackID =?";
        return getTrackPointsInternal(query, new String[]{Integer.toString(trackID)}, coreDataDB);
    }

    public static List<ONXTrackPoint> getAllTrackPoints(ONXDBHelper coreDataDB) {
        String query =  "SELECT ID, TrackID, Latitude, Longitude, Altitude, Created FROM TrackPoints";
        return getTrackPointsInternal(query, null, coreDataDB);
    }

    /**
     * Returns an empty list when the query matches nothing.
     */
    private static List<ONXTrackPoint> getTrackPointsInternal(String query, String[] args, final ONXDBHelper coreDataDB) {
        List<ONXTrackPoint> points = coreDataDB.getCursor(query,
                args, new DatabaseHelper.CursorFill<List<ONXTrackPoint>>() {
                    @Override
                    public List<ONXTrackPoint> FillByCursor(Cursor cursor) {
                        // Deserialize the selected track points
                        List<ONXTrackPoint> selectedPoints = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            do {
                                ONXTrackPoint selectedPoint = trackPointFromCursor(cursor);
                                selectedPoints.add(selectedPoint);
                            } while (cursor.moveToNext());
                        }
                        return selectedPoints;
                    }
                });
        return points;
    }

    private static void deleteTrackPointsInternal(Collection<ONXTrackPoint> trackPoints, ONXDBHelper coreDataDB) {
        for (ONXTrackPoint trackPoint : trackPoints) {
            deleteTrackPoint(trackPoint.getId(), coreDataDB);
        }
    }

    /**
     * Deletes by ID only; an ID with no matching row changes nothing.
     */
    private static void deleteTrackPoint(int trackPointID, ONXDBHelper coreDataDB) {
        String whereClause = "ID = ?";
        String[] whereArgs = new String[] {Integer.toString(trackPointID)};
        coreDataDB.delete("TrackPoints", whereClause, whereArgs);
    }

    /**
     * Runs without a transaction. The point's ID is set to -1 only if the delete does not throw;
     * otherwise the method returns false.
     */
    public static boolean deleteTrackPoint(ONXTrackPoint trackPoint, ONXDBHelper coreDataDB) {
        boolean success = true;
        try {
            deleteTrackPoint(trackPoint.getId(), coreDataDB);
            trackPoint.setId(-1);
        } catch (Exception e) {
            Log.e(TAG, "Error deleting track point from database.");
            success = false;
        }
        return success;
    }

    /**
     * Deletes each point's row inside one transaction and leaves the in-memory IDs as they are.
     */
    public static boolean deleteTrackPoints(final Collection<ONXTrackPoint> trackPoints, final ONXDBHelper coreDataDB) {
        boolean success = true;
        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {
                    deleteTrackPointsInternal(trackPoints, coreDataDB);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Could not delete track points.", e);
            success = false;
        }
        return success;
    }

    /**
     * Points that are not new give the IDs to keep. Every stored ID for this track outside that
     * set is removed in the same transaction that saves the collection. For example, stored IDs 4,
     * 5 and 6 with a collection holding points 4 and 6 plus one new point give idsToRemove [5]:
     * row 5 is deleted, rows 4 and 6 are updated and the new point is inserted.
     */
    public static void setTrackPointsForTrack(int trackId, Collection<ONXTrackPoint> trackPoints, final ONXDBHelper coreDataDB) {
        final Set<Integer> ids = new HashSet<>();
        for (ONXTrackPoint trackPoint : trackPoints) {
            if (!trackPoint.isNew()) {
                ids.add(trackPoint.getId());
            }
        }

        // Stored points of this track that are no longer in the collection get removed
        List<Integer> idsToRemove = coreDataDB.getCursor("SELECT ID FROM TrackPoints WHERE TrackID = ?", new String[] {Integer.toString(trackId)},
                new DatabaseHelper.CursorFill<List<Integer>>() {
                    @Override
                    public List<Integer> FillByCursor(Cursor cursor) {
                        List<Integer> result = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            do {
                                int trackPointId = cursor.getInt(0);
                                if (!ids.contains(trackPointId)) {
                                    result.add(trackPointId);
                                }
                            } while (cursor.moveToNext());
                        }
                        return result;
                    }
                });

        if (!updateTrackPointsInTransaction(idsToRemove, trackPoints, coreDataDB)) {
            // A failed save is turned into an exception, so a caller running inside its own
            // transaction, such as ONXDBTrack's track save, stops instead of going on.
            throw new SQLiteException("Could not update track points.");
        }
    }

    /**
     * Deletes every point of the track in one statement, without opening a transaction of its own.
     */
    public static void deleteTrackPointsForTrack(int trackID, ONXDBHelper coreDataDB) {
        String whereClause = "TrackID = ?";
        String[] whereArgs = new String[] { Integer.toString(trackID) };
        coreDataDB.delete("TrackPoints", whereClause, whereArgs);
    }

    /**
     * Created must be non-null and is stored as epoch milliseconds. The ID is left out unless
     * includeID is true, so new rows get a generated one.
     */
    private static ContentValues getContentValuesForTrackPoint(ONXTrackPoint trackPoint, boolean includeID) {
        // NOTE: ID should not be set for new records
        ContentValues contentValues = new ContentValues();
        if (includeID) {
            contentValues.put("ID", trackPoint.getId());
        }
        contentValues.put("TrackID", trackPoint.getTrackID());
        contentValues.put("Latitude", trackPoint.getLatitude());
        contentValues.put("Longitude", trackPoint.getLongitude());
        contentValues.put("Altitude", trackPoint.getAltitude());
        contentValues.put("Created", trackPoint.getCreated().getTime());
        return contentValues;
    }

    private static ONXTrackPoint trackPointFromCursor(Cursor cursor) {
        // Reads by position from -1 upward, so the order here must match the point SELECT column
        // lists.
        int index = -1;
        ONXTrackPoint trackPoint = new ONXTrackPoint();
        trackPoint.setId(cursor.getInt(++index));
        trackPoint.setTrackID(cursor.getInt(++index));
        trackPoint.setLatitude(cursor.getDouble(++index));
        trackPoint.setLongitude(cursor.getDouble(++index));
        trackPoint.setAltitude(cursor.getDouble(++index));
        trackPoint.setCreated(new Date(cursor.getLong(++index)));
        return trackPoint;
    }

}
