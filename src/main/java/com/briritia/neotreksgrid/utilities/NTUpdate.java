/*
 * Moves an older app database (main.db) into the current one (grid.db) through a fixed sequence of
 * resumable steps. After each finished step the step's id is saved in UserDefaults, so a later run
 * skips every step whose id is not above the saved one. Each step reads and rewrites the copied
 * grid database and uses the INTUpdateListener to reach the core database, ask for prerequisites
 * (ICD, user, access) and receive defaults. Progress goes out through updateCheckpointReached; an
 * early return follows didFailApplicationUpdate, and a full run ends with
 * didFinishApplicationUpdate. The tile scheme step sets a flag that requireTilesConversion reports
 * until tilesConversionFinished or tilesConversionCanceled clears it.
 */
package com.briritia.neotreksgrid.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.google.gson.Gson;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.tsmarkups.TSMarkJsonParser;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementStore;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsmarkups.TSSketchPhoto;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants;
import com.briritia.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class responsible for update processing of the application
 */
public class NTUpdate {

    /**
     * Tag passed to Log for the messages written by the icon step and the backup helper.
     */
    private static String TAG = "NTUpdate";

    /**
     * UserDefaults key holding the id of the last finished checkpoint. A missing value reads as 0
     * (PrepareToUpdate), so every step runs.
     */
    private static String kUpdateCheckpoint = "kHUNT2UpdateCheckpoint"; // int
    /**
     * UserDefaults key counting calls to startMigration. It is read back in startMigrationInternal
     * and tested against 0 in the create database step.
     */
    private static String kUpdateCounter = "kHUNT2UpdateCounter"; // int
    /**
     * Boolean UserDefaults key set to true when the tile scheme step finishes and set back to
     * false by tilesConversionFinished or tilesConversionCanceled.
     */
    private static String kUpdateRequiresTileConversion = "kUpdateRequiresTileConversion";

    private static int MAX_UPDATE_RETRY_COUNT = 3;

    /**
     * Set by startMigration and used by every step in startMigrationInternal to report progress,
     * failure and defaults, and to get the core database. It must be set before the internal
     * method runs.
     */
    private INTUpdateListener listener;

    // region Public types

    public enum NTHUNTUpdateCheckpoint {
        /**
         * Ids ascend in step order. A step runs only while the saved id is below its own id, so a
         * saved 3 (UpdateUser) resumes the run at UpdateAccess.
         */
        NTHUNTUpdateCheckpoint_PrepareToUpdate(0),
        NTHUNTUpdateCheckpoint_CreateDatabase(1), // copy database
        NTHUNTUpdateCheckpoint_UpdateLayers(2), // query product ids, get default region id
        NTHUNTUpdateCheckpoint_UpdateUser(3), // copy user data
        NTHUNTUpdateCheckpoint_UpdateAccess(4), // copy access data
        NTHUNTUpdateCheckpoint_UpdateSymbols(5), // render symbols from the database
        NTHUNTUpdateCheckpoint_UpdateMarkups(6), // modify markups
        NTHUNTUpdateCheckpoint_UpdateTileScheme(7), // convert all cached layers
        NTHUNTUpdateCheckpoint_DeleteOldDatabase(8);

        /**
         * Value written under kUpdateCheckpoint and compared with < to decide which steps still
         * run.
         */
        int id;

        NTHUNTUpdateCheckpoint(int id) {
            this.id = id;
        }

        /**
         * Turns the saved integer back into a constant. Any value outside 0 to 8 throws
         * IllegalArgumentException, so a bad saved value stops startMigration before any step
         * runs.
         */
        public static NTHUNTUpdateCheckpoint fromValue(int value) {
            NTHUNTUpdateCheckpoint result;
            switch (value) {
                case 0:
                    result = NTHUNTUpdateCheckpoint_PrepareToUpdate;
                    break;
                case 1:
                    result = NTHUNTUpdateCheckpoint_CreateDatabase;
                    break;
                case 2:
                    result = NTHUNTUpdateCheckpoint_UpdateLayers;
                    break;
                case 3:
                    result = NTHUNTUpdateCheckpoint_UpdateUser;
                    break;
                case 4:
                    result = NTHUNTUpdateCheckpoint_UpdateAccess;
                    break;
                case 5:
                    result = NTHUNTUpdateCheckpoint_UpdateSymbols;
                    break;
                case 6:
                    result = NTHUNTUpdateCheckpoint_UpdateMarkups;
                    break;
                case 7:
                    result = NTHUNTUpdateCheckpoint_UpdateTileScheme;
                    break;
                case 8:
                    result = NTHUNTUpdateCheckpoint_DeleteOldDatabase;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown value");
            }
            return result;
        }

        /**
         * Id used both for persistence and for the step ordering comparisons.
         */
        public int getId() {
            return id;
        }

    }

    // endregion

    // region Public methods

    /**
     Returns YES if we have the old database in the sandbox
     */
    public boolean requiresMigration(Context context) {
        // True only while main.db exists in the app's databases directory. The delete step removes
        // that file, so after a full run this returns false.
        File hunt2_DB = new File("/data/data/" + context.getPackageName() + "/databases/main.db");
        return hunt2_DB.exists();
    }

