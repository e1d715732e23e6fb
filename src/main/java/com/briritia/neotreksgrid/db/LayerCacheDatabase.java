/*
 * Opens one tile-cache SQLite file, named by the caller, whose schema version comes from this
 * class's DatabaseVersionAnnotation. onCreate builds the tiles and settings tables for a new file,
 * and onUpgrade brings a version-1 file to the same shape. close removes the file's entry from the
 * DatabaseHelper registry before closing the connection.
 */
package com.briritia.neotreksgrid.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briritia.neotreksgrid.tsofflinelayer.TSTileStatus;

/*
 *
 * Class: Layer Cache Database
 *
 */
@DatabaseVersionAnnotation (version = 2)
public class LayerCacheDatabase extends SQLiteOpenHelper {

    private static String TAG = "LayerCacheDatabase";

    private String fileName;

    // release runs first so that a later getLayerCacheDatabaseHelper builds a fresh helper;
    // finally makes sure the connection still closes if release throws.
    @Override
    public void close() {
        try {
            DatabaseHelper.release(fileName);
        } finally {
            super.close();
        }
    }

    protected LayerCacheDatabase(String fileName, Context context) {
        super(context, fileName, null, LayerCacheDatabase.class.getAnnotation(DatabaseVersionAnnotation.class).version());

        this.fileName = fileName;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // New rows get the NTTileStatus256Converted id as their status unless a value is supplied.
        db.execSQL(String.format("create table tiles (basetile bool, level integer, row integer, column integer, filesize integer, basetilereferencecounter integer, sublayer integer default -1, cacheid integer, status integer default %d)", TSTileStatus.NTTileStatus256Converted.getId()));
        // SQLite matches the name Tiles in these index statements to the tiles table
        // case-insensitively.
        db.execSQL("CREATE  INDEX ix_tiles ON Tiles (basetile ASC, level ASC, row ASC, column ASC, sublayer ASC)");
        db.execSQL("CREATE  INDEX ix_tiles_cache ON Tiles (cacheid ASC)");
        db.execSQL("CREATE  INDEX ix_grid ON Tiles (level ASC, row ASC, column ASC, basetile ASC)");
        // settings holds one row, with id 1 and the schema version, currently 2.
        db.execSQL("create table settings (id integer, version integer)");

        // Add database version
        db.execSQL(String.format("insert into settings (id, version) values (1, %d)", LayerCacheDatabase.class.getAnnotation(DatabaseVersionAnnotation.class).version()));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: a file created at version 1 opens with oldVersion 1, so the grid index and the
        // status column are added, existing tiles get the default status, and the settings rows
        // are replaced by (1, 2).
        if (oldVersion < 2) {
            // Add index for level,row,column
            db.execSQL("CREATE  INDEX ix_grid ON Tiles (level ASC, row ASC, column ASC, basetile ASC)");

            // Add status column to tiles table
            db.execSQL(String.format("ALTER TABLE tiles ADD status integer DEFAULT %d", TSTileStatus.NTTileStatus256Converted.getId()));

            // Delete old version identification
            db.execSQL("delete from settings where id > 0");

            // Add database version
            db.execSQL(String.format("insert into settings (id, version) values (1, %d)", LayerCacheDatabase.class.getAnnotation(DatabaseVersionAnnotation.class).version()));
        }
    }
}
