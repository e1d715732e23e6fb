/*
 * Keeps a static map of sublayer objects, loaded once from a single query over the whole Sublayers
 * table and then changed in step with each write. updateSublayers runs the per-item upserts and
 * deletes inside one database transaction and puts each change into the map as it goes. If an
 * SQLiteException escapes, the map is emptied and marked unloaded so the next call reloads it.
 * Lookups by ID, UID or layer read only the map, calling fillCache first when it has not been
 * loaded.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.layer.ONXSublayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches rows of the Sublayers table keyed by SublayerID. The cache is read from the database
 * when needed, then kept in step by every write made through this class.
 */
public class ONXDBSublayer {

    private static final String TAG = "ONXDBSublayer";

    /**
     * Shared by all threads. Single calls are guarded by the map's own lock; code that iterates
     * either takes that lock or copies the values first.
     */
    private static Map<Integer, ONXSublayer> cache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Set from the result of the fill query and reset after a failed update. The lookup methods
     * read it without the class lock, and fillCache checks it again under that lock.
     */
    private static boolean isCacheFilled = false;

    /**
     * Returns true unless an SQLiteException escapes the transaction. In that case entries already
     * put into the map may not match the table, so the map is cleared and the next lookup reloads
     * it.
     */
    public synchronized static boolean updateSublayers(final List<ONXSublayer> sublayers, final ONXDBHelper coreDataDB) {
        boolean success = true;
        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Object>() {
                @Override
                public Void execute() {
                    updateSublayersInternal(sublayers, coreDataDB);

                    return null;
                }
            });
        } catch (SQLiteException e) {
            Log.e(TAG, "Error updating sublayers.", e);
            success = false;
            isCacheFilled = false;
            cache.clear();
        }

        return success;
    }

    public static boolean updateSublayer(final ONXSublayer sublayer, final ONXDBHelper coreDataDB) {
        // A one-element list sends the single sublayer through the same transactional path.
        return updateSublayers(Arrays.asList(sublayer), coreDataDB);
    }

    /**
     * A null list does nothing. The map is loaded before any change so that it holds every table
     * row as well as the entries put below.
     */
    private static void updateSublayersInternal(final List<ONXSublayer> sublayers, final ONXDBHelper coreDataDB) {
        if(sublayers != null) {
            if (! isCacheFilled) {
                fillCache(coreDataDB);
            }

            for(ONXSublayer sublayer : sublayers) {
                // Create, full update and partial update all write every column from the object.
                // Any other update type is skipped.
                switch (sublayer.getUpdateType())
                {
                    case ONXObjectUpdateTypeCreate:
                    case ONXObjectUpdateTypeUpdate:
                    case ONXObjectUpdateTypePartial:
                    {
                        ContentValues sublayerValues = getContentValuesForSublayer(sublayer);
                        // An update is tried first. If it matches no row (rowsAffected 0), the
                        // same values, which include SublayerID, are inserted, so the row keeps
                        // the caller's ID.
                        int rowsAffected = coreDataDB.update("Sublayers", sublayerValues, "SublayerID = ?", new String[]{Integer.toString(sublayer.getSublayerID())});

                        if(rowsAffected <= 0) {
                            coreDataDB.insertOrThrow("Sublayers", null, sublayerValues);
                        }

                        // The caller's object itself is stored, so later changes to it show up in
                        // lookups.
                        cache.put(sublayer.getSublayerID(), sublayer);
                    }
                        break;
                    case ONXObjectUpdateTypeDelete:
                    {
                        // An ID with no row is harmless: the delete matches nothing and removing
                        // an absent map key has no effect.
                        coreDataDB.delete("Sublayers", "SublayerID = ?", new String[]{Integer.toString(sublayer.getSublayerID())});
                        cache.remove(sublayer.getSublayerID());
                    }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Reads only the map. After the load, rows written other than through this class are not seen.
     * Returns null for an unknown ID.
     */
    public static ONXSublayer getSublayerWithID(final int sublayerID, final ONXDBHelper coreDataDB) {
        if(! isCacheFilled) {
            fillCache(coreDataDB);
        }
        return cache.get(sublayerID);
    }

    /**
     * Returns the first match in the map's iteration order, which HashMap does not fix, so
     * duplicate UIDs under one layer give an undetermined pick. A null sublayerUID matches
     * nothing.
     */
    public static ONXSublayer getSublayerWithUID(final int layerID, final String sublayerUID, final ONXDBHelper coreDataDB) {
        if(! isCacheFilled) {
            fillCache(coreDataDB);
        }

        ONXSublayer retSublayer = null;

        // Iterating a synchronized map's view needs the map's lock, or a concurrent put could
        // throw ConcurrentModificationException.
        synchronized (cache) {
            for (ONXSublayer sublayer : cache.values()) {
                if(sublayer.getLayerID() == layerID && sublayer.getUID() != null && sublayer.getUID().equals(sublayerUID)) {
                    retSublayer = sublayer;
                    break;
                }

            }
        }

        return retSublayer;
    }


    /**
     * The check repeated under the class lock stops two threads that both saw the flag false from
     * loading twice. Rows are put over the existing entries rather than replacing the map.
     */
    private synchronized static void fillCache(final ONXDBHelper coreDataDB) {
        if(! isCacheFilled) {
            isCacheFilled = coreDataDB.getCursor("SELECT SublayerID, LayerID, Description, Name, UID, ThumbnailLink, Display, MinScale, MaxScale, Hidden, DefaultVisibility, DateUpdated FROM Sublayers",
                    new String[0],
                    new DatabaseHelper.CursorFill<Boolean>() {
                        @Override
                        public Boolean FillByCursor(Cursor cur) {
                            // An empty table still returns true, so the map counts as loaded with
                            // no entries.
                            if (cur.moveToFirst()) {
                                do {
                                    ONXSublayer sublayer = sublayerFromCursor(cur);
                                    cache.put(sublayer.getSublayerID(), sublayer);
                                } while (cur.moveToNext());
                            }

                            return true;
                        }
                    });
        }
    }

    public static List<ONXSublayer> getSublayersForLayerID(final int layerID, final ONXDBHelper coreDataDB) {
        if (! isCacheFilled) {
            fillCache(coreDataDB);
        }

        List<ONXSublayer> retList = new ArrayList<>();
        // Copying the values in one call means the loop does not hold the map's lock. The caller
        // gets a new list, but the sublayer objects in it are the cached ones.
        for (ONXSublayer sublayer : new ArrayList<>(cache.values())) {
            if (sublayer.getLayerID() == layerID) {
                retList.add(sublayer);
            }
        }

        return retList;
    }

    /**
     * Drops only the map entry and leaves the table row untouched.
     */
    static void removeSublayerFromCache(final int sublayerId) {
        cache.remove(sublayerId);
    }

    //db mapping
    private static ContentValues getContentValuesForSublayer(final ONXSublayer sublayer) {
        ContentValues cv = new ContentValues();

        cv.put("LayerID", sublayer.getLayerID());
        cv.put("Description", sublayer.getDesc());
        cv.put("Name", sublayer.getName());
        cv.put("UID", sublayer.getUID());
        cv.put("ThumbnailLink", sublayer.getThumbnailLink());
        cv.put("Display", ONXDBUtils.booleanToInt(sublayer.isDisplay()));
        cv.put("MinScale", sublayer.getMinScale());
        cv.put("MaxScale", sublayer.getMaxScale());
        cv.put("Hidden", ONXDBUtils.booleanToInt(sublayer.isHidden()));

        if (sublayer.getDefaultVisibility() != null) {
            cv.put("DefaultVisibility", ONXDBUtils.booleanToInt(sublayer.getDefaultVisibility()));
        } else {
            cv.putNull("DefaultVisibility");
        }

        cv.put("DefaultVisibility", sublayer.getDefaultVisibility());
        cv.put("DateUpdated", TSFormatHelper.DateFormat.GetISO8601(sublayer.getDateUpdated()));
        cv.put("SublayerID", sublayer.getSublayerID());

        return cv;
    }

    /**
     * The column indexes follow the SELECT order in fillCache, so the two must change together.
     * SQL NULL in text columns and in DefaultVisibility becomes null.
     */
    private static ONXSublayer sublayerFromCursor(Cursor cur) {
        ONXSublayer sublayer = new ONXSublayer();

        sublayer.setSublayerID(cur.getInt(0));
        sublayer.setLayerID(cur.getInt(1));
        sublayer.setDesc(cur.isNull(2) ? null : cur.getString(2));
        sublayer.setName(cur.isNull(3) ? null : cur.getString(3));
        sublayer.setUID(cur.isNull(4) ? null : cur.getString(4));
        sublayer.setThumbnailLink(cur.isNull(5) ? null : cur.getString(5));
        sublayer.setDisplay(ONXDBUtils.intToBoolean(cur.getInt(6)));
        sublayer.setMinScale(cur.getDouble(7));
        sublayer.setMaxScale(cur.getDouble(8));
        sublayer.setHidden(ONXDBUtils.intToBoolean(cur.getInt(9)));

        Boolean defaultVisibility = cur.isNull(10) ? null : ONXDBUtils.intToBoolean(cur.getInt(10));

        sublayer.setDefaultVisibility(defaultVisibility);
        sublayer.setDateUpdated(TSFormatHelper.DateFormat.GetISO8601(cur.getString(11)));

        return sublayer;
    }
}