    /**
     Returns YES if the tile cache requires a conversion
     */
    public boolean requireTilesConversion(Context context) {
        // Defaults to false when the flag was never written, that is, before the tile scheme step
        // has finished.
        UserDefaults userDefaults = UserDefaults.getInstance(context);
        return userDefaults.getBoolean(NTUpdate.kUpdateRequiresTileConversion, false);
    }

    public void tilesConversionFinished(Context context) {
        UserDefaults userDefaults = UserDefaults.getInstance(context);
        // Clears the same flag that the tile scheme step set, so requireTilesConversion returns
        // false afterwards.
        userDefaults.setBoolean(NTUpdate.kUpdateRequiresTileConversion, false);
    }

    public void tilesConversionCanceled(Context context) {
        UserDefaults userDefaults = UserDefaults.getInstance(context);
        // Identical to tilesConversionFinished: cancelling also clears the flag, so the conversion
        // is not reported as pending again.
        userDefaults.setBoolean(NTUpdate.kUpdateRequiresTileConversion, false);
    }

    /**
     Starts the migration of the HUNT2.0 database in the sandbox
     */
    public void startMigration(INTUpdateListener updateListener, Context context) {

        // Stored on the instance because startMigrationInternal and its cursor callbacks report
        // through the field.
        listener = updateListener;

        final UserDefaults userDefaults = UserDefaults.getInstance(context);

        // checkpoint tracks from which stage we shall start the update
        NTUpdate.NTHUNTUpdateCheckpoint checkpoint = NTUpdate.NTHUNTUpdateCheckpoint.fromValue(userDefaults.getInt(NTUpdate.kUpdateCheckpoint, 0));

        // counter tracks how many times we tried to update
        int updateCounts = userDefaults.getInt(kUpdateCounter, 0);
        // The counter is written before the internal method reads it back, so the first run sees 1
        // and a second run sees 2.
        userDefaults.setInt(kUpdateCounter, updateCounts + 1);

        // Runs every remaining step synchronously on the calling thread.
        this.startMigrationInternal(updateListener, context);

    }

    // endregion

