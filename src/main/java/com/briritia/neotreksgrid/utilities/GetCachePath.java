/*
 * Keeps a single lazily created instance that decides where caches and temporary files live.
 * Construction builds a fixed folder tree under the app's internal files directory. Through
 * reinitializeExternalStorages, it also creates a cache and temp layout on every writable external
 * files directory, then loads the selected storage type and external path from UserDefaults into
 * an immutable CachePathState. Path getters read that snapshot. changeStorageType and
 * changeToInternalStorage replace the snapshot under the lock and save it to preferences. A
 * broadcast receiver, active between startDetectingStorageChanges and stopDetectingStorageChanges,
 * reruns reinitialization on media mount and unmount and then notifies the single listener.
 */
package com.briritia.neotreksgrid.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.TSStorageType;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting Cache path.
*/
public class GetCachePath {

    private static final String TAG = "GetCachePath";

    /**
     * These internal path fields are assigned once, in initializeInternalFolders during
     * construction, and are not changed afterwards.
     */
    private String iconsPath;
    private String imagesPath;
    private String internalCachePath;
    private String internalTempCachePath;
    private String internalTemp;
    private String homeDir;
    private String library;
    private String resources;
    private String markupsPath;

    // The one and only instance
    private static GetCachePath cachePath;

    /**
     * Synchronized so only one instance is created; only the first caller's context is used, and
     * contexts passed later are ignored.
     */
    public static synchronized GetCachePath getInstance(Context context) {
        if (cachePath == null) {
            cachePath = new GetCachePath(context);
        }
        return cachePath;
    }

    // Lock guarding the storage state
    private Object lock = new Object();

    /**
     * Replaced as a whole, never modified; readers copy it into a local first so the type and path
     * they use come from the same snapshot.
     */
    private CachePathState state;

    /**
     * The application context, so the long-lived singleton keeps no reference to an activity.
     */
    private final Context appContext;

    /**
     * Internal folders come first, then external ones; the listener notification at the end of
     * reinitializeExternalStorages reaches nobody here because no listener can be set yet.
     */
    private GetCachePath(Context context) {
        appContext = context.getApplicationContext();
        initializeInternalFolders(context);
        reinitializeExternalStorages();
    }

    /**
     * Updates storage type state and storage list.
     */
    public  void reinitializeExternalStorages() {
        synchronized (lock) {
            List<File> writableExternalStorages = getWritableExternalStorages(appContext);
            initializeExternalStorages(writableExternalStorages, appContext);
            UserDefaults prefs = UserDefaults.getInstance(appContext);
            // Falls back to GridConstants.TSDefaultStorageType when no selection has been saved.
            TSStorageType storageType = TSStorageType.fromValue(prefs.getInt("kTSSelectedStorageType", GridConstants.TSDefaultStorageType.getId()));
            String externalStoragePath = prefs.getString("ExternalStoragePathId");
            state = new CachePathState(storageType, externalStoragePath);

            // If external storage is selected but the saved path is null or no longer among the
            // writable storages (for example, the card was removed), the selection falls back to
            // internal storage and is saved.
            if (storageType == TSStorageType.TSExternalStorage) {
                if (externalStoragePath != null) {
                    if (!containsStorage(externalStoragePath, writableExternalStorages)) {
                        // Re-entering the same lock is allowed because Java monitors are
                        // reentrant.
                        changeToInternalStorage();
                    }
                } else {
                    changeToInternalStorage();
                }
            }
        }
        // Called after the lock is released, so the listener does not run while the lock is held.
        fireOnReinitializedStorage();
    }

    private void changeToInternalStorage() {
        synchronized (lock) {
            UserDefaults defaults = UserDefaults.getInstance(appContext);
            defaults.setInt("kTSSelectedStorageType", TSStorageType.TSInternalStorage.getId());
            defaults.setString("ExternalStoragePathId", null);
            state = new CachePathState(TSStorageType.TSInternalStorage, null);
        }
        
    }

