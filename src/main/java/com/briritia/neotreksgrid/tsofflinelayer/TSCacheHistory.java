/*
 * Stores a saved cache area for a user in the CacheHistory table: a name, an envelope, a date and
 * a zoom level. The envelope is serialized to JSON with Gson and the date goes through
 * TSFormatHelper. SaveCache inserts a row the first time and updates it afterwards, and the
 * database ID decides which. Static readers rebuild objects from rows: all of a user's entries,
 * the newest first, or a single entry by ID. deleteCache removes the row and then notifies a
 * delegate, if one is set.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import android.content.ContentValues;
import android.database.Cursor;

import com.esri.core.geometry.Envelope;
import com.google.gson.Gson;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cache history item
 */

public class TSCacheHistory {
    /**
     * Written to the Envelope column as Gson JSON and read back with Gson.fromJson.
     */
    private Envelope envelope;
    private int zoomLevel;
    private String name;
    private Date date;
    private TSCacheHistoryDelegate delegate;
    /**
     * -1 means not yet stored. SaveCache uses it to choose between insert and update.
     */
    private long dbID = -1;
    private int userId;

    public void SaveCache()
    {
        Gson gson = new Gson();
        String envelopeJson = gson.toJson(envelope);

        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Envelope", envelopeJson);
        // The date is written through TSFormatHelper and read back with GetISO8601, so both sides
        // must use the same format.
        values.put("Date", TSFormatHelper.DateFormat.GetISO8601Numbe(date));
        values.put("ZoomLevel", zoomLevel);
        // UserId is written only on insert, so an update never moves an entry to another user.
        if (this.getDbID() == -1) {
            values.put("UserId", userId);
            // The ID returned by insert is kept, so the next SaveCache call updates that row
            // instead of adding a new one.
            this.setDbID(DatabaseHelper.getMainDatabaseHelper().insert("CacheHistory", null, values));
        } else {
            DatabaseHelper.getMainDatabaseHelper()
                    .update("CacheHistory", values, "ID=?", new String[] { Integer.toString(this.getDbID()) });
        }
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public String getName() {
        return name;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    /**
     * the first cache history
     */
    public static TSCacheHistory getFirstCacheHistory(int userId) {
        // The list is sorted by ID descending, so this returns the entry with the highest ID. It
        // returns null when the user has none.
        List<TSCacheHistory> cacheHistory = getCacheHistory(userId);
        if (cacheHistory.size() == 0) {
            return null;
        }
        return cacheHistory.get(0);
    }

    /**
     * Gets the cache history with id
     *
     * @param cacheHistoryId integer
     * @return TSCacheHistory
     */
    public static TSCacheHistory getCacheHistoryWithId(int cacheHistoryId) {

        // Returns null when no row has the given ID.
        TSCacheHistory cacheHistory = DatabaseHelper.getMainDatabaseHelper().getCursor(
                "SELECT ID, Name, Envelope, Date, ZoomLevel, UserId FROM CacheHistory WHERE ID = ?",
                new String[] {Integer.toString(cacheHistoryId)},
                new DatabaseHelper.CursorFill<TSCacheHistory>() {
                    @Override
                    public TSCacheHistory FillByCursor(Cursor cur) {
                        TSCacheHistory retValue = null;
                        if (cur.moveToFirst()) {
                            retValue = new TSCacheHistory();
                            // Columns are read by position, in the order of the SELECT: ID, Name,
                            // Envelope, Date, ZoomLevel, UserId.
                            retValue.setDbID(cur.getLong(0));
                            retValue.name = cur.getString(1);
                            String json = cur.getString(2);

                            Gson gson = new Gson();
                            Envelope env = gson.fromJson(json, Envelope.class);

                            retValue.envelope = env;
                            retValue.date = TSFormatHelper.DateFormat.GetISO8601(cur.getString(3));
                            retValue.zoomLevel = cur.getInt(4);
                            retValue.userId = cur.getInt(5);
                        }
                        return retValue;
                    }
                });
        return cacheHistory;
    }
    
    /**
     * Returns an empty list when the user has no entries. Rows are ordered by ID, highest first.
     */
    public static List<TSCacheHistory> getCacheHistory(int userId){
        List<TSCacheHistory> cacheHistoryArray = DatabaseHelper.getMainDatabaseHelper().getCursor(
                "SELECT ID, Name, Envelope, Date, ZoomLevel FROM CacheHistory " +
                        "WHERE UserId = ? ORDER BY ID DESC",
                new String[] {Integer.toString(userId)},
                new DatabaseHelper.CursorFillWithAttr<List<TSCacheHistory>, Integer>() {

            @Override
            public List<TSCacheHistory> FillByCursor(Cursor cur, Integer obj) {

                List<TSCacheHistory> retVal = new ArrayList<TSCacheHistory>();
                

                if (cur.moveToFirst()) {
                    do {
                        TSCacheHistory cacheHistory = new TSCacheHistory();
                        cacheHistory.setDbID(cur.getLong(0));
                        cacheHistory.name = cur.getString(1);
                        String json = cur.getString(2);

                        Gson gson = new Gson();
                        Envelope env = gson.fromJson(json, Envelope.class);

                        cacheHistory.envelope = env;
                        cacheHistory.date = TSFormatHelper.DateFormat.GetISO8601(cur.getString(3));
                        cacheHistory.zoomLevel = cur.getInt(4);
                        // UserId is not in this SELECT, so it comes from the query's extra
                        // argument, which is the same userId as the WHERE filter.
                        cacheHistory.userId = obj;
                        retVal.add(cacheHistory);
                    }while (cur.moveToNext());
                }

                return retVal;
            }
        }, Integer.valueOf(userId));
        return cacheHistoryArray;
    }


    /**
     * Deletes by the stored ID. For an unsaved entry that ID is -1, which matches no row.
     */
    public void deleteCache() {
        DatabaseHelper.getMainDatabaseHelper().delete(
                "CacheHistory",
                "ID=?",
                new String[] { Integer.toString(this.getDbID()) });

        if (delegate != null) {
            delegate.didDeleteCacheHistory(this);
        }
    }

    public boolean exists()
    {
        // True only when a row with this ID exists. An unsaved entry with ID -1 finds none.
        Boolean historyExists = DatabaseHelper.getMainDatabaseHelper().getCursor("select 1 from CacheHistory where ID=?",
                new String[]{Long.toString(this.getDbID())},
                new DatabaseHelper.CursorFill<Boolean>() {
                    @Override
                    public Boolean FillByCursor(Cursor cur)
                    {
                    return cur.moveToFirst() ? true : false;
                    }
                });
        return historyExists;
    }

    public int getDbID() {
        // The stored ID is a long. This getter narrows it to int, and every query and update here
        // uses the int value.
        return (int)dbID;
    }

    public void setDbID(long dbID) {
        this.dbID = dbID;
    }

    public void setName(String cacheHistoryName) {
        this.name = cacheHistoryName;
    }

    public int getUserId() {
        return userId;
    }
}
