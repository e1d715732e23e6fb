package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.galrotra.coredata.layer.ONXUserLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ONXDBUserLayer {
    private static final String TAG = "ONXDBUserLayer";
    private static Map<Integer, ONXUserLayer> cache = Collections.synchronizedMap(new HashMap<Integer, ONXUserLayer>());
    private static boolean isCacheFilled = false;
    private static Integer cacheUserID;
    private static String SQL_QUERY = "SELECT UserID, LayerID, Favorite, Selected, Transparency " +
                "FROM UserLayers WHERE UserID = ?";

    /**
     * Updates the given list of userLayers in a core data db.
     *
     * @param userLayers  the userLayers to update
     * @param coreDataDB  the core data db
     * @return true if userLayers were updated successfully; false otherwise
     */
    public synchronized static boolean updateUserLayers(int userID, final List<ONXUserLayer> userLayers, final ONXDBHelper coreDataDB) {
        boolean result = true;
        try {
            if (!isCacheFilled || cacheUserID != userID)
                fillCache(userID, coreDataDB);
            
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
                @Override
                public Void execute() {
                    for (ONXUserLayer userLayer : userLayers) {
                        boolean exists = coreDataDB.getCursor("SELECT Selected FROM UserLayers WHERE UserID = ? AND LayerID = ?", new String[] {
                                Integer.toString(userLayer.getUserID()),
                                Integer.toString(userLayer.getLayerID())
                        }, new DatabaseHelper.CursorFill<Boolean>() {
                            @Override
                            public Boolean FillByCursor(Cursor cursor) {
                                if (cursor.moveToFirst()) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });

                        if (exists) {
                            coreDataDB.update("UserLayers", getContentValuesForUserLayer(userLayer, false),
                                "UserID = ? AND LayerID = ?", new String[] {
                                    Integer.toString(userLayer.getUserID()),
                                    Integer.toString(userLayer.getLayerID())
                            });
                        } else {
                            coreDataDB.insertOrThrow("UserLayers", null, getContentValuesForUserLayer(userLayer, true));
                        }
                    }
                    return null;
                }
            });
            for (ONXUserLayer userLayer : userLayers) {
                cache.put(userLayer.getLayerID(), userLayer);
            }
        } catch (SQLiteException ex) {
            result = false;
            Log.e(TAG, "Error updating userLayers.", ex);
        }
        return result;
    }

    private synchronized static void fillCache(int userID, ONXDBHelper coreDataDB) {
        if (!isCacheFilled || cacheUserID != userID) {
            // drop entries of a previously cached user before reloading
            cache.clear();
            isCacheFilled = loadAndCacheUserLayers(SQL_QUERY, new String[]{Integer.toString(userID)}, coreDataDB);
            cacheUserID = userID;
        }
    }

    private static boolean loadAndCacheUserLayers(String query, String[] where, ONXDBHelper coreDataDB) {
        return coreDataDB.getCursor(query, where, new DatabaseHelper.CursorFill<Boolean>() {
            @Override
            public Boolean FillByCursor(Cursor cursor) {
                boolean result;
                if (cursor.moveToFirst()) {
                    do {
                        ONXUserLayer userLayer = userLayerFromCursor(cursor);
                        cache.put(userLayer.getLayerID(), userLayer);
                    } while (cursor.moveToNext());
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }
        });
    }

    /**
     * Updates the given userLayer in a core data db.
     *
     * @param userLayer    the userLayer to update
     * @param coreDataDB the core data db
     * @return true if userLayer was updated successfully; false otherwise
     */
    public static boolean updateUserLayer(int userID, ONXUserLayer userLayer, ONXDBHelper coreDataDB) {
        List<ONXUserLayer> userLayers = Arrays.asList(userLayer);
        return updateUserLayers(userID, userLayers, coreDataDB);
    }

    /**
     * Retrieves the user layers for the specified user id.
     *
     * @param userID the user id
     * @param coreDataDB the core data db
     * @return the user layers for the specified user id
     */
    public static List<ONXUserLayer> getUserLayersForUserID(int userID, ONXDBHelper coreDataDB) {
        if (!isCacheFilled || cacheUserID != userID) {
            fillCache(userID, coreDataDB);
        }
        List<ONXUserLayer> userLayers = new ArrayList<>();
        userLayers.addAll(cache.values());
        return userLayers;
    }

    /**
     * Retrieves a user layer based on its primary key.
     *
     * @param layerID the layer id
     * @param userID the user id
     * @param coreDataDB the core data db
     * @return the user layer with the specified layer id, if found; null otherwise
     */
    public static ONXUserLayer getUserLayerWithID(int layerID, int userID, ONXDBHelper coreDataDB) {
        if (!isCacheFilled || cacheUserID != userID) {
            fillCache(userID, coreDataDB);
        }
        return cache.get(layerID);
    }

    /**
     * Checks to see if a user is initialized on the database
     *
     * @param userID the user id
     * @param coreDataDB the core data db
     * @return true if user is found in the database; false otherwise
     */
    public static boolean isUserInitialized(int userID, ONXDBHelper coreDataDB) {
        if (!isCacheFilled || cacheUserID != userID) {
            fillCache(userID, coreDataDB);
        }
        return cache.size() > 0;
    }

    public static void deleteUserLayer(int userID, int layerID, ONXDBHelper db) {
        db.delete("UserLayers", "UserID = ? AND LayerID = ?", new String[]{Integer.toString(userID), Integer.toString(layerID)});
        if (Integer.valueOf(userID).equals(cacheUserID)) {
            cache.remove(layerID);
        }
    }

    public static void deleteUserLayers(int userID, ONXDBHelper db) {
        db.delete("UserLayers", "UserID = ? ", new String[]{Integer.toString(userID)});
        cache.clear();
        isCacheFilled = false;
    }

    /**
     * Generates a map of user layer properties/content values for a SQLite database.
     *
     * @param includeIDs whether the user and layer ids are included
     */
    private static ContentValues getContentValuesForUserLayer(ONXUserLayer userLayer, boolean includeIDs) {
        ContentValues userLayerContentValues = new ContentValues();
        if (includeIDs) {
            userLayerContentValues.put("UserID", userLayer.getUserID());
            userLayerContentValues.put("LayerID", userLayer.getLayerID());
        }
        userLayerContentValues.put("Favorite", ONXDBUtils.booleanToInt(userLayer.isFavorite()));
        userLayerContentValues.put("Selected", ONXDBUtils.booleanToInt(userLayer.isSelected()));
        userLayerContentValues.put("Transparency", userLayer.getTransparency());
        return userLayerContentValues;
    }

    /**
     * Creates a user layer object from a cursor retrieved from a SQLite response.
     *
     * @param cursor
     * @return the user layer
     */
    private static ONXUserLayer userLayerFromCursor(Cursor cursor) {
        ONXUserLayer userLayer = new ONXUserLayer();
        userLayer.setUserID(cursor.getInt(0));
        userLayer.setLayerID(cursor.getInt(1));
        userLayer.setFavorite(ONXDBUtils.intToBoolean(cursor.getInt(2)), false);
        userLayer.setSelected(ONXDBUtils.intToBoolean(cursor.getInt(3)), false);
        userLayer.setTransparency(cursor.getFloat(4));
        return userLayer;
    }
}
