/*
 * Defines the app's local SQLite schema by extending SQLiteOpenHelper. onCreate builds a fresh
 * database, and onUpgrade migrates older files one step at a time. The constructor takes the
 * database name and version from annotations on this class, and close tells DatabaseHelper about
 * that same name before the connection shuts. The version 2 and version 11 migrations also walk
 * every stored layer and call renameCache on a TSLayerCache built from its URL and CacheID, using
 * the context from DatabaseHelper.getContext().
 */
package com.briritia.neotreksgrid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;

import java.util.Date;

@DatabaseNameAnnotation(name = "grid.db")
@DatabaseVersionAnnotation(version = 17)
public class MainDatabase extends SQLiteOpenHelper {

	private static boolean versionChecked = false;
	

	private static String TAG = "MainDatabase";

	/**
	 * SQLiteOpenHelper compares the annotated version with the one stored in the file and then
	 * calls onCreate or onUpgrade, so raising the annotation value is what starts a migration; the
	 * null factory selects the default cursor.
	 */
	protected MainDatabase(Context context) {
		super(context,
				MainDatabase.class.getAnnotation(DatabaseNameAnnotation.class).name(), null,
				MainDatabase.class.getAnnotation(DatabaseVersionAnnotation.class).version());
	}

	@Override
	public void close(){
		// Passes DatabaseHelper the same annotated name the constructor used, before super.close()
		// closes the SQLite connection.
		DatabaseHelper.release(MainDatabase.class.getAnnotation(DatabaseNameAnnotation.class).name());
		super.close();
	}