    // region Private methods
    /**
     Method starts migration
     */
    private void startMigrationInternal(INTUpdateListener updateListener, Context context) {

        // Shared preference store for the checkpoint, the counter, user ids and saved map
        // settings.
        final UserDefaults userDefaults = UserDefaults.getInstance(context);

        // Key from which the old app's current user id is read in the user step.
        String Hunt2_User_ID_Key = "kTSSettingsCurrentUserID";
        // Key under which the user id is stored for the access step and for later use.
        String Hunt3_User_ID_Key = "UserIDKey";

        // Gives DatabaseHelper its context before getMainDatabaseHelper is called below.
        DatabaseHelper.setContext(context);

        // checkpoint tracks from which stage we shall start the update
        NTUpdate.NTHUNTUpdateCheckpoint checkpoint = NTUpdate.NTHUNTUpdateCheckpoint.fromValue(userDefaults.getInt(NTUpdate.kUpdateCheckpoint, 0));
        // Attempt count written by startMigration, used only by the create database step.
        int updateCounts = userDefaults.getInt(NTUpdate.kUpdateCounter, 0);

        // source database
        File hunt2_DB_File = new File("/data/data/" + context.getPackageName() + "/databases/main.db");
        // destination database
        File hunt3_DB_File = new File("/data/data/" + context.getPackageName() + "/databases/grid.db");

        // Reports the resumed position before any work. For example, a saved 4 reports
        // UpdateAccess first.
        listener.updateCheckpointReached(checkpoint);

        // Stays null unless the create step runs. The null check after that step fills it when
        // resuming past the copy.
        DatabaseHelper gridDB = null;

        //
        // Checkpoint 1 - Create Database
        //
        if (checkpoint.getId() < NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_CreateDatabase.getId()) {

            // if original HUNT2 database did not exist then fail
            if (!hunt2_DB_File.exists()) {
                // Returning here leaves the checkpoint at 0, so the next run tries the copy again.
                this.listener.didFailApplicationUpdate("Failed to convert HUNT2 DB to HUNT3 DB, HUNT2 DB not found");
                return;
            }

            // If destination database exists, the update was already finished
            if (hunt3_DB_File.exists() && updateCounts == 0) {
                // Stops when grid.db already exists and the counter read above is 0.
                listener.didFailApplicationUpdate("Failed to convert HUNT2 DB to HUNT3 DB, HUNT3 DB already exists");
                return;
            }

            // copy the source database to the destination database
            if (!hunt3_DB_File.exists() && !TSUtils.copyFile(hunt2_DB_File, hunt3_DB_File)) {
                // The copy is attempted only when grid.db is absent, so an existing grid.db from
                // an earlier attempt is reused and not overwritten.
                listener.didFailApplicationUpdate("Failed to copy HUNT2 DB to HUNT3 DB");
                return;
            }

            // get the main database helper
            gridDB = DatabaseHelper.getMainDatabaseHelper();

            // move to the next checkpoint
            checkpoint = NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_CreateDatabase;
            // The checkpoint is saved before the listener is told. A crash after this line resumes
            // at the next step; every later step repeats this pattern.
            userDefaults.setInt(NTUpdate.kUpdateCheckpoint, checkpoint.getId());
            // Lets the listener show that the copy step has finished.
            listener.updateCheckpointReached(checkpoint);
        }

        // Needed when the run resumed after the copy step, because the create block did not assign
        // the helper.
        if (gridDB == null) {
            gridDB = DatabaseHelper.getMainDatabaseHelper();
        }

        //
        // Checkpoint 2 - Update Layers
        //
        if (checkpoint.getId() < NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateLayers.getId()) {

            // get the ICD
            if (!listener.updateRequiresICD()) {
                // fail the update
                this.listener.didFailApplicationUpdate("Failed to get ICD");
                // Returning before saving the checkpoint makes the next run repeat this whole
                // step, starting with the ICD request.
                return;
            }

            // remove reference map
            gridDB.delete("UserContent", "GUID = ?", new String[]{ "ReferenceMap" });
            // Removes both the reference map's user content row and its layer row, so neither one
            // is remapped below.
            gridDB.delete("Layers", "Name = ?", new String[]{ "Reference Map" });

            // get a list of the layers, we need to know the layer cache id to compare caches
            List<Map<String, Integer>> layerUpdates = gridDB.getCursor("SELECT ID, CacheID FROM Layers", null, new DatabaseHelper.CursorFill<List<Map<String, Integer>>>() {
                // Builds one mutable map per layer holding OriginalID and CacheID; the loop below
                // adds NewID to the same map.
                @Override
                public List<Map<String, Integer>> FillByCursor(Cursor cursor) {
                    ArrayList<Map<String, Integer>> result = new ArrayList<>();
                    // An empty Layers table yields an empty list, and both remapping loops then do
                    // nothing.
                    if (cursor.moveToFirst()) {
                        do {
                            int layerId  = cursor.getInt(0);
                            int cacheId = cursor.getInt(1);
                            HashMap<String, Integer> updateValues = new HashMap<>();
                            updateValues.put("OriginalID", layerId);
                            updateValues.put("CacheID", cacheId);
                            result.add(updateValues);
                        } while (cursor.moveToNext());
                    }
                    return result;
                }
            });

            // The core database supplies the new layer ids and product data used by the rest of
            // this step.
            DatabaseHelper coreDB = listener.getCoreDB();

            // find the new layer IDs for each layer, so we can later update references
            for (Map<String, Integer> updateValues : layerUpdates) {

                // Matches the old CacheID against CacheVersionID and takes the first row, or null
                // when none matches. For example, layer 5 with CacheID 12 and a core row with
                // CacheVersionID 12 and LayerID 40 gives NewID 40.
                Integer newLayerID = coreDB.getCursor("SELECT LayerID FROM Layers WHERE CacheVersionID = ?",
                        new String[] { Integer.toString(updateValues.get("CacheID")) }, new DatabaseHelper.CursorFill<Integer>() {
                    @Override
                    public Integer FillByCursor(Cursor cursor) {
                        return cursor.moveToFirst() ? cursor.getInt(0) : null;
                    }
                });

                // NewID may be stored as null here; the next loop skips those layers.
                updateValues.put("NewID", newLayerID);
            }

            // update internal IDs to point to the new IDs in the core database
            for (Map<String, Integer> updateValues : layerUpdates) {

                Integer originalLayerID = updateValues.get("OriginalID");
                Integer newLayerID = updateValues.get("NewID");

                // Layers without a matching core layer keep their existing InternalId.
                if (newLayerID != null) {
                    ContentValues values = new ContentValues();
                    values.put("InternalId", newLayerID);
                    // Continuing the example, the row with ID 5 gets InternalId 40. The basemap
                    // lookup below reads these rewritten values.
                    gridDB.update("Layers", values, "ID = ?", new String[]{ Integer.toString(originalLayerID) });
                }
            }

            // update the unique ID of the selected in app purchase region
            int defaultBundleID = userDefaults.getInt("kTSSelectedBundle", -1);

            // -1 is the default for a missing kTSSelectedBundle, meaning no region was selected,
            // so no region is sent.
            if (-1 != defaultBundleID) {

                // Two lookups: the bundle id gives a product identifier in the old tables, and
                // that identifier then gives RegionUID in the core Products table. A miss at
                // either stage sends nothing.
                String productIdentifier = gridDB.getCursor("SELECT ProductIdentifier FROM Bundles WHERE Id = ?",
                        new String[] { Integer.toString(defaultBundleID) }, new DatabaseHelper.CursorFill<String>() {
                    @Override
                    public String FillByCursor(Cursor cursor) {
                        return cursor.moveToFirst() ? cursor.getString(0) : null;
                    }
                });

                if (productIdentifier != null) {

                    Integer regionUID = coreDB.getCursor("SELECT RegionUID FROM Products WHERE InAppProductIdentifier = ?",
                            new String[] { productIdentifier }, new DatabaseHelper.CursorFill<Integer>() {
                        @Override
                        public Integer FillByCursor(Cursor cursor) {
                            return cursor.moveToFirst() ? cursor.getInt(0) : null;
                        }
                    });

                    if (regionUID != null) {
                        // Sent only when both lookups found a row.
                        listener.setDefaultRegionUID(regionUID);
                    }
                }

            }

            // restore the last map extent
            double minX = userDefaults.getFloat("kTSLastMapMinX", -1);
            // Each bound is stored as a float and widened to double; -1 is the default when a key
            // is missing.
            double maxX = userDefaults.getFloat("kTSLastMapMaxX", -1);
            double minY = userDefaults.getFloat("kTSLastMapMinY", -1);
            double maxY = userDefaults.getFloat("kTSLastMapMaxY", -1);

            // An envelope is built as soon as any one bound differs from -1. Missing bounds then
            // stay -1 inside it.
            if (minX != -1 || maxX != -1 || minY != -1 || maxY != -1) {
                // Envelope takes its arguments as minX, minY, maxX, maxY, so the order differs
                // from how the values are read.
                Envelope defaultEnvelope = new Envelope(minX, minY, maxX, maxY);
                listener.setDefaultEnvelope(defaultEnvelope);
            }

            // update basemap selections for all users
            List<Integer> userIDs = gridDB.getCursor("SELECT DISTINCT UserId FROM Layers", new String[0], new DatabaseHelper.CursorFill<List<Integer>>() {
                // Collects each distinct owner of a layer, so every user's basemap choice is
                // reported, not only the current user's.
                @Override
                public List<Integer> FillByCursor(Cursor cursor) {
                    List<Integer> userIDs = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            userIDs.add(cursor.getInt(0));
                        } while (cursor.moveToNext());
                    }
                    return userIDs;
                }
            });

