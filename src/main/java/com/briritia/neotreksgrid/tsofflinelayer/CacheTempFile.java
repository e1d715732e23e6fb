/*
 * Keeps a table of temporary file paths (CacheTempFiles) so they can be found and removed later.
 * Paths are added by insert, or by insertIfFileDoesNotExist when nothing is at the path yet.
 * getAll turns every row into an immutable id/path pair. deleteTempFilesDBAndStorage ties the two
 * sides together: it deletes each listed file from storage, then removes all of those rows in one
 * transaction. All access goes through the main DatabaseHelper.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for saving temp cache files in db.
 */
public class CacheTempFile {
    private static final String TAG = "CacheTempFile";
    /**
     * Row ID assigned by the database; it is the key used by delete(int).
     */
    private final int id;
    private final String path;

    public CacheTempFile(int id, String path) {
        this.id = id;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }


    /**
     * Returns an empty list, not null, when the table has no rows.
     */
    public static List<CacheTempFile> getAll() {
        List<CacheTempFile> cacheTempFiles = DatabaseHelper.getMainDatabaseHelper().getCursor(
                "SELECT ID, Path FROM CacheTempFiles",
                null,
                new DatabaseHelper.CursorFill<List<CacheTempFile>>() {
                    @Override
                    public List<CacheTempFile> FillByCursor(Cursor cur)
                    {
                        List<CacheTempFile> selectedFiles = new ArrayList<CacheTempFile>();
                        if (cur.moveToFirst()) {
                            do {
                                // Column 0 is ID and column 1 is Path, matching the order in the
                                // SELECT above.
                                CacheTempFile tempFile = cacheTempFileFromCursor(cur);
                                selectedFiles.add(tempFile);
                            } while(cur.moveToNext());
                        }
                        return selectedFiles;
                    }
                });
        return cacheTempFiles;
    }

    public static void delete(int id) {
        DatabaseHelper.getMainDatabaseHelper().delete(
                "CacheTempFiles",
                "ID = ?",
                new String[] {Integer.toString(id)});
    }

    public static void deleteAll() {
        DatabaseHelper.getMainDatabaseHelper().delete("CacheTempFiles", null, null);
    }

    /**
     * Wraps the per-row deletes in one transaction, so the batch is removed together or not at
     * all.
     */
    public static void delete(List<CacheTempFile> cacheTempFiles) {
        DatabaseHelper db = DatabaseHelper.getMainDatabaseHelper();

        db.beginTransaction(true);
        try {
            for (CacheTempFile cacheTempFile : cacheTempFiles) {
                // Each call goes back to the main helper, which is the same helper that holds the
                // open transaction.
                delete(cacheTempFile.getId());
            }
            db.commitTransaction(true);
        }
        catch(Exception e) {
            // Any exception rolls back every delete in the batch and is not rethrown, so the
            // caller gets no signal that the rows remain.
            db.revertTransaction(true);
        }
    }

    public static void insert(String path) {
        ContentValues values = pathToValues(path);
        DatabaseHelper.getMainDatabaseHelper().insert("CacheTempFiles", null, values);
    }


    private static CacheTempFile cacheTempFileFromCursor(Cursor c) {
        int id = c.getInt(0);
        String path = c.getString(1);
        return new CacheTempFile(id, path);
    }

    private static ContentValues pathToValues(String path) {
        ContentValues values = new ContentValues();
        values.put("Path", path);
        return values;
    }

    private static ContentValues cacheTempFileToValues(CacheTempFile cacheTempFile) {
        return pathToValues(cacheTempFile.getPath());
    }

    public static void deleteTempFilesDBAndStorage() {
        // Only files recorded in the table are touched; nothing else on storage is scanned.
        List<CacheTempFile> tempFiles = getAll();
        for (CacheTempFile tempFile : tempFiles) {
            File file = new File(tempFile.getPath());
            // File.delete returns false for a missing file too, and then only a debug line is
            // logged.
            if (!file.delete()) {
                Log.d(TAG, "Could not delete file. Path: " + tempFile.getPath());
            }
        }
        // Every listed row is removed, including rows whose file could not be deleted.
        delete(tempFiles);
    }

    /**
     * Adds temp file path to db only if the file does not already exist.
     */
    public static void insertIfFileDoesNotExist(String path) {
        File file = new File(path);
        // An existing path is not recorded.
        if (!file.exists()) {
            insert(path);
        }
    }
}
