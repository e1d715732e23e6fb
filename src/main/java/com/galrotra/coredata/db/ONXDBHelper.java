/*
 * Provides a helper for the core SQLite database, cached per database name, and adds queries to
 * the inherited DatabaseHelper. On first use, getInstance reads the name from the ONXCoreDatabase
 * annotation, builds that database and stores the helper in the shared helpers map; later calls
 * reuse the stored helper. The instance methods read and write a LastResponseDate per request type
 * as ISO 8601 text, and run small row-existence and row-count queries. Each query goes through
 * getCursor, whose CursorFill callback turns the cursor into the result.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.db.DatabaseLocker;
import com.briritia.neotreksgrid.db.DatabaseNameAnnotation;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.briritia.utils.strings.StringUtils;
import com.galrotra.coredata.ONXRequestType;

import java.util.Date;

public class ONXDBHelper  extends DatabaseHelper {

	private static String TAG = ONXDBHelper.class.getSimpleName();
	
	// Access
	public static synchronized ONXDBHelper getInstance() {
		// The register is asked for a new database only when no helper is cached under this name,
		// so ONXCoreDatabase is built once while that entry stays in helpers.
		return getDatabaseHelper(
				ONXCoreDatabase.class.getAnnotation(DatabaseNameAnnotation.class).name(),
				new IDatabaseHelperRegister() {
                    @Override
                    public SQLiteOpenHelper getNewDatabase() {
                        return new ONXCoreDatabase(getContext());                    }
                }
		);
	}

    public static ONXDBHelper getDatabaseHelper(String databaseName,
                                                     IDatabaseHelperRegister register) {
        ONXDBHelper sharedInstance = null;
        // Locking on helpers makes the lookup and the put one atomic step, so two threads cannot
        // each create a helper for the same name. With no entry and a null register, null is
        // returned.
        synchronized (helpers) {
            if (helpers.get(databaseName) != null) {
                sharedInstance = (ONXDBHelper) helpers.get(databaseName);

            } else if (register != null) {
                SQLiteOpenHelper db = register.getNewDatabase();
                sharedInstance = new ONXDBHelper(db, new DatabaseLocker());
                helpers.put(databaseName, sharedInstance);
            }

            return sharedInstance;
        }
    }


    protected ONXDBHelper(SQLiteOpenHelper sqliteOpenHelper, DatabaseLocker databaseLocker) {
        super(sqliteOpenHelper, databaseLocker);
    }

	public Date getLastResponseDateForRequestType(ONXRequestType requestType) {

		// Returns null when no RequestTypes row has this ID; only the first row is read.
		return getCursor("SELECT LastResponseDate FROM RequestTypes WHERE RequestTypeID = ?", new String[] {Integer.toString(requestType.getId())}, new CursorFill<Date>() {
			@Override
			public Date FillByCursor(Cursor cursor) {
                Date lastResDate = null;
				if (cursor.moveToFirst()) {
					lastResDate = TSFormatHelper.DateFormat.GetISO8601(cursor.getString(0));
                }

                return lastResDate;
			}
		});
	}

	/**
	 * This only updates an existing row: if there is no row for this request type, nothing is
	 * inserted and the call has no effect. A null date stores SQL NULL instead of formatted text.
	 */
	public void updateResponseDateForRequestType(ONXRequestType requestType, Date lastResponseDate) {
		ContentValues contentValues = new ContentValues();
        if (lastResponseDate != null) {
            contentValues.put("LastResponseDate", TSFormatHelper.DateFormat.GetISO8601(lastResponseDate));
        } else {
            contentValues.putNull("LastResponseDate");
        }
		getDatabase(true).update("RequestTypes", contentValues, "RequestTypeID = ?", new String[] {Integer.toString(requestType.getId())});
	}

	/**
	 * Checks if a sql table is empty or not.
	 * @param tableName
	 * @return true if the table has no rows or the name is empty
	 */
	public boolean isTableEmpty(String tableName)
	{
		// An empty name skips the query and the table is reported as empty.
		boolean returnFlag = true;

		if(!StringUtils.isEmpty(tableName)) {
			// LIMIT 1 makes the query return at most one row, which is all the emptiness check
			// needs.
			String sql = String.format("select * from %s limit 1", tableName);

			returnFlag = getCursor(sql, new String[]{}, new CursorFill<Boolean>() {
				@Override
				public Boolean FillByCursor(Cursor cursor) {
					boolean empty = true;
					if (cursor.moveToFirst()) {
						empty = false;
					}
					return empty;
				}
			});
		}

		return returnFlag;
	}

	public int countRecords(String sql)
	{
		// -1 marks empty SQL, so it can be told apart from a query that matched nothing, which
		// yields 0.
		int returnFlag = -1;

		if(!StringUtils.isEmpty(sql)) {

			returnFlag = getCursor(sql, new String[]{}, new CursorFill<Integer>() {
				@Override
				public Integer FillByCursor(Cursor cursor) {
					int ticks = 0;
					// Counts by stepping through every row; for example, a query returning three
					// rows gives 3.
					while(cursor.moveToNext()){
						ticks++;
					}
					return ticks;
				}
			});
		}

		return returnFlag;
	}
}
