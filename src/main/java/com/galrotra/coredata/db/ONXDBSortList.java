/*
 * Stores sort lists in the SortLists table, one row per sort detail tagged with its list type, and
 * serves reads from a static in-memory cache. updateSortLists wraps updateSortListsInternal in a
 * transaction: a Create wipes one type's rows and bulk-inserts them in batches, while Partial and
 * Update replace rows one at a time. getSortLists builds the cache lazily under cacheLock. Writes
 * either patch the cache or set it to null so that the next read reloads from the table. A
 * separate static timestamp records the last change to the MapDraw list.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.galrotra.coredata.sortlists.ONXSortDetail;
import com.galrotra.coredata.sortlists.ONXSortList;
import com.galrotra.coredata.sortlists.ONXSortListType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ONXDBSortList {

    private static final String TAG = "ONXDBSortList";
    /**
     * This caps the rows in one multi-row INSERT. SQLite counts each VALUES tuple toward its
     * compound SELECT limit, and that limit defaults to 500.
     */
    private static final int SQLITE_MAX_COMPOUND_SELECT = 500;

    /**
     * A null value means the cache is not loaded, and getSortLists rebuilds it from the table.
     * Every read and write of this field holds cacheLock.
     */
    private static List<ONXSortList> cachedData;
    private final static Object cacheLock = new Object();

    /**
     * Set when a MapDraw list is written; it is read and written without cacheLock.
     */
    private static Date lastMapDrawUpdateDate;

    /**
     * Only Create, Partial and Update change anything; any other update type falls through the
     * switch with no effect.
     */
    private static void updateSortListsInternal(List<ONXSortList> sortLists, ONXDBHelper coreDB) {
        for(ONXSortList sortList : sortLists) {
            switch(sortList.getUpdateType()) {
                case ONXObjectUpdateTypeCreate:
                    // Create means recreate - delete all previous sort details of that type
                    coreDB.delete("SortLists", "Type = ?", new String[] { Integer.toString(sortList.getType().getId()) });

                    // Split the inserts into batches of at most SQLITE_MAX_COMPOUND_SELECT rows
                    StringBuilder strb = null;
                    // Example: 1201 details run as batches of 500, 500 and 201. subsetId returns
                    // to 0 after each execution, so the next detail starts a new INSERT statement.
                    // An empty detail list runs no INSERT, leaving the type's rows deleted.
                    int subsetId = 0;
                    for (int detailId = 0; detailId < sortList.getSortDetails().size(); detailId++) {
                        ONXSortDetail detail = sortList.getSortDetails().get(detailId);
                        if (subsetId == 0) {
                            strb = new StringBuilder();
                            strb.append("INSERT INTO SortLists (MID,PID,BID,LID,POS,Type) VALUES ");
                        }
                        subsetId++;
                        // Separate value tuples with commas, except before the first one
                        if (subsetId > 1) {
                            strb.append(",");
                        }
                        strb.append(String.format("(%d,%d,%d,%d,%d,%d)",
                                detail.getMembershipID(),
                                detail.getProductID(),
                                detail.getBundleID(),
                                detail.getLayerID(),
                                detail.getPosition(),
                                sortList.getType().getId()));
                        // Execute the batch when it is full or the last detail was added
                        if ((subsetId == SQLITE_MAX_COMPOUND_SELECT) ||
                                ((detailId + 1) == sortList.getSortDetails().size())) {
                            coreDB.execSQL(strb.toString());
                            subsetId = 0;
                        }
                    }

                    // Create replaces the cached entry of the same type in place instead of
                    // dropping the cache. If the cache is not loaded, or has no entry of that
                    // type, the cache does not change.
                    synchronized (cacheLock) {
                        if (cachedData != null) {
                            for (int i = 0; i < cachedData.size(); i++) {
                                if (cachedData.get(i).getType() == sortList.getType()) {
                                    // The cache now holds the caller's ONXSortList object itself,
                                    // so later changes the caller makes to it show up in
                                    // getSortLists.
                                    cachedData.set(i, sortList);
                                    break;
                                }
                            }
                        }
                    }
                    if (sortList.getType() == ONXSortListType.ONXSortListTypeMapDraw) {
                        lastMapDrawUpdateDate = new Date();
                    }

                    break;
                case ONXObjectUpdateTypePartial:
                case ONXObjectUpdateTypeUpdate:
                    // Insert-or-replace sort detail
                    for(ONXSortDetail detail : sortList.getSortDetails()) {
                        // The match key leaves out POS, so a detail with a new position replaces
                        // the old row for the same MID, PID, BID, LID and type instead of adding a
                        // second row.
                        coreDB.delete("SortLists", "MID = ? AND PID = ? AND BID = ? AND LID = ? AND Type = ?", new String[] {
                                Integer.toString(detail.getMembershipID()),
                                Integer.toString(detail.getProductID()),
                                Integer.toString(detail.getBundleID()),
                                Integer.toString(detail.getLayerID()),
                                Integer.toString(sortList.getType().getId())
                        });

                        ContentValues detailValues = getContentValuesForSortDetail(detail, sortList.getType());
                        coreDB.insertOrThrow("SortLists", null, detailValues);
                    }
                        // Force reload if the sort list modified
                    if (sortList.getSortDetails().size() > 0) {
                        synchronized (cacheLock) {
                            cachedData = null;
                        }
                        if (sortList.getType() == ONXSortListType.ONXSortListTypeMapDraw) {
                            lastMapDrawUpdateDate = new Date();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns false only on an SQLiteException; any other exception propagates out of this method.
     */
    public static boolean updateSortLists(final List<ONXSortList> sortLists, final ONXDBHelper coreDataDB) {
        
        boolean success = true;

        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {
                    updateSortListsInternal(sortLists, coreDataDB);
                    return null;
                }
            });
        } catch (SQLiteException e) {
            Log.e(TAG, "Error updating sort lists.", e);
            // The transaction was rolled back, so rebuild the cache from the table on the next read
            synchronized (cacheLock) {
                cachedData = null;
            }
            success = false;
        }

        return success;
    }

    /**
     * The rebuilt cache always holds exactly two lists, ListSort first and then MapDraw, even when
     * one has no rows. Rows of any other type are skipped. Callers get the shared cached list, not
     * a copy.
     */
    public static List<ONXSortList> getSortLists(ONXDBHelper coreDataDB) {
        synchronized (cacheLock) {
            if (cachedData == null) {
                final List<ONXSortDetail> displaySortDetails = new ArrayList<>();
                final ONXSortList displaySortList = new ONXSortList(displaySortDetails, ONXSortListType.ONXSortListTypeListSort);

                final List<ONXSortDetail> mapSortDetails = new ArrayList<>();
                final ONXSortList mapSortList = new ONXSortList(mapSortDetails, ONXSortListType.ONXSortListTypeMapDraw);

                final List<ONXSortList> sortLists = new ArrayList<>();
                sortLists.add(displaySortList);
                sortLists.add(mapSortList);

                coreDataDB.getCursor("SELECT Type, MID, PID, BID, LID, POS FROM SortLists", null, new DatabaseHelper.CursorFill<Void>() {
                    @Override
                    public Void FillByCursor(Cursor cur) {
                        // moveToNext walks every row, starting from the first one on a fresh
                        // cursor, and stops after the last.
                        while (cur.moveToNext()) {
                            ONXSortListType type = ONXSortListType.fromValue(cur.getInt(0));
                            int mid = cur.getInt(1);
                            int pid = cur.getInt(2);
                            int bid = cur.getInt(3);
                            int lid = cur.getInt(4);
                            int pos = cur.getInt(5);

                            ONXSortDetail detail = new ONXSortDetail(pos, mid, pid, bid, lid);

                            switch (type) {
                                case ONXSortListTypeListSort:
                                    displaySortDetails.add(detail);
                                    break;
                                case ONXSortListTypeMapDraw:
                                    mapSortDetails.add(detail);
                                    break;
                            }
                        }

                        return null;
                    }
                });
                cachedData = sortLists;
            }
            return cachedData;
        }
    }

    /**
     * Returns null for a type with no list in the cache. For ListSort and MapDraw a list is always
     * found, because a rebuilt cache holds both and Create only swaps an entry of the same type.
     */
    public static ONXSortList getSortList(ONXSortListType type, ONXDBHelper coreDataDB) {
        List<ONXSortList> sortLists = getSortLists(coreDataDB);
        for (ONXSortList list : sortLists) {
            if (list.getType() == type) {
                return list;
            }
        }
        return null;
    }

    private static ContentValues getContentValuesForSortDetail(ONXSortDetail sortDetail, ONXSortListType type) {
        ContentValues values = new ContentValues();
        values.put("MID", sortDetail.getMembershipID());
        values.put("PID", sortDetail.getProductID());
        values.put("BID", sortDetail.getBundleID());
        values.put("LID", sortDetail.getLayerID());
        values.put("POS", sortDetail.getPosition());
        values.put("Type", type.getId());
        
        return values;
    }

    /**
     * When no MapDraw update has been recorded, the first call stamps the current time. Later
     * calls return that same date until the next MapDraw write.
     */
    public static Date getLastMapDrawUpdateDate()
    {
        if( lastMapDrawUpdateDate == null ) {
            lastMapDrawUpdateDate = new Date();
        }

        return lastMapDrawUpdateDate;
    }
}