    /**
     * The listener is read into a local once, so a concurrent call to
     * setStorageReinitializedListener cannot change it between the null check and the call;
     * exceptions the listener throws are swallowed.
     */
    private void fireOnReinitializedStorage() {
        OnStorageReinitializedListener l = storageReinitializedListener;
        if(l != null) {
            try {
                l.onReinitializedStorage();
            } catch (Exception e) { }
        }
    }

    public static interface OnStorageReinitializedListener {
        void onReinitializedStorage();
    }

    private OnStorageReinitializedListener storageReinitializedListener;
    
    /**
     * Holds a single listener: a new one replaces the old, and null removes it.
     */
    public void setStorageReinitializedListener(OnStorageReinitializedListener newListener) {
        this.storageReinitializedListener = newListener;
    }

    /**
     * homeDir ends with a separator, so for a files directory F the folders are F/Library,
     * F/Library/Caches, F/tmp, F/tmp/Library/Caches, F/resource and F/Library/Markups, Icons and
     * Images.
     */
    private void initializeInternalFolders(Context context) {
        // Set the Home Directory, Internal Cache Path, etc.
        homeDir = new ContextWrapper(context).getFilesDir().getAbsolutePath() + File.separator;
        library = homeDir + "Library";
        internalCachePath = library + "/Caches";
        internalTemp = homeDir + "tmp";
        internalTempCachePath = homeDir + "tmp/Library/Caches";
        resources = homeDir + "resource";
        markupsPath = library + File.separator + "Markups";
        iconsPath = library + File.separator + "Icons";
        imagesPath = library + File.separator + "Images";

        initFolders(new String[]{
            homeDir,
            library,
            internalTemp,
            internalCachePath,
            internalTempCachePath,
            resources,
            markupsPath,
            iconsPath,
            imagesPath
        });
    }

    public String getLibraryPath() {
        return library;
    }
	
    public String getResourcesPath() {
        return resources;
    }

    // return path to markups folder
    public String getMarkupsPath() {
        return markupsPath;
    }

    public String getIconsPath() {
        return iconsPath;
    }

    public String getImagesPath() {
        return imagesPath;
    }

    public CachePathState getState() {
        return state;
    }

    /**
     * Only creates folders; layouts on storages that are no longer listed are left as they are.
     */
    private void initializeExternalStorages(List<File> extStorages, Context context) {
        for (File storage : extStorages) {
            initializeDirectoryStructureOnTheStorage(storage);
        }
    }

    /**
     * With external storage selected, the result is the saved path plus /Library/Caches; otherwise
     * it is the internal cache folder.
     */
    public String getCachePath() {
        CachePathState current = state;
        return current.storageType == TSStorageType.TSExternalStorage ? getSDCardCachePath(current.externalStoragePath) : internalCachePath;
    }

    public String getInternalCachePath() {
        return internalCachePath;
    }

    public String getCacheTempPath() {
        CachePathState current = state;
        return current.storageType == TSStorageType.TSExternalStorage ? getSDCardCacheTempPath(current.externalStoragePath) : internalTempCachePath;
    }

    /**
     * The selected location comes first. Example: internal selected and no saved path, with
     * writable cards A and B, gives [internal, A/Library/Caches, B/Library/Caches]; external A
     * selected gives [A/Library/Caches, internal, B/Library/Caches], because the loop skips A.
     */
    public String[] getCachePaths() {
        List<File> externalWritableStorages = getWritableExternalStorages(appContext);
        List<String> resultList = new ArrayList<String>();
        CachePathState current = state;
        if (current.storageType == TSStorageType.TSExternalStorage) {
            resultList.add(getSDCardCachePath(current.externalStoragePath));
            resultList.add(internalCachePath);
        } else {
            resultList.add(internalCachePath);
            if (current.externalStoragePath != null) {
                resultList.add(getSDCardCachePath(current.externalStoragePath));
            }
        }

        for (File store : externalWritableStorages) {
            if (!store.getAbsolutePath().equals(current.externalStoragePath)) {
                resultList.add(getSDCardCachePath(store.getAbsolutePath()));
            }
        }

        String[] result = resultList.toArray(new String[resultList.size()]);
        return result;
    }

