/*
 * Defines the schema of the core local SQLite database and keeps it current across app versions
 * and devices. Android's open-helper lifecycle drives it. A new file gets onCreate, which builds
 * every table and index, seeds the Settings, RequestTypes and Promotions rows, and stores a random
 * store helper key. An older file gets onUpgrade, which applies numbered steps in ascending order
 * and then calls onOpen. On each open, onOpen wipes and rebuilds everything when the stored device
 * checksum no longer matches or the store helper key is gone; dropDatabase and the sort-list and
 * user-access helpers serve these paths, and close releases the shared helper entry before
 * closing.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.db.DatabaseNameAnnotation;
import com.briritia.neotreksgrid.db.DatabaseVersionAnnotation;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.icontypes.ONXIcon;
import com.galrotra.coredata.promotions.ONXPromotionType;
import com.galrotra.coredata.sortlists.ONXSortListType;

import java.util.Date;
import java.util.UUID;

/**
 * The file name and schema version come from these annotations, read by the constructor. Raising
 * the version needs a matching `oldVersion <` step in onUpgrade and the same change in onCreate,
 * so that fresh and upgraded databases end up with the same tables.
 */
@DatabaseNameAnnotation(name = "onxcoredata.db")
@DatabaseVersionAnnotation(version = 45)
public class ONXCoreDatabase extends SQLiteOpenHelper {
    /**
     * Create a helper object to create, open, and/or manage the core database.
     */
    protected ONXCoreDatabase(Context context) {
        // Both values are read through reflection, so the annotations must be retained at runtime
        // for getAnnotation to find them. The null factory gives the default cursor type.
        super(context, ONXCoreDatabase.class.getAnnotation(DatabaseNameAnnotation.class).name(), null,
                ONXCoreDatabase.class.getAnnotation(DatabaseVersionAnnotation.class).version());
    }

