/*
 * Persists bundles and their ordered layer links, and keeps every stored bundle in a static
 * in-memory map so that reads after the first come from memory. The map is filled lazily the first
 * time any public method needs it, each bundle gets its layers and ID lists from ONXDBLayer, and
 * writes update the map alongside the tables. updateBundles runs all changes in one write
 * transaction: it prunes bundles missing from the server's ID list, applies each bundle by its
 * update type, then removes layers no longer linked to any bundle. On an SQLite error the map is
 * emptied so the next read rebuilds it.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.bundles.ONXBundle;
import com.galrotra.coredata.layer.ONXLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ONXDBBundle {

    private static final String TAG = "ONXDBBundle";

    /**
     * Both queries list the same seven columns in the same order, which bundleFromCursor reads by
     * position.
     */
    private static final String SQL_QUERY = "SELECT BundleID, DateUpdated, RegionUID, BundlePosition, IsFree, FreeWithAccount, Header"
            + " FROM Bundles ORDER BY BundlePosition";

    private static final String SQL_QUERY_SINGLE_BUNDLE = "SELECT BundleID, DateUpdated, RegionUID, BundlePosition, IsFree, FreeWithAccount, Header"
            + " FROM Bundles WHERE BundleID = ?";

    /**
     * Set only by fillCache and reset after a failed update; while it is false, every reader
     * triggers a full reload first.
     */
    private static boolean isCacheFilled = false;

    /**
     * Keyed by bundle ID. Iterating its views needs a lock on the map itself, which is why
     * getBundleIDsWithRegionIDs synchronizes on it.
     */
    private static Map<Integer, ONXBundle> cache = Collections.synchronizedMap(new HashMap<Integer, ONXBundle>());

    private static void updateBundlesInternal(List<ONXBundle> bundles, List<Integer> ids, ONXDBHelper coreDataDB) {

        // The cache must hold every stored bundle before the pruning below, because only cached
        // bundles are checked against the ID list.
        if (!isCacheFilled) {
            fillCache(coreDataDB);
        }

        // Determine which bundles should be deleted
        if(ids != null) {
            // Example: the cache holds bundles 1, 2 and 3 and ids is [1, 3], so bundle 2 and its
            // layer links are deleted. IDs are collected first because deleteBundleByID removes
            // entries from the map being iterated. A null ids, as passed by updateBundle, skips
            // pruning.
            List<Integer> idsToRemove = new ArrayList<>();
            for (ONXBundle bundle : cache.values()) {
                if(!ids.contains(bundle.getBundleId())) {
                    idsToRemove.add(bundle.getBundleId());
                }
            }
            for (Integer bundleId : idsToRemove) {
                deleteBundleByID(bundleId, coreDataDB);
            }
        }

        // now do updates and deletes
        for (ONXBundle bundle : bundles) {
            switch (bundle.getUpdateType()) {

                case ONXObjectUpdateTypeCreate:
                case ONXObjectUpdateTypeUpdate: {
                    ContentValues contentValues = getContentValuesForBundle(bundle);
                    // Update first and insert only when no row matched, so Create and Update both
                    // act as an upsert keyed by BundleID.
                    boolean exists = coreDataDB.update("Bundles", contentValues, "BundleID = ?", new String[] { Integer.toString(bundle.getBundleId()) }) > 0;
                    if (!exists) {
                        coreDataDB.insertOrThrow("Bundles", null, contentValues);
                    }

                    // update bundle layers
                    updateBundleLayers(bundle, coreDataDB);

                    cache.put(bundle.getBundleId(), bundle);
                    break;
                }
                case ONXObjectUpdateTypePartial: {
                    // update bundle layers
                    updateBundleLayers(bundle, coreDataDB);

                    // Only the layer links change here, so the bundle row stays as stored and the
                    // cached entry is rebuilt from the tables to pick up the new links.
                    resetCacheForBundle(ONXDBHelper.getInstance(), bundle.getBundleId());
                    break;
                }
                case ONXObjectUpdateTypeDelete: {
                    deleteBundleByID(bundle.getBundleId(), coreDataDB);
                }
                default: {
                    // nothing to do
                }
            }
        }

        // delete any orphan layers
        ONXDBLayer.deleteOrphanLayers(coreDataDB);
    }

    /**
     * Clears the map entry as well as both tables, so the bundle disappears from reads without
     * waiting for a reload.
     */
    private static void deleteBundleByID(int bundleID, ONXDBHelper db) {
        cache.remove(bundleID);
        db.delete("Bundles", "BundleID = ?", new String[] { Integer.toString(bundleID) });
        db.delete("BundleLayers", "BundleID = ?", new String[] { Integer.toString(bundleID) });
    }

    /**
     * Synchronized so that only one batch of changes edits the tables and the shared map at a
     * time. Only SQLiteException is caught. In that case the cache is dropped, because map changes
     * made during the failed transaction may not match the tables, and false is returned.
     */
    public static synchronized boolean updateBundles(final List<ONXBundle> bundles, final List<Integer> ids, final ONXDBHelper coreDataDB) {
        boolean result = true;

        try {
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {

                @Override
                public Void execute() {
                    updateBundlesInternal(bundles, ids, coreDataDB);
                    return null;
                }

            });
        } catch (SQLiteException sqlEx) {
            Log.e(TAG, "Error updating bundles.", sqlEx);
            isCacheFilled = false;
            cache.clear();
            result = false;
        }

        return result;
    }

    /**
     * Layer links are replaced wholesale: existing BundleLayers rows are deleted, then one row per
     * layer ID is inserted with its index as Position. Example: layerIDs [7, 4, 9] with default
     * selection [4] gives positions 0, 1 and 2, and only layer 4 is marked DefaultSelected. Both
     * ID lists must be non-null for these update types.
     */
    private static void updateBundleLayers(ONXBundle bundle, ONXDBHelper coreDB) {
        switch (bundle.getUpdateType()) {

            case ONXObjectUpdateTypeCreate:
            case ONXObjectUpdateTypeUpdate:
            case ONXObjectUpdateTypePartial: {
                // The layer records themselves are written before the links that point at them.
                ONXDBLayer.updateLayersWithBundle(bundle.getLayers(), null, false, bundle, coreDB);

                // Delete all bundle layers
                // Then insert new ones
                deleteBundleLayers(bundle, coreDB);
                int positionInsideBundle = 0;
                for (Integer layerID : bundle.getLayerIDs()) {
                    boolean isSelected = bundle.getDefaultLayerSelection().contains(layerID);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("BundleID", bundle.getBundleId());
                    contentValues.put("LayerID", layerID);
                    contentValues.put("Position", positionInsideBundle);
                    contentValues.put("DefaultSelected", ONXDBUtils.booleanToInt(isSelected));
                    coreDB.insertOrThrow("BundleLayers", null, contentValues);
                    positionInsideBundle++;
                }
                break;
            }
            case ONXObjectUpdateTypeDelete: {
                // Delete all bundle layers
                deleteBundleLayers(bundle, coreDB);
                break;
            }
            default:
                // Do nothing
                break;
        }
    }

    private static void deleteBundleLayers(ONXBundle bundle, ONXDBHelper db) {
        db.delete("BundleLayers", "BundleID = ?", new String[] { Integer.toString(bundle.getBundleId()) });
    }

    /**
     * Passes null ids, so a single-bundle write never deletes other bundles.
     */
    public static boolean updateBundle(ONXBundle bundle, ONXDBHelper coreDataDB) {
        return updateBundles(Arrays.asList(bundle), null, coreDataDB);
    }

    public static ONXBundle getBundleWithBundleID(int bundleID, ONXDBHelper coreDataDB) {
        if (!isCacheFilled) {
            fillCache(coreDataDB);
        }

        ONXBundle result = cache.get(bundleID);
        if(result == null) {
            Log.d("Bundle", "Bundle not found " + Integer.toString(bundleID));
        }

        return result;
    }

    /**
     * The empty list is handed to getLayersForBundleID and then stored as the default selection,
     * so the IDs that call adds to it become the selected set. layerIDs is rebuilt from the
     * returned layers, in the order they are returned.
     */
    private static void fillBundleWithAdditionalValues(ONXBundle bundle, ONXDBHelper coreDataDB) {
        List<Integer> defaultSelection = new ArrayList<Integer>();

        bundle.setLayers(ONXDBLayer.getLayersForBundleID(bundle.getBundleId(), defaultSelection, coreDataDB));
        bundle.setDefaultLayerSelection(defaultSelection);

        List<Integer> ids = new ArrayList<Integer>();
        for (ONXLayer layer : bundle.getLayers()) {
            ids.add(layer.getLayerID());
        }
        bundle.setLayerIDs(ids);
    }

    /**
     * Returns a new list, so callers may change it without touching the cache. Its order follows
     * the hash map, not the BundlePosition ordering of the query.
     */
    public static List<ONXBundle> getBundles(ONXDBHelper coreDataDB) {
        if (!isCacheFilled) {
            fillCache(coreDataDB);
        }

        return new ArrayList<ONXBundle>(cache.values());
    }

    /**
     * Example: with regionIDs {5} and cached bundles A in region 5, B with no region and C in
     * region 8, the result is A and B, or only A when excludeItemsWithoutRegion is true. regionIDs
     * is consulted only for bundles that have a region.
     */
    public static List<Integer> getBundleIDsWithRegionIDs(Collection<Integer> regionIDs, boolean excludeItemsWithoutRegion, ONXDBHelper coreDataDB) {
        if (!isCacheFilled) {
            fillCache(coreDataDB);
        }

        List<Integer> bundleIDs = new ArrayList<>();

        synchronized (cache) {
            for (ONXBundle bundle : cache.values()) {
                if (bundle.getRegionUID() == null) {
                    if (!excludeItemsWithoutRegion) {
                        bundleIDs.add(bundle.getBundleId());
                    }
                } else {
                    if (regionIDs.contains(bundle.getRegionUID())) {
                        bundleIDs.add(bundle.getBundleId());
                    }
                }
            }
        }

        return bundleIDs;
    }

    /**
     * The same values serve both update and insert, so BundleID is always included; a null
     * RegionUID or Header is stored as SQL NULL.
     */
    private static ContentValues getContentValuesForBundle(ONXBundle bundle) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("DateUpdated", TSFormatHelper.DateFormat.GetISO8601(bundle.getDateUpdated()));
        contentValues.put("BundleID", bundle.getBundleId());
        contentValues.put("RegionUID", bundle.getRegionUID());
        contentValues.put("BundlePosition", bundle.getBundlePosition());
        contentValues.put("IsFree", ONXDBUtils.booleanToInt(bundle.isFree()));
        contentValues.put("FreeWithAccount", ONXDBUtils.booleanToInt(bundle.isFreeWithAccount()));
        contentValues.put("Header", bundle.getHeader());

        return contentValues;
    }

    /**
     * Function for filling cache
     */
    private static synchronized void fillCache(ONXDBHelper coreDataDB) {
        if (!isCacheFilled) {
            // load all the bundles
            boolean result = loadAndCacheBundles(SQL_QUERY, new String[] {}, coreDataDB);

            // populate additional values
            for (ONXBundle bundle : cache.values()) {
                fillBundleWithAdditionalValues(bundle, coreDataDB);
            }

            // The flag follows the loader's result, so it is set only after layer data has been
            // added to every bundle.
            isCacheFilled = result;
        }
    }

    /**
     * Function for loading bundles from dbase.
     *
     * @param query - query to be used to obtain bundles
     * @return true if all bundles have been loaded and cached successfully, false otherwise
     */
    private static boolean loadAndCacheBundles(String query, String[] params, final ONXDBHelper coreDataDB) {
        // Rows overwrite any cached bundle with the same ID, and an empty result still counts as
        // success.
        return coreDataDB.getCursor(query, params, new DatabaseHelper.CursorFill<Boolean>() {
            @Override
            public Boolean FillByCursor(Cursor cursor) {

                if(cursor.moveToFirst()) {
                    do {
                        ONXBundle bundle = bundleFromCursor(cursor);
                        cache.put(bundle.getBundleId(), bundle);
                    } while (cursor.moveToNext());
                }

                return true;
            }
        });
    }

    /**
     * Function for resetting cache for bundle with id
     *
     * @param coreDataDB the database
     */
    private static synchronized void resetCacheForBundle(ONXDBHelper coreDataDB, int bundleID) {

        // If the row no longer exists, nothing is loaded and whatever the cache already holds for
        // that ID stays.
        loadAndCacheBundles(SQL_QUERY_SINGLE_BUNDLE, new String[] { String.valueOf(bundleID) }, coreDataDB);

        // populate additional values
        ONXBundle bundle = cache.get(bundleID);
        if(bundle != null) {
            fillBundleWithAdditionalValues(bundle, coreDataDB);
        }
    }

    private static ONXBundle bundleFromCursor(Cursor cursor) {

        ONXBundle bundle = new ONXBundle();

        int iBundleID = 0;
        int iDateUpdated = 1;
        int iRegionUID = 2;
        int iBundlePosition = 3;
        int iIsFree = 4;
        int iFreeWithAccount = 5;
        int iHeader = 6;
        bundle.setBundleId(cursor.getInt(iBundleID));
        bundle.setDateUpdated(TSFormatHelper.DateFormat.GetISO8601(cursor.getString(iDateUpdated)));
        // The NULL checks keep a missing region or header as null rather than relying on what
        // getInt or getString return for a NULL column.
        bundle.setRegionUID(cursor.isNull(iRegionUID) ? null : cursor.getInt(iRegionUID));
        bundle.setBundlePosition(cursor.getInt(iBundlePosition));
        bundle.setFree(ONXDBUtils.intToBoolean(cursor.getInt(iIsFree)));
        bundle.setFreeWithAccount(ONXDBUtils.intToBoolean(cursor.getInt(iFreeWithAccount)));
        bundle.setHeader(cursor.isNull(iHeader) ? null : cursor.getString(iHeader));

        return bundle;
    }
}