    public String getTempPath() {
        return getTempPathImpl(state);
    }

    private String getTempPathImpl(CachePathState state) {
        String result = state.storageType == TSStorageType.TSExternalStorage ? getSDCardTempPath(state.externalStoragePath) : internalTemp;
        return  result;
    }

    /**
     * With internal selected, this returns the tmp folder on the first writable external storage,
     * creating it if needed, or null when none exists (initFolders skips the null); with external
     * selected, it returns that storage's tmp path.
     */
    public String getExternalTempPath() {
        String res = null;
        CachePathState current = state;
        if (current.storageType == TSStorageType.TSInternalStorage) {
            List<File> externalWritableStorages = getWritableExternalStorages(appContext);
            res = externalWritableStorages.isEmpty() ? null :
                    (createStoragePath(externalWritableStorages.get(0)) + "tmp");
            initFolders(new String[] {
                    res
            });
        } else {
            res = getTempPathImpl(current);
        }
        return res;
    }

    private String getSDCardTempPath(String sdCardRootPath) {
        return sdCardRootPath + File.separator + "tmp";
    }

    /**
     * The type and path are checked before the lock is taken: external needs a non-empty path and
     * internal needs null. The path is not checked for writability, and no listener is notified.
     */
    public void changeStorageType(TSStorageType storageType, String externalStoragePath) {
        switch (storageType) {
            case TSExternalStorage:
                if (externalStoragePath == null || externalStoragePath.isEmpty()) {
                    throw new IllegalArgumentException("ExternalStoragePath must not be null or empty when external storage is selected.");
                }
                break;
            case TSInternalStorage:
                if (externalStoragePath != null) {
                    throw new IllegalArgumentException("External storage path must be null when internal storage is selected.");
                }
                break;
            default:
                // Reached for any enum value other than the two handled above.
                throw new AssertionError("Unknown storage type.");
        }
        synchronized (lock) {
            state = new CachePathState(storageType, externalStoragePath);
            UserDefaults prefs = UserDefaults.getInstance(appContext);
            prefs.setInt("kTSSelectedStorageType", storageType.getId());
            prefs.setString("ExternalStoragePathId", externalStoragePath);
        }
    }

