// Stands in for the ArcGIS Runtime SDK for Android: a local geodatabase, here a plain SQLite file.
package com.esri.core.geodatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.esri.core.table.FeatureTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stand-in's own format: a SQLite file whose every table is a feature table (see FeatureTable for
 * the columns). The tables are read in full when the file is opened; the file is closed again.
 */
public class Geodatabase {

    private final List<FeatureTable> tables = new ArrayList<FeatureTable>();

    public Geodatabase(String path) throws Exception {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            List<String> names = new ArrayList<String>();
            try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY rowid",
                    new String[] {"table"})) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    if (!name.startsWith("sqlite_") && !name.equals("android_metadata")) {
                        names.add(name);
                    }
                }
            }
            for (String name : names) {
                tables.add(new FeatureTable(db, name));
            }
        } finally {
            db.close();
        }
    }

    /** The tables in the order the file holds them. */
    public List<FeatureTable> getGeodatabaseTables() {
        return Collections.unmodifiableList(tables);
    }
}
