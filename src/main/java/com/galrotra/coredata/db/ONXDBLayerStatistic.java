/*
 * Keeps per-layer download size and response time in the LayerStatistics table. The three
 * getLayerStatistics overloads differ only in their WHERE clause and share the row mapping in
 * statisticsFromCursor. Results leave the CursorFill callbacks through captured holders, not
 * through getCursor's return value. updateStatistics replaces the whole table with rows given as
 * three parallel arrays.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.utils.strings.StringUtils;
import com.galrotra.coredata.layerstatistics.ONXLayerStatistic;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ONXDBLayerStatistic {
	
	private static final String LOG_TAG = ONXDBLayerStatistic.class.getSimpleName();
	
	private static final String TABLE_NAME = "LayerStatistics";
	
	private static final String ATTR_LAYER_ID = "LayerID";
	private static final String ATTR_DOWNLOADSIZE = "DownloadSize";
	private static final String ATTR_RESPONSETIME = "ResponseTime";
	
	public static Map<Integer, ONXLayerStatistic> getLayerStatistics(ONXDBHelper coreDB) {
		String selectQuery = "SELECT " + ATTR_LAYER_ID + "," + ATTR_DOWNLOADSIZE + "," + ATTR_RESPONSETIME + " FROM " + TABLE_NAME;
		return getStatisticsFromQuery(selectQuery, coreDB);
	}
	
	public static ONXLayerStatistic getLayerStatistics(Integer layerID, ONXDBHelper coreDB) {
		// The ID is joined into the SQL text. A null layerID gives "= null", which matches no row,
		// so null is returned.
		String selectQuery = "SELECT " + ATTR_LAYER_ID + "," + ATTR_DOWNLOADSIZE + "," + ATTR_RESPONSETIME + " FROM " + TABLE_NAME + " WHERE " + ATTR_LAYER_ID + " = " + layerID;

		return getFirstStatisticsFromQuery(selectQuery, coreDB);
	}

	public static Map<Integer, ONXLayerStatistic> getLayerStatistics(Collection<Integer> layerIDs, ONXDBHelper coreDB) {
		// The IDs are joined into an IN list; for example, [3, 7] gives "IN (3,7)".
		String ids = StringUtils.join(layerIDs, ",");
		String selectQuery = "SELECT " + ATTR_LAYER_ID + "," + ATTR_DOWNLOADSIZE + "," + ATTR_RESPONSETIME + " FROM " + TABLE_NAME + " WHERE " + ATTR_LAYER_ID + " IN (" + ids + ")";
		return getStatisticsFromQuery(selectQuery, coreDB);
	}

	private static Map<Integer, ONXLayerStatistic> getStatisticsFromQuery(String selectQuery, ONXDBHelper coreDB) {
		// The callback fills this map and returns null, so getCursor's result is ignored. If
		// several rows share a LayerID, the last one read is kept.
		final Map<Integer, ONXLayerStatistic> statisticsFromDB = new HashMap<Integer, ONXLayerStatistic>();
		
		coreDB.getCursor(selectQuery, null, new DatabaseHelper.CursorFill<ONXDBLayerStatistic>() {
			@Override
			public ONXDBLayerStatistic FillByCursor(Cursor cursor) {

                if (cursor.moveToFirst()) {
					do {
						ONXLayerStatistic statFromCursor = statisticsFromCursor( cursor );
						statisticsFromDB.put(statFromCursor.getLayerID(), statFromCursor);
					} while (cursor.moveToNext()) ;
				}
				return null;
			}
		});
		return statisticsFromDB;
	}
	
	private static ONXLayerStatistic getFirstStatisticsFromQuery(String selectQuery, ONXDBHelper coreDB ) {
		// A one-element array lets the anonymous callback store its result, since it cannot assign
		// a local variable.
		final ONXLayerStatistic[] result = new ONXLayerStatistic[1];
		coreDB.getCursor(selectQuery, null, new DatabaseHelper.CursorFill<ONXDBLayerStatistic>() {
			@Override
			public ONXDBLayerStatistic FillByCursor(Cursor cursor) {

                // moveToNext from the starting position lands on the first row. Later rows are
                // ignored, and null is returned when there are none.
                if (cursor.moveToNext()) {
                    result[0] = statisticsFromCursor(cursor);
                }
                return null;
			}
		});
		return result[0];
	}
	
	private static ONXLayerStatistic statisticsFromCursor(Cursor cursor) {

		ONXLayerStatistic stats = new ONXLayerStatistic();
		// Column positions follow the SELECT order LayerID, DownloadSize, ResponseTime.
		stats.setLayerID( cursor.getInt(0) );
		stats.setDownloadSize( cursor.getDouble(1) );
		stats.setResponseTime( cursor.getDouble(2) );
		
		return stats;
	}

    public static boolean updateStatistics(Integer[] layerIDs, Double[] downloadSizes, Double[] responseTimes, ONXDBHelper coreDB) {

        // The arrays must be parallel, with index i of each describing one layer. For example,
        // lengths 3, 3, 2 return false before anything is deleted.
        if ( ( layerIDs.length != downloadSizes.length ) || ( layerIDs.length != responseTimes.length ) ) {
            Log.e(LOG_TAG, "Passed layer statistics data are not valid");
            return false;
        }

        // Every existing row is removed first, so layers missing from layerIDs lose their
        // statistics.
        deleteAllStatistics( coreDB );
        boolean success = true;

        for( int i=0, ln=layerIDs.length; i<ln; i++ ) {

            ContentValues values = null;
            // A failed insert is logged and marks the result as failed, but the loop goes on, so
            // the other rows are still written and the method returns false.
            try {
                values = getContentValues(layerIDs[i], downloadSizes[i], responseTimes[i]);
                coreDB.insertOrThrow(TABLE_NAME, null, values);
            } catch(RuntimeException e){
                Log.e(LOG_TAG, "Error while saving layer statistics: " + values, e);
                success = false;
            }
        }

        return success;
    }

    private static ContentValues getContentValues(Integer layerID, Double downloadSize, Double responseTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ATTR_LAYER_ID, layerID);
        contentValues.put(ATTR_DOWNLOADSIZE, downloadSize);
        contentValues.put(ATTR_RESPONSETIME, responseTime);
        return contentValues;
    }

    private static void deleteAllStatistics(ONXDBHelper coreDB) {
		// A null where clause deletes all rows.
		coreDB.delete(TABLE_NAME, null, null);
	}
}