    // Try to delete whatever might be in the temp folder
    public void eraseTempPath() {

        // Clears tmp on every writable external storage, whatever storage is selected; File.delete
        // removes only files and empty folders, so tmp/Library, which always holds Caches,
        // remains, and the log line is written even when deletion fails.
        List<File> externalStorages = getWritableExternalStorages(appContext);
        for (File store : externalStorages) {
            File rootTempFolder = new File(getSDCardTempPath(store.getAbsolutePath()));

            // list() returns null when the folder is missing or cannot be read, so such storages
            // are skipped.
            if (rootTempFolder.list() != null) {
                for (String name : rootTempFolder.list()) {
                    try {
                        File file = new File(rootTempFolder, name);

                        file.delete();
                        Log.d("BririTiaUtils", "temp file delete " + name);

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }
            }
        }

        // Delete files from internal memory.
        if(internalTemp != null) {
            // The internal temp folder is created during construction.
            File internalTempFolder = new File(internalTemp);
            for( String name : internalTempFolder.list()) {
                try {
                    File file = new File(internalTempFolder, name);
                    file.delete();
                    Log.d("BririTiaUtils", "temp file delete " + name);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Start listener for changes in storage.
     */
    public void startDetectingStorageChanges() {
        // Registers at most once; receiverLock is separate from the state lock, so registering
        // never waits on storage updates.
        synchronized (receiverLock) {
            if (storageChangeReceiver == null) {
                storageChangeReceiver = new StorageChangeReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                // Media mount and unmount broadcasts carry a file URI, and a filter without a data
                // scheme would not match them.
                filter.addDataScheme("file");
                appContext.registerReceiver(storageChangeReceiver, filter);
            }
        }
    }

    public void stopDetectingStorageChanges() {
        synchronized (receiverLock) {
            // Unregisters only a registered receiver, so repeated stop calls do nothing.
            if (storageChangeReceiver != null) {
                appContext.unregisterReceiver(storageChangeReceiver);
                storageChangeReceiver = null;
            }
        }
    }

    /**
     * External storages get only the root, tmp, Library/Caches and tmp/Library/Caches folders,
     * with no resource, Markups, Icons or Images folders.
     */
    private static void initializeDirectoryStructureOnTheStorage(File storage) {
        String path = createStoragePath(storage);
        String tempDir = path + "tmp";
        String cacheDir = path + "Library/Caches";
        String tempCacheDir = path + "tmp/Library/Caches";
        initFolders(new String[] { path, tempDir, cacheDir, tempCacheDir });
    }

    private static String createStoragePath(File storage) {
        return storage.getAbsolutePath() + File.separator;
    }

    private String getSDCardCachePath(String sdCardRootPath) {
        return sdCardRootPath + File.separator + "Library" + File.separator + "Caches";
    }

    private String getSDCardCacheTempPath(String sdCardRootPath) {
        return sdCardRootPath + File.separator + "tmp" + File.separator + "Library" + File.separator + "Caches";
    }

    private Object receiverLock = new Object();
    private StorageChangeReceiver storageChangeReceiver;

    /**
     * Static, so it keeps no outer reference; it reaches the singleton through getInstance and
     * runs reinitialization on the thread that receives the broadcast.
     */
    private static class StorageChangeReceiver extends BroadcastReceiver {

        private static String TAG = StorageChangeReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            // reinitialize the storages
            Log.i(TAG, "onReceive Intent: " + intent.toString());
            GetCachePath.getInstance(context).reinitializeExternalStorages();
        }
    }

    // create folders with all subfolders
    private static void initFolders(String[] folders) {
        // Null entries are skipped, and a failed mkdirs is only logged, so later writes into that
        // folder may fail.
        for (String s : folders) {
            if (s == null) {
                continue;
            }
            File f = new File(s);
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    Log.d("Init folders", "cannot make dir tree - " + f.getAbsolutePath());
                }
            }
        }
    }

    private static File[] getExternalStorages(Context context) {
        // Returns one app-specific directory per external volume, and an entry can be null when
        // its volume is unavailable, which getWritableExternalStorages filters out.
        File[] sdCards = ContextCompat.getExternalFilesDirs(context, null);
        return sdCards;
    }

    public static List<File> getWritableExternalStorages(Context context) {
        File[] externalStorages = getExternalStorages(context);
        List<File> result = new ArrayList<File>();
        for (File store : externalStorages) {
            if (store != null && isStorageWritable(store)) {
                result.add(store);
            }
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts as writable; read-only mounts are excluded.
     */
    private static boolean isStorageWritable(File storage) {
        String state = EnvironmentCompat.getStorageState(storage);
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static boolean isStorageReadable(File storage) {
        String state = EnvironmentCompat.getStorageState(storage);
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Plain string equality on absolute paths with no normalisation, so an extra trailing
     * separator prevents a match.
     */
    private static boolean containsStorage(String path, List<File> storages) {
        for (File storage : storages) {
            if (storage.getAbsolutePath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Immutable pairing of storage type and external root path; the setters here store a null path
     * for internal storage, but a value loaded from preferences can be anything that was saved.
     */
    public static class CachePathState {

        public CachePathState(TSStorageType type, String path) {
            this.storageType = type;
            this.externalStoragePath = path;
        }

        private final TSStorageType storageType;
        private final String externalStoragePath;

        public TSStorageType getStorageType() {
            return storageType;
        }

        public String getExternalStoragePath() {
            return externalStoragePath;
        }
    }
   
}
