/*
 * Stores location points in the LocationPoints table and reads them back. Inserts turn a point
 * into column values with getContentValuesForLocationPoint. Reads go through ONXDBHelper.getCursor
 * with a callback that builds each point with locationPointFromCursor, so these two helpers must
 * agree on one column layout. The class holds no state, and each call uses the helper it is given.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.galrotra.coredata.tracks.ONXLocationPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Class for interaction with location points table via the DB.
public class ONXDBLocationPoint {

    private static final String TAG = "ONXLocationPoint";

    // Inserts given ONXLocationPoint into the database.
    public static boolean insertLocationPoint(ONXLocationPoint point, ONXDBHelper coreDataDB) {
        boolean result = true;
        try {
            // The ID is left out so the table assigns it; the row id that insertOrThrow returns is
            // then narrowed to int and written back to the point.
            ContentValues values = getContentValuesForLocationPoint(point, false);

            int id = (int)coreDataDB.getDatabase(true).insertOrThrow("LocationPoints", null, values);
            point.setId(id);
        } catch (Exception ex) {
            // Any exception, including one from a point with a null created date, is logged and
            // reported as false, and the point keeps the id it had.
            Log.e(TAG, "Error inserting location point.", ex);
            result = false;
        }
        return result;
    }

    // Retrieves a saved ONXLocationPoint with the given id.
    public static ONXLocationPoint getLocationPoint(int id, ONXDBHelper coreDataDB) {
        ONXLocationPoint point = null;
        String[] params = new String[] { Integer.toString(id) };
        point = coreDataDB.getCursor("SELECT ID, Latitude, Longitude, Altitude, Created FROM LocationPoints WHERE ID = ?", params,
                new DatabaseHelper.CursorFill<ONXLocationPoint>() {
                    @Override
                    public ONXLocationPoint FillByCursor(Cursor c) {
                        // Only the first row is read; an id with no matching row gives null.
                        return c.moveToFirst() ? locationPointFromCursor(c) : null;
                    }
                });
        return point;
    }

    // Get all location points.
    public static List<ONXLocationPoint> getAllLocationPoints(ONXDBHelper coreDataDB) {
        // No parameters are needed because the query has no placeholders.
        return getLocationPoints("SELECT ID, Latitude, Longitude, Altitude, Created FROM LocationPoints",
                null, coreDataDB);
    }

    private static List<ONXLocationPoint> getLocationPoints(String query, String[] params, ONXDBHelper coreDataDB) {
        List<ONXLocationPoint> points = null;
        points = coreDataDB.getCursor(query, params,
                new DatabaseHelper.CursorFill<List<ONXLocationPoint>>() {
                    @Override
                    public List<ONXLocationPoint> FillByCursor(Cursor c) {
                        List<ONXLocationPoint> selectedPoints = new ArrayList<>();
                        // An empty result gives an empty list rather than null.
                        if (c.moveToFirst()) {
                            do {
                                ONXLocationPoint point = locationPointFromCursor(c);
                                selectedPoints.add(point);
                            } while (c.moveToNext());
                        }
                        return selectedPoints;
                    }
                });
        return points;
    }

    private static ContentValues getContentValuesForLocationPoint(ONXLocationPoint point, boolean includeID) {
        ContentValues values = new ContentValues();
        if (includeID) {
            values.put("ID", point.getId());
        }
        values.put("Latitude", point.getLatitude());
        values.put("Longitude", point.getLongitude());
        values.put("Altitude", point.getAltitude());
        // Created is stored as milliseconds since the epoch, which locationPointFromCursor turns
        // back into a Date with new Date(long).
        values.put("Created", point.getCreated().getTime());
        return values;
    }

    private static ONXLocationPoint locationPointFromCursor(Cursor c) {
        ONXLocationPoint point = new ONXLocationPoint();
        // Column indexes follow the SELECT order ID, Latitude, Longitude, Altitude, Created that
        // both queries use.
        point.setId(c.getInt(0));
        point.setLatitude(c.getDouble(1));
        point.setLongitude(c.getDouble(2));
        point.setAltitude(c.getDouble(3));
        point.setCreated(new Date(c.getLong(4)));
        return point;
    }
}
