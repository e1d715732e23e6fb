/*
 * Checks that a saved map in the older tile layout is converted after an update. The test logs in
 * and writes one level-4 tile, as a database row and a PNG file, into the cache of the first
 * cacheable basemap, then sets the flags the app reads. From Saved maps it confirms the conversion
 * dialog and runs the TSRoamCacheGenerator service the app started. Once the flag clears, it
 * checks the rows and files at level 5 and that Save map now opens the caching screen. The server
 * starts before each test and stops once, after the class.
 */
package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.xgps.menumap.MenuItem;
import com.galrotra.xgps.tsofflinelayer.TSRoamCacheGenerator;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** Job: tile conversion after an update (kTilesNeedConversion → showConvertTileDialog → convertSavedMaps). */
@RunWith(RobolectricTestRunner.class)
public class TileConversionJobTest {

    @Before
    public void startServer() throws Exception {
        StandinServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    private static int rows(DatabaseHelper db, String sql) {
        // Counts the rows of a query that takes no arguments; the cursor callback's value is the
        // result.
        return db.getCursor(sql, new String[0], cursor -> cursor.getCount());
    }

    @Test
    public void savedTilesOfTheOldFormAreConvertedAndTheSavedMapsOpenAfterwards() throws Exception {
        AppDriver app = new AppDriver();
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> !app.shows(R.id.fragment_account_flipper) && app.shows(R.id.map));
        DatabaseHelper main = DatabaseHelper.getMainDatabaseHelper();
        // Waits until the Layers table holds at least one layer that allows caching.
        app.waitFor("the cacheable basemap", () -> rows(main, "SELECT * FROM Layers WHERE AllowCache = 1") > 0);
        // URL and CacheID of the first cacheable row, or null when there is none; then layer[0]
        // below throws.
        String[] layer = main.getCursor("SELECT URL, CacheID FROM Layers WHERE AllowCache = 1", new String[0],
                cursor -> cursor.moveToFirst() ? new String[] {cursor.getString(0), cursor.getString(1)} : null);

        // A map saved before the update: one tile of level 4, which the update's own step marks for conversion.
        TSLayerCache cache = new TSLayerCache(layer[0], Integer.parseInt(layer[1]), app.activity);
        DatabaseHelper tiles = DatabaseHelper.getLayerCacheDatabaseHelper(cache.getCacheDBFilePath());
        ContentValues tile = new ContentValues();
        tile.put("basetile", 1);
        tile.put("level", 4);
        tile.put("row", 5);
        tile.put("column", 3);
        tile.put("filesize", 1000);
        tile.put("cacheid", Integer.parseInt(layer[1]));
        tiles.insert("tiles", null, tile);
        // The tile's folder is the first cache path, then the MD5 hex of the layer URL, then the
        // level; the file name r5-c3.bin matches row 5, column 3 of the inserted row.
        File folder = new File(GetCachePath.getInstance(app.activity).getCachePaths()[0] + "/" + TSUtils.md5HexDigest(layer[0]) + "/4");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "r5-c3.bin"))) {
            // A 1024 by 1024 image, which the conversion splits into 256-pixel tiles.
            Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        cache.convertTo256TileScheme();
        UserDefaults.getInstance(app.activity).setBoolean("kTilesNeedConversion", true);
        UserDefaults.getInstance(app.activity).setBoolean("ShowSavedMapsInfo", false);

        // Saved maps → Save map asks to finish the conversion; confirmed, the platform starts the cache service.
        app.activity.onMenuItemClicked(MenuItem.SavedMaps);
        app.click(R.id.save_map);
        DialogFragment dialog = (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("ConvertTiles");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work run before asking which service was started.
        app.idle();
        Intent service = shadowOf(app.activity).getNextStartedService();
        // Robolectric only records a started service, so the test builds it from the captured
        // intent and calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(TSRoamCacheGenerator.class, service).create().startCommand(0, 1);

        app.waitFor("the conversion's end", () -> !UserDefaults.getInstance(app.activity).getBoolean("kTilesNeedConversion"));
        // One 1024 tile becomes 4 by 4 = 16 tiles of 256 at level 5. Row 5 becomes rows 20 to 23
        // (5 × 4 = 20) and column 3 becomes columns 12 to 15, so r20-c12 is the first file.
        assertEquals(16, rows(tiles, "SELECT * FROM tiles WHERE level = 5 AND status = 1"));
        assertEquals(0, rows(tiles, "SELECT * FROM tiles WHERE level = 4"));
        assertTrue(new File(folder.getParent() + "/5/r20-c12.bin").exists());
        assertFalse(new File(folder, "r5-c3.bin").exists());

        // Save map now opens the offline caching screen instead of the conversion dialog.
        app.activity.onMenuItemClicked(MenuItem.SavedMaps);
        app.click(R.id.save_map);
        app.waitFor("the offline caching screen", () -> app.activity.getSupportFragmentManager().findFragmentByTag("CacheFragment") != null);
        assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("ConvertTiles"));
    }
}