	/**
	 * Runs only when no database file exists yet, and builds the version 17 layout directly, so it
	 * must create the columns and tables that the onUpgrade steps add to older files.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Bundles already has the columns that upgrade steps 3, 4, 5, 6 and 10 add with ALTER
		// TABLE: IsFree, Position, Positions, DefaultSelection and FreeForAccount.
		db.execSQL("CREATE TABLE 'Bundles' ('Id' INTEGER PRIMARY KEY NOT NULL UNIQUE, "
				+ "'ExpirationDate' DATETIME, 'Name' TEXT NOT NULL,'Description' TEXT NOT NULL "
				+ ",'SubscriptionType' INTEGER ,'AutoRenewal' BOOLEAN NOT NULL DEFAULT 1,"
				+ "'ProductIdentifier' TEXT NOT NULL, 'PurchaseDate' DATETIME "
				+ ",'SubscriptionId' INT, 'TransactionId' TEXT, 'Purchasable' BOOLEAN NOT NULL DEFAULT 1, "
				+ "'LastUpdate' DATETIME NOT NULL, 'SubscriptionMonths' INTEGER NOT NULL DEFAULT 0, "
				+ "'DisplayedExpirationWarning' BOOLEAN NOT NULL DEFAULT 0, 'StateCode' TEXT, 'IsFree' BOOLEAN NOT NULL DEFAULT 0, 'Position' INTEGER NOT NULL DEFAULT 0, "
				+ "'Positions' TEXT, 'DefaultSelection' TEXT, 'FreeForAccount' BOOLEAN NOT NULL DEFAULT 0)");

		// Each cached area is stored as a row holding its Envelope as a BLOB, together with the
		// zoom level and the owning user id.
		db.execSQL("CREATE TABLE 'CacheHistory' ('ID' INTEGER PRIMARY KEY AUTOINCREMENT "
						+ "NOT NULL UNIQUE , 'Name' text NOT NULL , 'Envelope' BLOB NOT"
						+ " NULL, 'Date' datetime NOT NULL, 'ZoomLevel' INTEGER NOT NULL, 'UserId' INTEGER NOT NULL)");

		// CacheID defaults to 0 here; in databases migrated from version 1, step 2 seeds it from
		// InternalId.
		db.execSQL("CREATE TABLE 'Layers' ('ID' INTEGER PRIMARY KEY  "
						+ "AUTOINCREMENT NOT NULL UNIQUE, 'UserId' INTEGER, 'ThumbnailLink' TEXT, 'ExpirationDate' DATETIME, 'Description' TEXT, 'InternalId' INTEGER, "
						+ "'Name' TEXT NOT NULL ,'Type' INTEGER NOT NULL ,"
						+ "'Engine' INTEGER NOT NULL ,'URL' TEXT NOT NULL ,'DATA' BLOB NOT NULL ,'Selected' "
						+ "BOOL NOT NULL ,'CanDelete' BOOL DEFAULT (1) ,'UserName' TEXT,'Password' TEXT, 'OrderNumber' INTEGER NOT NULL, "
						+ "'ContentId' INTEGER, 'MinResolution' DOUBLE, AllowCache BOOL NOT NULL DEFAULT 1, GMU BOOL NOT NULL DEFAULT 0, ShowSublayers BOOL NOT NULL DEFAULT 1, BundleId INTEGER, "
						+ "'Subscribed' BOOL NOT NULL DEFAULT 0, 'IsFree' BOOL NOT NULL DEFAULT 0, 'IsInitialized' BOOL NOT NULL DEFAULT 1, "
						+ "'AttributesFilter' TEXT, 'DefaultSublayer' TEXT, 'CustomPosition' BOOL NOT NULL DEFAULT 0, 'FreeOnly' BOOL NOT NULL DEFAULT 0, 'Expired' BOOL NOT NULL DEFAULT 0, 'IsPublic' BOOL NOT NULL DEFAULT 0, "
						+ "'MinTransparency' INT NOT NULL DEFAULT 0, 'MaxTransparency' INT NOT NULL DEFAULT 100, 'DefaultTransparency' INT NOT NULL DEFAULT 0, 'AttributesOrder' TEXT, "
						+ "'CurrentAlpha' FLOAT NOT NULL DEFAULT 1, 'CacheID' INTEGER NOT NULL DEFAULT 0, 'AlternativeURL' TEXT, "
						+ "'IsDefaultCachedBasemap' INTEGER NOT NULL DEFAULT 0)");

		db.execSQL("CREATE TABLE 'MarkupElements' ('ID' INTEGER PRIMARY KEY  "
						+ "AUTOINCREMENT  NOT NULL  UNIQUE , 'MarkupID' INTEGER NOT NULL, "
						+ "'Name' TEXT NOT NULL , 'Type' INTEGER NOT NULL ,  'Selected' INTEGER NOT NULL, "
						+ "'DATA' BLOB NOT NULL, 'Image' BLOB , 'IconGuid' TEXT)");

		db.execSQL("CREATE TABLE 'Markups' ('ID' INTEGER PRIMARY KEY  "
				+ "AUTOINCREMENT  NOT NULL  UNIQUE , "
				+ "'UserId' INTEGER, 'Name' TEXT NOT NULL, 'Selected' INTEGER NOT NULL , "
				+ "'ContentId' INTEGER, IconId integer, 'UpdateWhen' DATETIME, 'SyncWhen' DATETIME, 'SyncResult' TEXT, 'SyncStatus' INTEGER NOT NULL DEFAULT 0, "
				+ "'SyncGuid' TEXT )");

		db.execSQL("CREATE TABLE 'UserContent' ('Id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , "
						+ "'Guid' VARCHAR(36) NOT NULL , 'Type' INTEGER NOT NULL , 'Name' TEXT NOT NULL , 'Description' TEXT, 'Date' DATETIME NOT NULL," +
						" LastSynchronization DATETIME)");

		db.execSQL("CREATE TABLE 'Users' ('Id' INTEGER PRIMARY KEY  NOT NULL  UNIQUE , 'UserName' TEXT, 'LoginName' TEXT, 'Password' TEXT, "
						+ "'Email' TEXT, 'Role' TEXT, 'GroupName' TEXT, 'GroupDescription' TEXT, 'AccountName' TEXT, 'AccountDescription' TEXT, "
						+ "'SubscriptionStart' DATETIME, 'SubscriptionEnd' DATETIME, UserSubscriptionEnd INTEGER, Trial BOOL NOT NULL DEFAULT 0)");

		db.execSQL("CREATE TABLE 'Notifications' ('ID' INTEGER PRIMARY KEY  NOT NULL  UNIQUE , "
						+ "'Type' INTEGER, 'Title' TEXT, 'Description' TEXT, 'UpdatedDate' DATETIME, "
						+ "'Deleted' BOOLEAN NOT NULL DEFAULT 0, 'URLLink' TEXT, 'Bundle' INTEGER, 'CanDismiss' BOOLEAN NOT NULL DEFAULT 1, 'WasDisplay' BOOLEAN NOT NULL DEFAULT 0, DisplayAlert BOOLEAN NOT NULL DEFAULT 0)");


		// Indexes Guid for lookups on UserContent; VARCHAR(36) fits a standard textual UUID.
		db.execSQL("CREATE INDEX ix_contentguid ON UserContent (Guid ASC)");

		// This is the same definition that the version 17 upgrade step creates.
		db.execSQL("CREATE TABLE CacheTempFiles ('ID' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, 'Path' TEXT NOT NULL)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The blocks are not exclusive and run in ascending order, so an old file passes every
		// later step; for example, oldVersion 14 runs only the blocks for 15, 16 and 17.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE Layers ADD CacheID INTEGER NOT NULL DEFAULT 0");
			// The column must exist and be filled before the query below reads it, so that each
			// TSLayerCache gets the copied InternalId value.
			db.execSQL("UPDATE Layers SET CacheID = InternalId WHERE ID > 0");

			// Builds one TSLayerCache per layer row from its URL and CacheID and calls renameCache
			// on it; moveToFirst returning false skips the loop when Layers is empty.
			Cursor cur = db.rawQuery("select URL, CacheID from Layers", null);
			if (cur.moveToFirst()){
				do{
					String url = cur.getString(0);
					int cacheID = cur.getInt(1);
					TSLayerCache layerCache = new TSLayerCache(url, cacheID, DatabaseHelper.getContext());
					layerCache.renameCache();
				}while (cur.moveToNext());
			}
			cur.close();
		}
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE Bundles ADD IsFree BOOLEAN NOT NULL DEFAULT 0");
		}
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE Bundles ADD Position INTEGER NOT NULL DEFAULT 0");
		}
		if (oldVersion < 5) {
			db.execSQL("ALTER TABLE Bundles ADD Positions TEXT");
		}
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE Bundles ADD DefaultSelection TEXT");
		}
		if (oldVersion < 7){
			db.execSQL("ALTER TABLE Layers ADD MinTransparency INT NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE Layers ADD MaxTransparency INT NOT NULL DEFAULT 100");
			db.execSQL("ALTER TABLE Layers ADD DefaultTransparency INT NOT NULL DEFAULT 0");
		}
		if (oldVersion < 8){
			db.execSQL("ALTER TABLE Layers ADD AlternativeURL TEXT");
		}
		if (oldVersion < 9){
			db.execSQL("ALTER TABLE Layers ADD IsDefaultCachedBasemap INTEGER NOT NULL DEFAULT 0");
		}
		if (oldVersion < 10) {
			db.execSQL("ALTER TABLE Bundles ADD FreeForAccount BOOLEAN NOT NULL DEFAULT 0");
		}
		// No column change comes before this pass, so CacheID values are read as they stand; a
		// file upgraded from version 1 goes through both passes.
		if (oldVersion < 11) {
			// Rename the cache of every stored layer
			Cursor cur = db.rawQuery("select URL, CacheID from Layers", null);
			if (cur.moveToFirst()){
				do{
					String url = cur.getString(0);
					int cacheID = cur.getInt(1);
					TSLayerCache layerCache = new TSLayerCache(url, cacheID, DatabaseHelper.getContext());
					layerCache.renameCache();
				}while (cur.moveToNext());
			}
			cur.close();

		}
		if (oldVersion < 12) {
			db.execSQL("ALTER TABLE MarkupElements ADD IconGuid TEXT");
		}
		if (oldVersion < 13) {
			// Creates Notifications for files older than 13; the next step then adds DisplayAlert.
			db.execSQL("CREATE TABLE 'Notifications' ('ID' INTEGER PRIMARY KEY NOT NULL UNIQUE, "
					+ "'Type' INTEGER NOT NULL DEFAULT 0, 'Title' TEXT, 'Description' TEXT, 'UpdatedDate' DATETIME, "
					+ "'Deleted' BOOLEAN NOT NULL DEFAULT 0, 'URLLink' TEXT, 'Bundle' INTEGER, 'CanDismiss' BOOLEAN NOT NULL DEFAULT 1, 'WasDisplay' BOOLEAN NOT NULL DEFAULT 0)");
		}
		if (oldVersion < 14) {
			db.execSQL("ALTER TABLE Notifications ADD DisplayAlert BOOLEAN NOT NULL DEFAULT 0");
		}
		if (oldVersion < 15) {
			// IF EXISTS keeps the step from failing on files that never had these tables.
			db.execSQL("DROP TABLE IF EXISTS IconTypes");
			db.execSQL("DROP TABLE IF EXISTS Icons");
		}
		if (oldVersion < 16) {
			db.execSQL("ALTER TABLE UserContent ADD LastSynchronization DATETIME");
			// Gives every existing row (the null where clause matches all rows) the current time
			// as milliseconds since the epoch; the new column would otherwise be null.
			ContentValues lastSynchronizationValues = new ContentValues(1);
			lastSynchronizationValues.put("LastSynchronization", new Date().getTime());
			db.update("UserContent", lastSynchronizationValues, null, null);
		}
		if (oldVersion < 17) {
			// Gives upgraded files the CacheTempFiles table that onCreate creates for new
			// installs.
			db.execSQL("CREATE TABLE CacheTempFiles ('ID' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, 'Path' TEXT NOT NULL)");
		}
	}
}