    /**
     * Called when the database is created for the first time. This is where the creation of table and the initial
     * population of the tables should happen.
     *
     * @param db The database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements run in order, one per table or index, and none uses IF NOT EXISTS. This
        // method therefore only works on a database with none of these tables, which is why onOpen
        // drops everything before calling it. ID is the local row key, separate from the numeric
        // UserID column.
        db.execSQL("CREATE TABLE Users (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, UserID INTEGER NOT NULL, DisplayName TEXT, Email TEXT, LoginName TEXT NOT NULL, Password TEXT, Trial BOOL NOT NULL, LoggedDevices TEXT, UpdatedDate DATETIME NOT NULL, LastResponseUpdateDate DATETIME NOT NULL)");
        // A composite index on the two login columns serves lookups that filter by both together.
        db.execSQL("CREATE INDEX ix_users ON Users (LoginName, Password)");
        db.execSQL("CREATE TABLE Tags (TagID INTEGER PRIMARY KEY NOT NULL UNIQUE, Name TEXT NOT NULL, GroupID INTEGER NOT NULL, DateUpdated DATETIME NOT NULL)");
        db.execSQL("CREATE INDEX ix_tagsgroups ON Tags (GroupID)");
        // GMU and FuseSublayersCache default to 0 here, the same defaults that upgrade steps 29
        // and 30 give when they add these columns to older files.
        db.execSQL("CREATE TABLE Layers (ID INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL UNIQUE, LayerID INTEGER NOT NULL, IsBasemap BOOL NOT NULL, CacheVersionID INTEGER NOT NULL, Description TEXT, UserName TEXT, Password TEXT, ServiceName TEXT, ThumbnailLink TEXT, Type TEXT, URL TEXT, IsPublic BOOL NOT NULL, MinScale DOUBLE NOT NULL, MaxScale DOUBLE NOT NULL, AllowCache BOOL NOT NULL, ShowSublayers BOOL NOT NULL, DefaultCachedBasemap BOOL NOT NULL, IsFree BOOL NOT NULL, FreeOnly BOOL NOT NULL, AttributesFilter TEXT, AttributesOrder TEXT, DefaultSublayer TEXT, Position INTEGER, MinTransparency DOUBLE NOT NULL, MaxTransparency DOUBLE NOT NULL, DefaultTransparency DOUBLE NOT NULL, AlternativeURL TEXT, EIMD5 TEXT, DateUpdated DATETIME NOT NULL, RegionUID INTEGER, IsDefaultFavorite BOOL NOT NULL, CustomFavorite BOOL NOT NULL, CustomSelected BOOL NOT NULL, CustomTransparency DOUBLE NOT NULL, Header TEXT, GMU BOOL NOT NULL DEFAULT 0, FuseSublayersCache BOOL NOT NULL DEFAULT 0, Tags TEXT)");
        db.execSQL("CREATE INDEX ix_layers ON Layers (IsBasemap)");
        db.execSQL("CREATE INDEX ix_layersregion ON Layers (RegionUID)");
        // Rows link to Layers only through the indexed LayerID column. No foreign key is declared,
        // so nothing cascades when a layer row is deleted.
        db.execSQL("CREATE TABLE Sublayers (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, LayerID INTEGER NOT NULL, SublayerID INTEGER NOT NULL, Description TEXT, Name TEXT, UID TEXT, ThumbnailLink TEXT, Display BOOL NOT NULL, MinScale DOUBLE NOT NULL, MaxScale DOUBLE NOT NULL, Hidden BOOL NOT NULL, DefaultVisibility BOOL, DateUpdated DATETIME NOT NULL)");
        db.execSQL("CREATE INDEX ix_sublayers ON Sublayers (LayerID)");
        // addSortLists reads BundlePosition as the sort position for bundle entries, and it
        // defaults to 0.
        db.execSQL("CREATE TABLE Bundles (ID INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL UNIQUE, BundleID INTEGER NOT NULL, DateUpdated DATETIME NOT NULL, RegionUID INTEGER, BundlePosition INTEGER NOT NULL DEFAULT 0, IsFree BOOL NOT NULL, FreeWithAccount BOOL NOT NULL, Header TEXT)");
        db.execSQL("CREATE INDEX ix_bundleregions ON Bundles (RegionUID)");
        // This link table has no primary key or unique constraint, so the schema itself does not
        // reject a repeated bundle and layer pair.
        db.execSQL("CREATE TABLE BundleLayers (BundleID INTEGER NOT NULL, LayerID INTEGER NOT NULL, Position INTEGER NOT NULL DEFAULT 0, DefaultSelected BOOL NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX ix_bundlelayers ON BundleLayers (BundleID)");
        db.execSQL("CREATE TABLE Memberships (ID INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL UNIQUE, MembershipID INTEGER NOT NULL, Name TEXT, Description TEXT, Position INTEGER NOT NULL, RegionUID INTEGER, MembershipType INTEGER NOT NULL, Enabled BOOL NOT NULL, Model INTEGER NOT NULL, InAppProductIdentifier TEXT, SubscriptionMonths INTEGER NOT NULL, SubscriptionDays INTEGER NOT NULL, AvailableForPurchase BOOL NOT NULL, ShowExpirationWarning BOOL NOT NULL, DateUpdated DATETIME NOT NULL, ThumbnailLink TEXT)");
        db.execSQL("CREATE INDEX ix_memberships ON Memberships (MembershipID)");
        db.execSQL("CREATE INDEX ix_membershipregions ON Memberships (RegionUID)");
        db.execSQL("CREATE TABLE Products (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, ProductID INTEGER NOT NULL, ProductModel INTEGER NOT NULL, Name TEXT, Description TEXT, CategoryName TEXT, Position INTEGER NOT NULL, StateCode TEXT, Enabled BOOL NOT NULL, InAppProductIdentifier TEXT, SubscriptionMonths INTEGER NOT NULL, SubscriptionDays INTEGER NOT NULL, AvailableForPurchase BOOL NOT NULL, ShowExpirationWarning BOOL NOT NULL, DateUpdated DATETIME NOT NULL, RegionUID INTEGER, ThumbnailLink TEXT)");
        db.execSQL("CREATE INDEX ix_products ON Products (ProductID)");
        db.execSQL("CREATE INDEX ix_productregions ON Products (RegionUID)");
        db.execSQL("CREATE TABLE ProductBundles (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, ProductID INTEGER NOT NULL, BundleID INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX ix_productbundles ON ProductBundles (ProductID, BundleID)");
        db.execSQL("CREATE TABLE MembershipProducts (ID INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL UNIQUE, MembershipID INTEGER NOT NULL, ProductID INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX ix_membershipproducts ON MembershipProducts (MembershipID, ProductID)");
        // UserID is nullable in all four access and recurring-billing tables, and their indexes
        // lead with the product or membership id.
        db.execSQL("CREATE TABLE ProductsAccessUser (ProductID INTEGER NOT NULL, UserID INTEGER, ExpirationDate DATETIME, InAppTransactionID TEXT, SubscriptionID INTEGER, SubscriptionType INTEGER NOT NULL, PurchaseDate DATETIME)");
        db.execSQL("CREATE INDEX ix_products_access_user ON ProductsAccessUser (ProductID, UserID)");
        db.execSQL("CREATE TABLE MembershipsAccessUser (MembershipID INTEGER NOT NULL, UserID INTEGER, ExpirationDate DATETIME, InAppTransactionID TEXT, SubscriptionID INTEGER, SubscriptionType INTEGER NOT NULL, PurchaseDate DATETIME)");
        db.execSQL("CREATE INDEX ix_memberships_access_user ON MembershipsAccessUser (MembershipID, UserID)");
        db.execSQL("CREATE TABLE ProductsRecurringBillingUser (ProductID INTEGER NOT NULL, UserID INTEGER, ExpirationDate DATETIME, InAppTransactionID TEXT, SubscriptionID INTEGER, SubscriptionType INTEGER NOT NULL, LastRenewDate DATETIME)");
        db.execSQL("CREATE INDEX ix_products_recurringbilling_user ON ProductsRecurringBillingUser (ProductID, UserID)");
        db.execSQL("CREATE TABLE MembershipsRecurringBillingUser (MembershipID INTEGER NOT NULL, UserID INTEGER, ExpirationDate DATETIME, InAppTransactionID TEXT, SubscriptionID INTEGER, SubscriptionType INTEGER NOT NULL, LastRenewDate DATETIME)");
        db.execSQL("CREATE INDEX ix_memberships_recurringbilling_user ON MembershipsRecurringBillingUser (MembershipID, UserID)");
        db.execSQL("CREATE TABLE IconTypes (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, IconTypeID INTEGER NOT NULL, Name TEXT, DateUpdated DATETIME NOT NULL)");
        db.execSQL("CREATE INDEX ix_icontypes ON IconTypes (IconTypeID)");
        // The default IconState is taken from the enum's id when the table is created. If that id
        // changes later, tables that already exist keep the old default.
        db.execSQL("CREATE TABLE Icons (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, IconID INTEGER NOT NULL, IconTypeID INTEGER NOT NULL, Name TEXT, Link TEXT, DateUpdated DATETIME NOT NULL, IconState INTEGER NOT NULL DEFAULT "
                + Integer.toString(ONXIcon.ONXIconState.DownloadRequired.getId())
                + " )");
        db.execSQL("CREATE INDEX ix_icons ON Icons (IconID)");
        db.execSQL("CREATE TABLE Tutorials (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, TutorialID INTEGER NOT NULL, Name TEXT, Title TEXT, Link TEXT NOT NULL, LinkType TEXT NOT NULL, Position INTEGER NOT NULL, DateUpdated DATETIME NOT NULL)");
        db.execSQL("CREATE INDEX ix_tutorials ON Tutorials (TutorialID)");
        // Created is stored as INTEGER here and in the track tables, unlike the DATETIME columns
        // used elsewhere.
        db.execSQL("CREATE TABLE LocationPoints (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, Latitude DOUBLE NOT NULL, Longitude DOUBLE NOT NULL, Altitude DOUBLE NOT NULL, Created INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE Tracks (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, Name TEXT NOT NULL, UserID INTEGER NOT NULL, IsSelected BOOL NOT NULL, Created INTEGER NOT NULL, UserContentID INTEGER, Deleted BOOL NOT NULL DEFAULT 0, Data BLOB NULL)");
        db.execSQL("CREATE TABLE TrackPoints (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, TrackID INTEGER NOT NULL, Latitude DOUBLE NOT NULL, Longitude DOUBLE NOT NULL, Altitude DOUBLE NOT NULL, Created INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX ix_trackpoints ON TrackPoints (TrackID)");
        // Settings holds a single row with ID 1, which onOpen reads to compare the device
        // checksum.
        db.execSQL("CREATE TABLE Settings (ID INTEGER PRIMARY KEY NOT NULL UNIQUE, Version INTEGER NOT NULL, Checksum TEXT NOT NULL, EncryptionKey DOUBLE NOT NULL)");
        // Values are bound as arguments. Version records the annotation version at creation,
        // Checksum is the MD5 hex digest of this device's UDID, and EncryptionKey receives the
        // current time in epoch milliseconds.
        db.execSQL(
                "INSERT INTO Settings (ID, Version, Checksum, EncryptionKey) values (1, ?, ?, ?)",
                new Object[]{ONXCoreDatabase.class.getAnnotation(DatabaseVersionAnnotation.class).version(),
                    TSUtils.md5HexDigest(TSUtils.getDeviceUDID(DatabaseHelper.getContext())), new Date().getTime()});
        // The composite key spans Type and all four id columns. Each id column defaults to -1, so
        // a row names one membership, product, bundle or layer by the single id column set away
        // from -1.
        db.execSQL("CREATE TABLE SortLists (Type INTEGER NOT NULL, MID INTEGER NOT NULL DEFAULT -1, PID INTEGER NOT NULL DEFAULT -1, BID INTEGER NOT NULL DEFAULT -1, LID INTEGER NOT NULL DEFAULT -1, POS INTEGER NOT NULL DEFAULT 0, PRIMARY KEY ('Type', 'MID', 'PID', 'BID', 'LID'))");
        // RequestTypes gets one row per request type, each starting with a null LastResponseDate.
        db.execSQL("CREATE TABLE RequestTypes (RequestTypeID INTEGER PRIMARY KEY NOT NULL UNIQUE, LastResponseDate DATETIME)");
        // Eight request types are seeded. Upgrade step 31 resets the bundles row to this same null
        // state.
        db.execSQL("INSERT INTO RequestTypes (RequestTypeID, LastResponseDate) values (?, ?)",
                new Object[]{ONXRequestType.ONXRequestTypeGetBasemaps.getId(), null});
        db.execSQL("INSERT INTO RequestTypes (RequestTypeID, LastResponseDate) values (?, ?)",
                new Object[]{ONXRequestType.ONXRequestTypeGetBundles.getId(), null});
        db.execSQL("INSERT INTO RequestTypes (RequestTypeID, LastResponseDate) values (?, ?)",
                new Object[]{ONXRequestType.ONXRequestTypeGetProducts.getId(), null});
        db.execSQL("INSERT INTO RequestTypes (RequestTypeID, LastResponseDate) values (?, ?)",
                new Object[]{ONXRequestType.ONXRequestTypeGetMemberships.getId(), null});
        db.execSQL("INSERT INTO RequestTypes (RequestTypeID, LastResponseDate) values (?, ?)",
                new Object[]{ONXRequestType.ONXRequestTypeGetIconTypes.getId(), null});
        db.execSQL("INSERT INTO RequestTypes (RequestTypeID, LastResponseDate) values (?, ?)",
                new Object[]{ONXRequestType.ONXRequestTypeGetTutorials.getId(), null});
        db.execSQL("INSERT INTO RequestTypes (RequestTypeID, LastResponseDate) values (?, ?)",
                new Object[]{ONXRequestType.ONXRequestTypeGetAccess.getId(), null});
        db.execSQL("INSERT INTO RequestTypes (RequestTypeID, LastResponseDate) values (?, ?)",
                new Object[]{ONXRequestType.ONXRequestTypeSortLists.getId(), null});
        // UserID is nullable and not unique, so the schema allows several rows per user.
        db.execSQL("CREATE TABLE UserAccess (UserID INTEGER, TrialCount INTEGER NOT NULL, TrialExpiration DATETIME, DateUpdated DATETIME NOT NULL)");
        db.execSQL("CREATE INDEX ix_user_access ON UserAccess (UserID)");
        // Each layer has at most one statistics row, since LayerID is the primary key.
        db.execSQL("CREATE TABLE LayerStatistics (LayerID INTEGER PRIMARY KEY NOT NULL UNIQUE, DownloadSize DOUBLE NOT NULL, ResponseTime DOUBLE NOT NULL)");
        db.execSQL("CREATE INDEX ix_layer_statistics ON LayerStatistics (LayerID)");
        // The UNIQUE pair makes a second insert for the same user and layer a constraint conflict,
        // so each user has one settings row per layer.
        db.execSQL("CREATE TABLE UserLayers (UserID INTEGER NOT NULL, LayerID INTEGER NOT NULL, Favorite BOOL NOT NULL, Selected BOOL NOT NULL, Transparency DOUBLE NOT NULL, UNIQUE (UserID, LayerID))");
        db.execSQL("CREATE INDEX ix_user_layers ON UserLayers (UserID)");
        db.execSQL("CREATE TABLE UserStates (UserID INTEGER NOT NULL, StateID INTEGER NOT NULL, UNIQUE (UserID, StateID))");
        // AUTOINCREMENT assigns PromotionID, so the seeded row below gets its id from SQLite.
        db.execSQL("CREATE TABLE Promotions (PromotionID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, Name TEXT, Type INTEGER)");
        db.execSQL("INSERT INTO Promotions (Name, Type) VALUES (?, ?)",
                new Object[]{"Friend Referral", ONXPromotionType.ONXFriendReferral.getId()});
        db.execSQL("CREATE TABLE UserPromotions (UserID INTEGER NOT NULL, PromotionID INTEGER NOT NULL, DateCompleted DATETIME NOT NULL)");
        db.execSQL("CREATE INDEX ix_user_promotion ON UserPromotions (UserID)");
        // Like UserLayers, this table keeps one row per user and tag pair.
        db.execSQL("CREATE TABLE UserTags(UserID INTEGER NOT NULL, TagID INTEGER NOT NULL, Favorite BOOL NOT NULL, Selected BOOL NOT NULL, UNIQUE(UserID, TagID))");
        db.execSQL("CREATE INDEX ix_user_tags ON UserTags (UserID)");

        //Save a random store helper key; onOpen recreates the database when it is missing.
        UserDefaults.getInstance(DatabaseHelper.getContext()).setString("ONXStoreHelperKey", UUID.randomUUID().toString());
    }

    /**
     * Called when the database is opened. Recreates the database when the stored checksum does not match this
     * device or the store helper key is missing.
     *
     * @param db The database.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // getCursor runs the query and passes the cursor to the callback. The callback's return
        // value becomes the checksum.
        String checksum = ONXDBHelper.getInstance().getCursor(db, "SELECT Checksum FROM Settings WHERE ID = 1", null, new DatabaseHelper.CursorFill<String>() {
            @Override
            public String FillByCursor(Cursor cur) {
                // The callback returns the first column of the first row, or null when Settings
                // has no row with ID 1.
                return cur.moveToFirst() ? cur.getString(0) : null;
            }
        });
        // The key is written at the end of onCreate, so after a rebuild this read finds a value on
        // the next open.
        String storeHelperValue = UserDefaults.getInstance(DatabaseHelper.getContext()).getString("ONXStoreHelperKey");
        // The stored checksum is the MD5 of the UDID taken when the database was created. For
        // example, a file carried to a device with a different UDID fails this comparison and is
        // rebuilt from scratch.
        if (!checksum.equals(TSUtils.md5HexDigest(TSUtils.getDeviceUDID(DatabaseHelper.getContext()))) || storeHelperValue == null) {
            // Dropping must come first, because onCreate's CREATE TABLE statements fail on tables
            // that still exist.
            dropDatabase(db);
            onCreate(db);
        }
    }

    /**
     * Called when the database needs to be upgraded. The onUpgrade method contains incremental upgrade steps
     * until the database matches the version specified in the DatabaseVersionAnnotation.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Files older than version 28 have no incremental path. Returning here skips the ALTER
        // steps, whose added columns onCreate has just created and which would fail as duplicates.
        if (oldVersion < 28) {
            dropDatabase(db);
            onCreate(db);
            // onCreate already builds the current schema.
            return;
        }
        // Each step runs when oldVersion is below its number, so steps chain. For example,
        // oldVersion 40 runs the steps for 41, 42, 43, 44 and 45, in that order.
        if (oldVersion < 29) {
            db.execSQL("ALTER TABLE Layers ADD COLUMN GMU BOOLEAN NOT NULL DEFAULT 0");
        }
        if (oldVersion < 30) {
            db.execSQL("ALTER TABLE Layers ADD COLUMN FuseSublayersCache BOOL NOT NULL DEFAULT 0");
        }
        // Clearing the bundles row's last response date puts it back in the same state onCreate
        // gives every request type.
        if (oldVersion < 31) {
            db.execSQL("UPDATE RequestTypes SET LastResponseDate = ? WHERE RequestTypeID = ?",
                    new Object[]{null, ONXRequestType.ONXRequestTypeGetBundles.getId()});
        }

        // Existing rows receive the DEFAULT of 1 for the new NOT NULL columns.
        if (oldVersion < 32) {
            db.execSQL("ALTER TABLE Products ADD COLUMN ShowExpirationWarning BOOL NOT NULL DEFAULT 1");
            db.execSQL("ALTER TABLE Memberships ADD COLUMN ShowExpirationWarning BOOL NOT NULL DEFAULT 1");
        }
        // The table is created first, because addSortLists inserts into it. The RequestTypes row
        // is added here since older files predate the one onCreate seeds.
        if (oldVersion < 33) {
            db.execSQL("CREATE TABLE SortLists (Type INTEGER NOT NULL, MID INTEGER NOT NULL DEFAULT -1, PID INTEGER NOT NULL DEFAULT -1, BID INTEGER NOT NULL DEFAULT -1, LID INTEGER NOT NULL DEFAULT -1, POS INTEGER NOT NULL DEFAULT 0, PRIMARY KEY ('Type', 'MID', 'PID', 'BID', 'LID'))");
            db.execSQL("INSERT INTO RequestTypes (RequestTypeID, LastResponseDate) VALUES (?, ?)",
                    new Object[]{ONXRequestType.ONXRequestTypeSortLists.getId(), null});
            // Sort-list rows are built from the Memberships, Products, Bundles and Layers rows
            // that already exist.
            addSortLists(db);
        }
        if (oldVersion < 34) {
            db.execSQL("ALTER TABLE Products ADD COLUMN ThumbnailLink TEXT NULL");
            db.execSQL("ALTER TABLE Memberships ADD COLUMN ThumbnailLink TEXT NULL");
        }

        if (oldVersion < 35) {
            // Existing tutorial rows receive the default link type, which is needed because the
            // column is NOT NULL.
            db.execSQL("ALTER TABLE Tutorials ADD COLUMN LinkType TEXT NOT NULL DEFAULT 'Youtube' ");
        }

        // The table and its index must exist before addUserAccessTable copies the stored trial
        // values into it.
        if (oldVersion < 36) {
            db.execSQL("CREATE TABLE UserAccess (UserID INTEGER, TrialCount INTEGER NOT NULL, TrialExpiration DATETIME, DateUpdated DATETIME NOT NULL)");
            db.execSQL("CREATE INDEX ix_user_access ON UserAccess (UserID)");
            addUserAccessTable(db);
        }
        if (oldVersion < 37) {
            db.execSQL("ALTER TABLE Layers ADD COLUMN Tags TEXT");
            db.execSQL("CREATE TABLE Tags (TagID INTEGER PRIMARY KEY NOT NULL UNIQUE, Name TEXT NOT NULL, GroupID INTEGER NOT NULL, DateUpdated DATETIME NOT NULL)");
        }
        if (oldVersion < 38) {
            db.execSQL("CREATE TABLE LayerStatistics (LayerID INTEGER PRIMARY KEY NOT NULL UNIQUE, DownloadSize DOUBLE NOT NULL, ResponseTime DOUBLE NOT NULL)");
            db.execSQL("CREATE INDEX ix_layer_statistics ON LayerStatistics (LayerID)");
        }

        if (oldVersion < 39) {
            db.execSQL("CREATE TABLE ProductsRecurringBillingUser (ProductID INTEGER NOT NULL, UserID INTEGER, ExpirationDate DATETIME, InAppTransactionID TEXT, SubscriptionID INTEGER, SubscriptionType INTEGER NOT NULL, LastRenewDate DATETIME)");
            db.execSQL("CREATE INDEX ix_products_recurringbilling_user ON ProductsRecurringBillingUser (ProductID, UserID)");
            db.execSQL("CREATE TABLE MembershipsRecurringBillingUser (MembershipID INTEGER NOT NULL, UserID INTEGER, ExpirationDate DATETIME, InAppTransactionID TEXT, SubscriptionID INTEGER, SubscriptionType INTEGER NOT NULL, LastRenewDate DATETIME)");
            db.execSQL("CREATE INDEX ix_memberships_recurringbilling_user ON MembershipsRecurringBillingUser (MembershipID, UserID)");
        }

        if (oldVersion < 40) {
            // SQLite column names are case-insensitive, so this is the same Data column that
            // onCreate declares.
            db.execSQL("ALTER TABLE Tracks ADD COLUMN DATA BLOB NULL");
        }
        if (oldVersion < 41) {
            db.execSQL("CREATE TABLE UserLayers (UserID INTEGER NOT NULL, LayerID INTEGER NOT NULL, Favorite BOOL NOT NULL, Selected BOOL NOT NULL, Transparency DOUBLE NOT NULL, UNIQUE (UserID, LayerID))");
            db.execSQL("CREATE INDEX ix_user_layers ON UserLayers (UserID)");
            db.execSQL("CREATE TABLE UserStates (UserID INTEGER NOT NULL, StateID INTEGER NOT NULL, UNIQUE (UserID, StateID))");
        }
        if (oldVersion < 42) {
            db.execSQL("CREATE TABLE Promotions (PromotionID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, Name TEXT, Type INTEGER)");
            db.execSQL("INSERT INTO Promotions (Name, Type) VALUES (?, ?)",
                    new Object[]{"Friend Referral", ONXPromotionType.ONXFriendReferral.getId()});
            db.execSQL("CREATE TABLE UserPromotions (UserID INTEGER NOT NULL, PromotionID INTEGER NOT NULL, DateCompleted DATETIME NOT NULL)");
            db.execSQL("CREATE INDEX ix_user_promotion ON UserPromotions (UserID)");
        }

        if (oldVersion < 43) {
            // Existing tracks get a NULL content id and Deleted set to 0.
            db.execSQL("ALTER TABLE Tracks ADD COLUMN UserContentID INTEGER NULL");
            db.execSQL("ALTER TABLE Tracks ADD COLUMN Deleted BOOL NOT NULL DEFAULT 0");
        }

        if(oldVersion < 44) {
            // Icon rows with state 2 are rewritten to state 1. Other states are untouched.
            db.execSQL("UPDATE Icons set IconState=1 WHERE IconState=2");
        }

        if(oldVersion < 45) {
            db.execSQL("CREATE TABLE UserTags (UserID INTEGER NOT NULL, TagID INTEGER NOT NULL, Favorite BOOL NOT NULL, Selected BOOL NOT NULL, UNIQUE(UserID, TagID))");
            db.execSQL("CREATE INDEX ix_user_tags ON UserTags (UserID)");
        }


        // Calls the onOpen method to update the data if needed.
        onOpen(db);
    }

    /**
     * Every statement uses IF EXISTS, so the method runs against a file of any schema version,
     * including one that lacks some of these tables. In SQLite, dropping a table also drops its
     * indexes, so onCreate can recreate the index names afterwards.
     */
    private void dropDatabase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Users");
        db.execSQL("DROP TABLE IF EXISTS Tags");
        db.execSQL("DROP TABLE IF EXISTS Layers");
        db.execSQL("DROP TABLE IF EXISTS LayerStatistics");
        db.execSQL("DROP TABLE IF EXISTS Sublayers");
        db.execSQL("DROP TABLE IF EXISTS Bundles");
        db.execSQL("DROP TABLE IF EXISTS BundleLayers");
        db.execSQL("DROP TABLE IF EXISTS Memberships");
        db.execSQL("DROP TABLE IF EXISTS Products");
        db.execSQL("DROP TABLE IF EXISTS ProductBundles");
        db.execSQL("DROP TABLE IF EXISTS ProductMemberships");
        db.execSQL("DROP TABLE IF EXISTS MembershipBundles");
        db.execSQL("DROP TABLE IF EXISTS ProductsAccessUser");
        db.execSQL("DROP TABLE IF EXISTS ProductsRecurringBillingUser");
        db.execSQL("DROP TABLE IF EXISTS Settings");
        db.execSQL("DROP TABLE IF EXISTS IconTypes");
        db.execSQL("DROP TABLE IF EXISTS Icons");
        db.execSQL("DROP TABLE IF EXISTS Tutorials");
        db.execSQL("DROP TABLE IF EXISTS UserContent");
        db.execSQL("DROP TABLE IF EXISTS MembershipProducts");
        db.execSQL("DROP TABLE IF EXISTS MembershipsAccessUser");
        db.execSQL("DROP TABLE IF EXISTS MembershipsRecurringBillingUser");
        db.execSQL("DROP TABLE IF EXISTS LocationPoints");
        db.execSQL("DROP TABLE IF EXISTS Tracks");
        db.execSQL("DROP TABLE IF EXISTS TrackPoints");
        db.execSQL("DROP TABLE IF EXISTS RequestTypes");
        db.execSQL("DROP TABLE IF EXISTS UserAccess");
        db.execSQL("DROP TABLE IF EXISTS UserLayers");
        db.execSQL("DROP TABLE IF EXISTS UserStates");
        db.execSQL("DROP TABLE IF EXISTS SortLists");
        db.execSQL("DROP TABLE IF EXISTS Promotions");
        db.execSQL("DROP TABLE IF EXISTS UserPromotions");
        db.execSQL("DROP TABLE IF EXISTS UserTags");
    }

    /**
     * Only Type, MID and POS are set, so PID, BID and LID take their -1 defaults. For example,
     * Type t with mid 7 and pos 3 stores (t, 7, -1, -1, -1, 3).
     */
    private static ContentValues fillSortListMembershipsContentValues(ONXSortListType sortListType, int mid, int pos) {
        ContentValues values = new ContentValues();
        values.put("Type", sortListType.getId());
        values.put("MID", mid);
        values.put("POS", pos);
        return values;
    }

    /**
     * This sets PID and leaves MID, BID and LID at -1, which keeps product rows distinct from
     * other kinds within the composite key.
     */
    private static ContentValues fillSortListProductsContentValues(ONXSortListType sortListType, int pid, int pos) {
        ContentValues values = new ContentValues();
        values.put("Type", sortListType.getId());
        values.put("PID", pid);
        values.put("POS", pos);
        return values;
    }

    /**
     * This sets BID and leaves the other id columns at -1. POS comes from the caller, which passes
     * BundlePosition.
     */
    private static ContentValues fillSortListBundlesContentValues(ONXSortListType sortListType, int bid, int pos) {
        ContentValues values = new ContentValues();
        values.put("Type", sortListType.getId());
        values.put("BID", bid);
        values.put("POS", pos);
        return values;
    }

    /**
     * The helper entry registered under this database's file name is released before the
     * connection itself closes.
     */
    @Override
    public void close() {
        ONXDBHelper.release(ONXCoreDatabase.class.getAnnotation(DatabaseNameAnnotation.class).name());
        super.close();
    }

    /**
     * This sets LID and leaves MID, PID and BID at -1.
     */
    private static ContentValues fillSortListLayersContentValues(ONXSortListType sortListType, int lid, int pos) {
        ContentValues values = new ContentValues();
        values.put("Type", sortListType.getId());
        values.put("LID", lid);
        values.put("POS", pos);
        return values;
    }


    /**
     * Each source row yields two SortLists rows, one for the list-sort type and one for the
     * map-draw type, with the same id and position. For example, membership 7 at position 3
     * produces two rows that differ only in Type. Empty source tables add nothing, and every
     * cursor is closed after its loop.
     */
    private static void addSortLists(SQLiteDatabase db) {
        int mid, pos;

        // The single column string expands into two result columns in the generated SELECT, so
        // index 0 is MembershipID and index 1 is Position.
        Cursor cursorMemberships = db.query("Memberships", new String[]{"MembershipID, Position"}, null, null, null, null, null);
        while (cursorMemberships.moveToNext()) {
            mid = cursorMemberships.getInt(0);
            pos = cursorMemberships.getInt(1);
            db.insert("SortLists", null, fillSortListMembershipsContentValues(ONXSortListType.ONXSortListTypeListSort, mid, pos));
            db.insert("SortLists", null, fillSortListMembershipsContentValues(ONXSortListType.ONXSortListTypeMapDraw, mid, pos));
        }
        cursorMemberships.close();

        int pid;
        // This query uses two separate column entries, giving the same column layout as the
        // memberships query.
        Cursor cursorProducts = db.query("Products", new String[]{"ProductID", "Position"}, null, null, null, null, null);
        while (cursorProducts.moveToNext()) {
            pid = cursorProducts.getInt(0);
            pos = cursorProducts.getInt(1);
            db.insert("SortLists", null, fillSortListProductsContentValues(ONXSortListType.ONXSortListTypeListSort, pid, pos));
            db.insert("SortLists", null, fillSortListProductsContentValues(ONXSortListType.ONXSortListTypeMapDraw, pid, pos));
        }
        cursorProducts.close();

        int bid;
        // Bundles keep their order in BundlePosition, so that column supplies POS here.
        Cursor cursorBundles = db.rawQuery("SELECT BundleID, BundlePosition FROM Bundles", null);
        while (cursorBundles.moveToNext()) {
            bid = cursorBundles.getInt(0);
            pos = cursorBundles.getInt(1);
            db.insert("SortLists", null, fillSortListBundlesContentValues(ONXSortListType.ONXSortListTypeListSort, bid, pos));
            db.insert("SortLists", null, fillSortListBundlesContentValues(ONXSortListType.ONXSortListTypeMapDraw, bid, pos));
        }
        cursorBundles.close();

        int lid;
        // Layers.Position is nullable in the schema, unlike the position columns read above.
        Cursor cursorLayer = db.rawQuery("SELECT LayerID, Position FROM Layers", null);
        while (cursorLayer.moveToNext()) {
            lid = cursorLayer.getInt(0);
            pos = cursorLayer.getInt(1);
            db.insert("SortLists", null, fillSortListLayersContentValues(ONXSortListType.ONXSortListTypeListSort, lid, pos));
            db.insert("SortLists", null, fillSortListLayersContentValues(ONXSortListType.ONXSortListTypeMapDraw, lid, pos));
        }
        cursorLayer.close();
    }

    /**
     * Copies the trial count, trial expiration and user id kept in UserDefaults into the new
     * UserAccess table, inside a block synchronized on this helper.
     */
    private void addUserAccessTable(SQLiteDatabase db) {
        synchronized (this) {
            UserDefaults defaults = UserDefaults.getInstance(DatabaseHelper.getContext());
            // The trial count falls back to 0 when no value is stored.
            int trialCount = defaults.getInt("ONXTrialCount", 0);
            String trialExpiration = defaults.getString("ONXTrialExpiration");
            int userId = defaults.getInt("UserIDKey");
            // A row is written only when the stored user id is positive. Otherwise UserAccess
            // stays empty after the upgrade.
            if (userId > 0) {
                // DateUpdated is written as an ISO 8601 string of the current time, and
                // TrialExpiration is copied as the stored string.
                db.execSQL("INSERT INTO UserAccess (UserID, TrialCount, TrialExpiration, DateUpdated) VALUES (?,?,?,?)",
                        new Object[]{userId, trialCount, trialExpiration, TSFormatHelper.DateFormat.GetISO8601(new Date())});
            }
        }
    }
}