            // Runs one basemap query per user id found in Layers.
            for (final Integer userIdObj : userIDs) {

                // Copied into a final int so the anonymous callback below can read it.
                final int finalUserId = userIdObj;

                // The query's return value is ignored. The callback itself reports the first
                // selected background layer for this user.
                gridDB.getCursor("SELECT InternalId FROM Layers WHERE Selected = 1 AND Type = ? AND UserId = ?",
                        new String[]{Integer.toString(TSLayerType.TSLayerTypeBackground.getId()), Integer.toString(finalUserId)},
                        new DatabaseHelper.CursorFill<Integer>() {
                            @Override
                            public Integer FillByCursor(Cursor cursor) {
                                if (cursor.moveToFirst()) {
                                    // Sends InternalId, which the remapping above has already
                                    // rewritten to the core layer id where a match existed.
                                    NTUpdate.this.listener.setDefaultBasemap(finalUserId, cursor.getInt(0));
                                }
                                return null;
                            }
                        }
                );
            }

            // move to the next checkpoint
            checkpoint = NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateLayers;
            // Layer remapping, region, extent and basemaps are done; a retry will skip them.
            userDefaults.setInt(NTUpdate.kUpdateCheckpoint, checkpoint.getId());
            listener.updateCheckpointReached(checkpoint);
        }

        //
        // Checkpoint 3 - Update User
        //
        if (checkpoint.getId() < NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateUser.getId()) {

            // get HUNT2 user id
            final int userId = userDefaults.getInt(Hunt2_User_ID_Key, -2);

            // in case there is no user
            if (userId == -2 || userId == -1) {
                // -2 (missing key) and -1 both mean no user, and -1 is stored as the current user
                // id.
                userDefaults.setInt(Hunt3_User_ID_Key, -1);
            } else {

                // When the listener returns false, the user's row is copied into the core
                // database. When it returns true, the copy is skipped and only the id is stored.
                if (!listener.updateRequiresUser(userId)) {

                    // copy login data
                    Boolean copySuccess = gridDB.getCursor("SELECT UserName,Email,LoginName FROM Users WHERE Id = ? LIMIT 1",
                            new String[]{Integer.toString(userId)}, new DatabaseHelper.CursorFill<Boolean>() {
                        // Returns true after inserting one core Users row, or false when the old
                        // Users table has no row for this id.
                        @Override
                        public Boolean FillByCursor(Cursor cursor) {
                            if (cursor.moveToFirst()) {

                                // insert new row containing user data
                                DatabaseHelper coreDB = listener.getCoreDB();
                                ContentValues values = new ContentValues();

                                // Keeps the old numeric id, so existing UserId references stay
                                // valid in the core database.
                                values.put("UserID", userId);

                                String userName = cursor.getString(0);
                                // The display name is also kept in UserDefaults under UserName.
                                userDefaults.setString("UserName", userName);

                                values.put("DisplayName", userName);
                                values.put("Email", cursor.getString(1));
                                values.put("LoginName", cursor.getString(2));
                                values.put("Trial", false);
                                // Records the current device's id as the logged device for this
                                // user.
                                values.put("LoggedDevices", TSUtils.getDeviceUDID(context));
                                // Both timestamps are Date(0), the Unix epoch, formatted as ISO
                                // 8601.
                                values.put("UpdatedDate", TSFormatHelper.DateFormat.GetISO8601(new Date(0)));
                                values.put("LastResponseUpdateDate", TSFormatHelper.DateFormat.GetISO8601(new Date(0)));

                                // Inserts the user into the core database, not into gridDB.
                                coreDB.insert("Users", null, values);

                                // success
                                return true;
                            }
                            // user not found
                            return false;
                        }
                    });

                    // A missing user row makes the whole migration stop here. The checkpoint is
                    // still UpdateLayers, so the next run repeats this step.
                    if (!copySuccess) {
                        // if we failed to copy the information of the user then we should not proceed with the user.
                        listener.didFailApplicationUpdate("Failed to convert User Data");
                        return;
                    }
                }

                // set user id
                userDefaults.setInt(Hunt3_User_ID_Key, userId);
            }

            // delete previously filled users
            gridDB.delete("Users", "ID > 0", null);

            // Update all user ID to the HUNT2 user ID
            ContentValues values = new ContentValues();
            // Layer rows whose UserId is -3 get the id read from the old key. In the no-user case
            // that is the raw -2 or -1 value.
            values.put("UserId", userId);
            gridDB.update("Layers", values, "UserId = -3", null);

            // move to the next checkpoint
            checkpoint = NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateUser;
            // User copy and layer ownership are saved as done.
            userDefaults.setInt(NTUpdate.kUpdateCheckpoint, checkpoint.getId());
            listener.updateCheckpointReached(checkpoint);
        }

        //
        // Checkpoint 4 - Update Access
        //
        if (checkpoint.getId() < NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateAccess.getId()) {

            // get the current user id
            final int userId = userDefaults.getInt(Hunt3_User_ID_Key);

            // When the listener returns false, paid subscription bundles are copied into
            // ProductsAccessUser for this user. When it returns true, nothing is copied but the
            // step still counts as done.
            if (!listener.updateRequiresAccessForUser(userId)) {

                // copy the HUNT2 access data
                Integer updatedAccessCount = gridDB.getCursor("SELECT ExpirationDate, SubscriptionType, ProductIdentifier, PurchaseDate, SubscriptionId, TransactionId FROM Bundles WHERE SubscriptionId IS NOT NULL AND IsFree = 0 AND FreeForAccount = 0",
                        null, new DatabaseHelper.CursorFill<Integer>() {
                    // Only bundles with a SubscriptionId that are neither free nor free for the
                    // account are visited; each one becomes one access row.
                    @Override
                    public Integer FillByCursor(Cursor cursor) {

                        // Looked up once per callback and reused for every bundle row.
                        DatabaseHelper coreDB = listener.getCoreDB();

                        // Counts every bundle row visited, including rows skipped because no core
                        // product matched.
                        int updatedAccessCount = 0;
                        if (cursor.moveToFirst()) {
                            do {
                                // Dates are parsed from their stored ISO 8601 text and formatted
                                // again when the access row is written.
                                Date expirationDate = TSFormatHelper.DateFormat.GetISO8601(cursor.getString(0));
                                int subscriptionType = cursor.getInt(1);
                                String productIdentifier = cursor.getString(2);
                                Date purchaseDate = TSFormatHelper.DateFormat.GetISO8601(cursor.getString(3));
                                int subscriptionId = cursor.getInt(4);
                                String transactionId = cursor.getString(5);

                                // get a productID with product identification
                                Integer productID = coreDB.getCursor("SELECT ProductID FROM Products WHERE InAppProductIdentifier = ?",
                                        new String[]{productIdentifier}, new DatabaseHelper.CursorFill<Integer>() {
                                            @Override
                                            public Integer FillByCursor(Cursor cursor) {
                                                // Gives null when no core product has this in-app
                                                // identifier.
                                                return (cursor.moveToFirst()) ? cursor.getInt(0) : null;
                                            }
                                        }
                                );

                                // Bundles whose product identifier is not in the core Products
                                // table get no access row.
                                if (productID != null) {
                                    // invoke with database
                                    ContentValues values = new ContentValues();
                                    values.put("ProductID", productID);
                                    values.put("UserID", userId);
                                    values.put("ExpirationDate", TSFormatHelper.DateFormat.GetISO8601(expirationDate));
                                    values.put("InAppTransactionID", transactionId);
                                    values.put("SubscriptionID", subscriptionId);
                                    values.put("SubscriptionType", subscriptionType);
                                    values.put("PurchaseDate", TSFormatHelper.DateFormat.GetISO8601(purchaseDate));
                                    // Inserts one access row per matched bundle for the current
                                    // user.
                                    coreDB.insert("ProductsAccessUser", null, values);
                                }

                                // Incremented whether or not the row was inserted.
                                updatedAccessCount++;

                            } while (cursor.moveToNext());
                        }

                        return updatedAccessCount;
                    }
                });
            }

            // move to the next checkpoint
            checkpoint = NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateAccess;
            // The checkpoint advances whether or not any bundle was copied.
            userDefaults.setInt(NTUpdate.kUpdateCheckpoint, checkpoint.getId());
            listener.updateCheckpointReached(checkpoint);

        }

        //
        // Checkpoint 5 - Update Symbols
        //
        if (checkpoint.getId()<NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateSymbols.getId()) {

            // Icons directory path comes from GetCachePath for this context.
            String iconsPath = GetCachePath.getInstance(context).getIconsPath();
            File iconsDirectory = new File(iconsPath);

            // Delete the files in the icons directory.
            if (iconsDirectory.exists()) {
                // Deletes each entry directly inside the directory. File.delete removes a
                // subdirectory only when it is empty.
                for (File icon : iconsDirectory.listFiles()) {
                    icon.delete();
                }
            }
            // Logged even when the icons directory did not exist.
            Log.d(TAG, "Icons deleted");

            // Get all markup element information that are a photo
            int elementsUpdatedCount = gridDB.getCursor("select me.ID, me.MarkupID, me.Name, me.Type, me.Selected, me.Data, me.IconGuid, me.Image from MarkupElements as me where me.Type = ?",
                new String[] { Integer.toString(TSMarkupElementType.TSMarkupPhoto.getId()) }, new DatabaseHelper.CursorFill<Integer>() {

                // Rebuilds each photo markup element with a fresh photo symbol and saves it back
                // to disk, returning how many were rewritten.
                @Override
                public Integer FillByCursor(Cursor cursor) {
                    // Counts only the elements that were actually saved again.
                    int elementsUpdatedCount = 0;
                    if (cursor.moveToFirst()) {
                        // One Gson instance is used to parse every element read in this loop.
                        Gson gson = TSMarkJsonParser.getGson(null);
                        do {

                            // Fill the data into a markup element structure
                            int elementdbid = cursor.getInt(0);
                            // The markup id and element id together locate the element's stored
                            // graphic on disk.
                            int markupdbid = cursor.getInt(1);
                            String name = cursor.getString(2);
                            TSMarkupElementType type = TSMarkupElementType.fromValue(cursor.getInt(3));
                            // Any nonzero Selected value counts as selected.
                            boolean selected = (cursor.getInt(4) == 0) ? false : true;
                            // IconGuid is stored as text and parsed as an int. A SQL NULL gives a
                            // null icon id, and non-numeric text makes Integer.parseInt throw
                            // NumberFormatException.
                            Integer iconID = cursor.isNull(6) ? null : Integer.parseInt(cursor.getString(6));
                            String image = cursor.getString(7);

                            // Loads the element's stored graphic from disk.
                            Graphic graphic = TSMarkupElementStore.LoadElementFromDisk(markupdbid, elementdbid, gson, context);
                            if (graphic == null) {
                                // Inside a do-while, continue jumps to the moveToNext condition,
                                // so the loop goes on to the next row without counting this
                                // element.
                                continue;
                            }
                            // Keeps the stored geometry but swaps in the symbol from
                            // TSSketchPhoto.createSymbol.
                            Graphic symbolGraphic = new Graphic(graphic.getGeometry(), TSSketchPhoto.createSymbol(context));
                            // The spatial reference comes from the stored graphic's
                            // spatialReference attribute; the other fields come from the database
                            // row.
                            TSMarkupElement markupElement = new TSMarkupElement(name, symbolGraphic, selected, type, image, iconID, (graphic != null) ? (SpatialReference)graphic.getAttributeValue("spatialReference") : null, elementdbid, context);

                            // Update the icon with the new svg icon
                            TSMarkupElementStore.SaveGraphicToDisk(markupElement, markupdbid, context);

                            // Counted after the element has been written back.
                            elementsUpdatedCount++;
                        } while (cursor.moveToNext());
                    }

                    return elementsUpdatedCount;
                }
            });

            // move to the next checkpoint
            checkpoint = NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateSymbols;
            // Symbols are saved as done, so a retry does not clear the icons again.
            userDefaults.setInt(NTUpdate.kUpdateCheckpoint, checkpoint.getId());
            listener.updateCheckpointReached(checkpoint);
        }

        //
        // Checkpoint 6 - Update Markups
        //
        if (checkpoint.getId() < NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateMarkups.getId()) {

            // Each distinct markup owner is handled separately below.
            List<Integer> userIDs = gridDB.getCursor("SELECT DISTINCT UserId FROM Markups", new String[0], new DatabaseHelper.CursorFill<List<Integer>>() {
                @Override
                public List<Integer> FillByCursor(Cursor cursor) {
                    List<Integer> userIDs = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            userIDs.add(cursor.getInt(0));
                        } while (cursor.moveToNext());
                    }
                    return userIDs;
                }
            });

            // For each user, either links an already synchronized markup to a new user content row
            // or collects the user's unlinked markups.
            for (final Integer userID : userIDs) {

                // Stays null when a synchronized markup exists, so the rename below can only apply
                // in the else branch.
                List<Integer> markupIDs = null;

                // Takes only the first markup with ContentId 0 and a non-null SyncGuid. SyncGuid
                // is parsed with Integer.parseInt, so non-numeric text throws
                // NumberFormatException.
                MarkupInfo synchronizedMarkup = gridDB.getCursor("SELECT ID,SyncGuid,Name,SyncWhen FROM Markups WHERE UserId = ? and ContentId = 0 and SyncGuid IS NOT NULL",
                        new String[]{Integer.toString(userID)},
                        new DatabaseHelper.CursorFill<MarkupInfo>() {
                            @Override
                            public MarkupInfo FillByCursor(Cursor cursor) {
                                if (cursor.moveToFirst()) {
                                    // The parsed SyncGuid is kept as contentID and becomes the
                                    // Guid of the new user content row.
                                    return new MarkupInfo(cursor.getInt(0), Integer.parseInt(cursor.getString(1)), cursor.getString(2));
                                }
                                return null;
                            }
                        });

                // Check if there is a markup which is / was already synchronized
                if (synchronizedMarkup != null) {
                    // Insert a new row into the user content table with the data from the markup
                    ContentValues cv = new ContentValues();
                    // The synchronized id is stored back as a string Guid.
                    cv.put("Guid", Integer.toString(synchronizedMarkup.contentID));
                    cv.put("Type", TSContentConstants.TSUserContentType.TSUserContentMarkup.GetId());
                    cv.put("Name", synchronizedMarkup.name);
                    cv.put("Description", "");
                    // Current time in milliseconds. The reset at the end of this step sets Date to
                    // 0 for this row as well.
                    cv.put("Date", new Date(System.currentTimeMillis()).getTime());
                    // insert returns the new row id, narrowed to int, which links the markup
                    // below.
                    int contentId = (int)gridDB.insert("UserContent", null, cv);

                    // Link the markup with the user content
                    cv = new ContentValues();
                    cv.put("ContentId", contentId);
                    // Setting ContentId excludes this markup from the ContentId = 0 queries on any
                    // later pass.
                    gridDB.update("Markups", cv, "ID = ?", new String[] { Integer.toString(synchronizedMarkup.markupID) });
                }
                else {
                    // Collects every markup of this user that has no content row yet.
                    markupIDs = gridDB.getCursor("SELECT ID FROM Markups WHERE UserId = ? AND ContentId = 0",
                            new String[]{Integer.toString(userID)}, new DatabaseHelper.CursorFill<List<Integer>>() {
                                @Override
                                public List<Integer> FillByCursor(Cursor cursor) {
                                    List<Integer> markupIDs = new ArrayList<>();
                                    if (cursor.moveToFirst()) {
                                        do {
                                            markupIDs.add(cursor.getInt(0));
                                        } while (cursor.moveToNext());
                                    }
                                    return markupIDs;
                                }
                            });
                }

                // If there is only one markup, we rename it.
                if (markupIDs != null && markupIDs.size() == 1 ) {
                    ContentValues values = new ContentValues();
                    // The name comes from the listener, and the rename applies only when the user
                    // has exactly one unlinked markup; with two or more, none is renamed.
                    values.put("Name", listener.getMainMarkupName());
                    gridDB.update("Markups", values, "ID = ?", new String[]{Integer.toString(markupIDs.get(0))});
                }
            }

            // update modification times of the user contents to trigger them for resend to the server
            ContentValues values = new ContentValues();
            // Zeroes LastSynchronization and Date on every UserContent row with Id > 0, including
            // rows inserted above.
            values.put("LastSynchronization", 0);
            values.put("Date", 0);
            // The empty argument array matches the selection, which has no ? placeholders.
            gridDB.update("UserContent", values, "Id > 0", new String[0]);
            // move to the next checkpoint
            checkpoint = NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateMarkups;
            // Markups are saved as done.
            userDefaults.setInt(NTUpdate.kUpdateCheckpoint, checkpoint.getId());
            listener.updateCheckpointReached(checkpoint);
        }

        //
        // Checkpoint 7 - Update Tile Scheme
        //
        if (checkpoint.getId() < NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateTileScheme.getId()) {

            // Selects distinct CacheID and URL pairs for layers whose engine is TSDynamicLayer or
            // TSLayerWMSTiled. The same query appears in getCachedLayers.
            List<TSLayerCache> caches = gridDB.getCursor("SELECT DISTINCT CacheID, URL FROM Layers WHERE Engine = ? OR Engine = ?", new String[] {
                    Integer.toString(TSLayerEngine.TSDynamicLayer.getId()), Integer.toString(TSLayerEngine.TSLayerWMSTiled.getId()) }, new DatabaseHelper.CursorFill<List<TSLayerCache>>() {

                @Override
                public List<TSLayerCache> FillByCursor(Cursor cursor) {
                    List<TSLayerCache> layerCaches = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            int cacheID = cursor.getInt(0);
                            String layerURL = cursor.getString(1);
                            // Each pair becomes a TSLayerCache tied to this context; the cache's
                            // database path comes from it.
                            TSLayerCache layerCache = new TSLayerCache(layerURL, cacheID, context);
                            layerCaches.add(layerCache);
                        } while (cursor.moveToNext());
                    }
                    return layerCaches;
                }
            });

            // Begin a transaction on every cache and convert it
            for (TSLayerCache cache : caches) {
                // Every cache gets an open transaction and is converted before any cache is
                // committed. A failure during conversion therefore leaves no cache committed.
                DatabaseHelper cacheDB = DatabaseHelper.getLayerCacheDatabaseHelper(cache.getCacheDBFilePath());
                cacheDB.beginTransaction(true);
                // Converts this cache to a 256-pixel tile scheme inside the open transaction.
                cache.convertTo256TileScheme();
            }

            // Second pass: fetches each helper again by its path and commits it.
            for (TSLayerCache cache : caches) {
                DatabaseHelper cacheDB = DatabaseHelper.getLayerCacheDatabaseHelper(cache.getCacheDBFilePath());
                cacheDB.commitTransaction(true);
            }

            // move to the next checkpoint
            checkpoint = NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_UpdateTileScheme;
            // The checkpoint is saved first; if the process stops before the flag line, the flag
            // is not set and a retry will not run this step again.
            userDefaults.setInt(NTUpdate.kUpdateCheckpoint, checkpoint.getId());
            // also note that there is some conversion needed
            userDefaults.setBoolean(NTUpdate.kUpdateRequiresTileConversion, true);
            // By now kUpdateRequiresTileConversion is true, and requireTilesConversion reports it
            // until it is cleared.
            listener.updateCheckpointReached(checkpoint);
        }

        //
        // Checkpoint 8 - Delete Old Database
        //
        if (checkpoint.getId() < NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_DeleteOldDatabase.getId()) {
            // The result of delete is ignored. Once main.db is gone, requiresMigration returns
            // false.
            hunt2_DB_File.delete();
            // move to the next checkpoint
            checkpoint = NTUpdate.NTHUNTUpdateCheckpoint.NTHUNTUpdateCheckpoint_DeleteOldDatabase;
            // Saving id 8 makes every step's test false on any later run.
            userDefaults.setInt(NTUpdate.kUpdateCheckpoint, checkpoint.getId());
            // Last checkpoint report before the finish callback.
            listener.updateCheckpointReached(checkpoint);
        }

        // if we are here, we seem to have complete an update
        listener.didFinishApplicationUpdate();
    }

    /**
     * Copies main.db to backup_main.db, then closes and deletes grid.db if it exists. A create
     * step that runs afterwards therefore makes a new copy.
     */
    public void backupHUNT2Database(Context context) {

        // source database
        File hunt2_DB_File = new File("/data/data/" + context.getPackageName() + "/databases/main.db");

        // Copy the db file to a backup file
        File hunt2_DB_Backup_Path = new File("/data/data/" + context.getPackageName() +"/databases/backup_main.db");

        // A failed copy is only logged; deleting grid.db still goes ahead.
        boolean fileMoved = TSUtils.copyFile(hunt2_DB_File, hunt2_DB_Backup_Path);

        if(!fileMoved) {
            Log.e(TAG, "Could not create backup of the database file.");
        }

        // Delete the hunt3 database if there is one.
        File hunt3_DB_File = new File("/data/data/" + context.getPackageName() +"/databases/grid.db");

        if(hunt3_DB_File.exists()) {

            DatabaseHelper db = DatabaseHelper.getMainDatabaseHelper();
            // Closes the open connection before the file under it is deleted.
            db.getDB().close();

            boolean fileDeleted = hunt3_DB_File.delete();

            if (!fileDeleted) {
                // A failed delete is only logged, and grid.db stays in place.
                Log.e(TAG, "Could not delete file %@.", hunt3_DB_File.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes the on-disk cache of every layer cache found in the main database.
     */
    public void deleteHunt2Cache(Context context) {
        // Iterate through all given layer caches and delete every cache
        for (TSLayerCache cache : getCachedLayers(context)) {

            // Gets the helper for the cache's database path before the cache is deleted; the
            // returned helper is not kept.
            DatabaseHelper.getLayerCacheDatabaseHelper(cache.getCacheDBFilePath());

            // Each cache deletes its own data.
            cache.deleteCache();
        }
    }

    /**
     * Builds one TSLayerCache per distinct CacheID and URL pair of dynamic or WMS tiled layers in
     * the main database.
     */
    private List<TSLayerCache> getCachedLayers(Context context) {

        final DatabaseHelper gridDB = DatabaseHelper.getMainDatabaseHelper();

        // Same selection as the tile scheme step, so the same caches are found.
        List<TSLayerCache> caches = gridDB.getCursor("SELECT DISTINCT CacheID, URL FROM Layers WHERE Engine = ? OR Engine = ?", new String[] {
                Integer.toString(TSLayerEngine.TSDynamicLayer.getId()), Integer.toString(TSLayerEngine.TSLayerWMSTiled.getId()) }, new DatabaseHelper.CursorFill<List<TSLayerCache>>() {

            @Override
            public List<TSLayerCache> FillByCursor(Cursor cursor) {
                List<TSLayerCache> layerCaches = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        int cacheID = cursor.getInt(0);
                        String layerURL = cursor.getString(1);
                        // Each cache keeps the context passed into this method.
                        TSLayerCache layerCache = new TSLayerCache(layerURL, cacheID, context);
                        layerCaches.add(layerCache);
                    } while (cursor.moveToNext());
                }
                return layerCaches;
            }
        });

        // Empty when no layer uses either engine.
        return caches;
    }

    // endregion

    // region Inner classes

    private static class MarkupInfo {

        /**
         * ID of the row in Markups, used to link it to the new content row.
         */
        public int markupID;
        /**
         * SyncGuid parsed as an int; written as the new user content row's Guid.
         */
        public int contentID;
        /**
         * Markup name, copied into the user content row.
         */
        public String name;

        /**
         * Filled from the first synchronized markup row of one user.
         */
        public MarkupInfo(int markupID, int contentID, String name) {
            this.markupID = markupID;
            this.contentID = contentID;
            this.name = name;
        }

    }
    // endregion
}
