/*
 * Drives the app from login through markup jobs: drawing waypoints, lines, areas and photos,
 * sharing the map as a PNG, syncing with StandinServer, and editing and deleting markups. Each
 * test gets a fresh AppDriver from onTheMap, which also keeps it in the static started so the
 * @After can pause that activity. Drawing and editing share helpers: later lets delayed posts run,
 * tap sends a down and an up to the map, confirm presses a dialog's positive button, and
 * pickFromGallery answers the app's image request. Results are read back from the markups database
 * through saved and element, and from the map's graphics layer through drawn.
 */
package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.TSGraphicsLayer;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementStore;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBIcon;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentOperation;
import com.galrotra.xgps.markupsshare.ONXMarkupManager;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.Symbol;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** Markups created, edited, shared and synchronised from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MarkupJobsTest {

    @Before
    public void startServer() throws Exception {
        // Starts StandinServer through AppDriver, then sets StandinServer's fail flag for
        // GetIconTypes to false before any app starts.
        AppDriver.startServer();
        StandinServer.fail("GetIconTypes", false);
    }

    @After
    public void stopServer() {
        // Paused, the map stops its sync timers, which would otherwise go on into the next test's app.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(started.activity);
        AppDriver.stopServer();
    }

    static AppDriver started;

    static AppDriver onTheMap() {
        AppDriver app = new AppDriver();
        started = app;
        // Waits for the login view to show before logging in.
        app.waitFor("the account screen", () -> app.shows(R.id.fragment_account_show_login));
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> !app.shows(R.id.fragment_account_flipper) && app.shows(R.id.map));
        return app;
    }

    /** Icons are in the database and their download has ended (while it runs, waypoints and syncs are refused). */
    private static void iconsReady(AppDriver app) {
        // Both conditions are needed: icons in the database, and the download flag off, because
        // the download can still be running after its first icons are stored.
        app.waitFor("the waypoint icons", () -> ONXDBIcon.anyIconsDownloaded(ONXDBHelper.getInstance())
                && !ONXMarkupManager.getInstance(app.activity).isIconsDownloading());
    }

    /** Lets the app's delayed posts (drawers open 100-200 ms after a click) and animations run. */
    static void later(AppDriver app) {
        // Five rounds of 200 ms make one second of main-looper time, which covers the 100-200 ms
        // drawer delays and the animations after them; app.idle after each round runs what that
        // step posted.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            app.idle();
        }
    }

    static void tap(AppDriver app, float x, float y) {
        View map = app.view(R.id.map);
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time and one point and are 50 ms apart, so the map sees a tap
        // and not a long press or a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }

    static void confirm(AppDriver app) {
        // Takes the dialog the driver reports, casts it to the support AlertDialog and presses its
        // positive button; a dialog of any other class would fail the cast.
        app.waitFor("a dialog", () -> app.dialog() != null);
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    private static void openMyMarkups(AppDriver app) {
        app.click(R.id.top_navigation_bar_menu_button);
        later(app);
        app.clickText("My Content");
        later(app);
        app.clickText("My Markups");
        later(app);
    }

    /** Draws a markup of the given kind with taps on the map and saves it under its default name. */
    static void draw(AppDriver app, int typeButton, float[][] taps) {
        // Opens the markups menu from the map's top bar, then picks the markup type; each tap adds
        // a vertex at view pixel coordinates, and save plus confirm keep the default name.
        app.click(R.id.map_top_navigation_bar_markups_off_button);
        later(app);
        app.click(typeButton);
        for (float[] at : taps) {
            tap(app, at[0], at[1]);
        }
        app.click(R.id.floating_save_button);
        confirm(app);
    }

    private static File picture(AppDriver app, String name, int width) {
        File file = new File(app.activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a blank PNG, width by 30 pixels. The elk and moose pictures have different
            // widths, so their bytes differ and the photo change can be detected. An IOException
            // fails the test as an AssertionError.
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** A photo markup from a gallery image: the gallery answers, the app resumes and shows the image. */
    private static void drawPhoto(AppDriver app) {
        app.click(R.id.map_top_navigation_bar_markups_off_button);
        later(app);
        app.click(R.id.markups_menu_type_photo);
        pickFromGallery(app, "elk.png", 40);
        // The first confirm accepts the picked image, and the one after save accepts the markup.
        confirm(app);
        app.click(R.id.floating_save_button);
        confirm(app);
    }

    /** The gallery answers the app's pick with an image; the app resumes and shows it. */
    private static void pickFromGallery(AppDriver app, String name, int width) {
        app.clickText("Choose from gallery");
        // Peeks at the app's request for a result without taking it off the queue, and the request
        // must be an ACTION_GET_CONTENT.
        Intent pick = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.fromFile(picture(app, name, width));
        // Pausing before the result and resuming after it follows the order of a real return from
        // the gallery, so the app handles both as it would on a device.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        later(app);
    }

    /**
     * Three points in view pixels, enough for a line with two segments or an area with three
     * corners.
     */
    static final float[][] THREE_TAPS = {{100, 100}, {200, 150}, {150, 250}};

    private static List<TSMarkup> markups(AppDriver app) {
        // Reads every markup of the stored user id, or of -1 when no id is stored.
        return TSMarkup.getMarkupsFromDB(UserDefaults.getInstance(app.activity).getInt("UserIDKey", -1), app.activity);
    }

    /**
     * Flattens the elements of all markups into one list, so counts and type checks work no matter
     * which markup holds an element.
     */
    static List<TSMarkupElement> saved(AppDriver app) {
        List<TSMarkupElement> elements = new ArrayList<>();
        for (TSMarkup markup : markups(app)) {
            elements.addAll(markup.getElements());
        }
        return elements;
    }

    @Test
    public void createsAWaypointALineAnAreaAndAPhoto() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppDriver app = onTheMap();
        iconsReady(app);
        draw(app, R.id.markups_menu_point_symbol, new float[][] {{120, 120}});
        draw(app, R.id.markups_menu_type_line, THREE_TAPS);
        draw(app, R.id.markups_menu_type_polygon, THREE_TAPS);
        drawPhoto(app);
        // Waits until the set of saved element types is exactly these four; a missing or an extra
        // type keeps the wait going.
        app.waitFor("the four saved markups", () -> saved(app).stream().map(TSMarkupElement::getType).collect(Collectors.toSet())
                .equals(EnumSet.of(TSMarkupElementType.TSMarkupSymbol, TSMarkupElementType.TSMarkupPolyline,
                        TSMarkupElementType.TSMarkupPolygon, TSMarkupElementType.TSMarkupPhoto)));
        assertTrue(saved(app).stream().anyMatch(e -> e.getType() == TSMarkupElementType.TSMarkupPhoto && e.getImage() != null));
        TSGraphicsLayer drawn = ((TSMapView) app.view(R.id.map)).getGraphicsLayer();
        // Each element drawn on the map needs a symbol, and a waypoint's symbol must be a
        // PictureMarkerSymbol; the first assertion passes for every other type.
        for (TSMarkup markup : drawn.getMarkups()) {
            for (TSMarkupElement element : markup.getElements()) {
                Symbol symbol = drawn.getGraphic(element.getGraphicId()).getSymbol();
                assertTrue(element.getType() != TSMarkupElementType.TSMarkupSymbol || symbol instanceof PictureMarkerSymbol);
                assertTrue(symbol != null);
            }
        }
    }

    @Test
    public void sharesTheMapAsAnImageThroughTheFileProvider() throws IOException {
        // Marks external storage as mounted, because the shared PNG is read back from the app's
        // external files directory.
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        AppDriver app = onTheMap();
        app.click(R.id.map_top_navigation_bar_markups_off_button);
        later(app);
        app.click(R.id.markups_menu_type_share);
        confirm(app);
        // The share goes out as ACTION_SEND with an image/png stream whose URI has the provider
        // authority galrotra.xgps.provider.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("galrotra.xgps.provider", image.getAuthority());
        assertEquals("image/png", sent.getType());
        File png = new File(app.activity.getExternalFilesDir(null), "tmp/" + image.getLastPathSegment());
        // Bytes 1 to 3 of every PNG file spell "PNG" after the first signature byte, so this shows
        // the file is a PNG without decoding it.
        assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void synchronisesMarkupsWithTheServerAndNotOffline() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppDriver app = onTheMap();
        // Until a waypoint icon is ready, a sync only starts the icon download.
        iconsReady(app);
        draw(app, R.id.markups_menu_type_line, THREE_TAPS);
        drawPhoto(app);
        openMyMarkups(app);
        app.click(R.id.saved_markups_top_navigation_bar_sync);
        confirm(app);
        app.waitFor("the markup and its photo on the server", () -> StandinServer.served().contains("server.example/CoreData/ExportAttachment"));
        TSMarkup[] linked = new TSMarkup[1]; // read whole: the sync writes an element's row before its file
        // The one-element array lets the lambda keep the markup it read; the wait passes only once
        // that same read shows a server content id above 0 and a graphic for every element.
        app.waitFor("the markup linked to its server copy", () -> (linked[0] = markups(app).get(0)).getContentId() > 0
                && linked[0].getElements().stream().allMatch(e -> e.getMarkupGraphic() != null));

        // Another device adds a line to the same markup on the server (which dates changes to the second).
        JsonArray data = ONXSynchronizeUserContentOperation.markupToJsonArray(linked[0]);
        // Copies the first element of the markup's JSON and renames it, so content 1 on the server
        // holds the markup plus a second line called Lake trail.
        JsonObject other = data.get(0).getAsJsonObject().deepCopy();
        other.addProperty("TSElementName", "Lake trail");
        data.add(other);
        // The one-second pause puts the server change in a later second than the first sync, so
        // its date is newer.
        Thread.sleep(1000);
        StandinServer.change("contents", 1, "Data", data.toString());
        app.click(R.id.saved_markups_top_navigation_bar_sync);
        confirm(app);
        app.waitFor("the other device's line in the list", () -> app.find("Lake trail") != null);
        assertTrue(saved(app).stream().anyMatch(e -> e.getType() == TSMarkupElementType.TSMarkupPhoto && e.getImage() != null));
        // The new line must also be on the map: it is found by name among the map's markups, with
        // a graphic id of 0 or more.
        assertTrue(((TSMapView) app.view(R.id.map)).getMarkups().stream().flatMap(m -> m.getElements().stream())
                .anyMatch(e -> e.getName().equals("Lake trail") && e.getGraphicId() >= 0));

        ConnectivityManager network = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the third sync is refused and only the toast appears.
        shadowOf(network).setActiveNetworkInfo(null);
        app.click(R.id.saved_markups_top_navigation_bar_sync);
        confirm(app);
        assertEquals("Synchronization Failed No Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editsALineAWaypointAndAPhotoAndDeletes() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppDriver app = onTheMap();
        iconsReady(app);
        draw(app, R.id.markups_menu_type_line, THREE_TAPS);
        draw(app, R.id.markups_menu_point_symbol, new float[][] {{120, 120}});
        drawPhoto(app);
        app.waitFor("the saved line, tent and photo", () -> saved(app).size() == 3);
        // The first waypoint is stored with icon id 1; picking Cabin later changes it to 2.
        assertEquals(Integer.valueOf(1), element(app, TSMarkupElementType.TSMarkupSymbol).getIconID());

        openMyMarkups(app);
        app.clickText(element(app, TSMarkupElementType.TSMarkupPolyline).getName());
        later(app);
        app.clickText("Manage");
        later(app);
        app.clickText("Change Name");
        later(app);
        ((TextView) app.dialog().findViewById(R.id.enter_text_dialog_text)).setText("Ridge line");
        confirm(app);
        app.clickText("Change Color");
        later(app);
        app.clickText("Blue");
        later(app);
        app.clickText("Change Style");
        later(app);
        app.clickText("Dashed");
        later(app);
        app.clickText("Change Weight");
        later(app);
        app.clickText("Thickest");
        later(app);
        app.clickText("Save");
        later(app);
        confirm(app);
        // Waits on the database copy, which must have the new name and a blue SimpleLineSymbol.
        app.waitFor("the renamed blue line", () -> element(app, TSMarkupElementType.TSMarkupPolyline).getName().equals("Ridge line")
                && ((SimpleLineSymbol) element(app, TSMarkupElementType.TSMarkupPolyline).getMarkupGraphic().getSymbol()).getColor() == Color.BLUE);
        // Style and width are checked on the saved element's graphic and on the graphic the map
        // draws, so Dashed and Thickest must reach both; Thickest is a width of 6.
        for (Graphic line : new Graphic[] {element(app, TSMarkupElementType.TSMarkupPolyline).getMarkupGraphic(), drawn(app, TSMarkupElementType.TSMarkupPolyline)}) {
            assertEquals(SimpleLineSymbol.STYLE.DASH, ((SimpleLineSymbol) line.getSymbol()).getStyle());
            assertEquals(6, ((SimpleLineSymbol) line.getSymbol()).getWidth(), 0.01);
        }

        openMyMarkups(app);
        app.clickText(element(app, TSMarkupElementType.TSMarkupSymbol).getName());
        later(app);
        app.clickText("Manage");
        later(app);
        app.clickText("Change Waypoint");
        later(app);
        app.clickText("Cabin");
        later(app);
        app.clickText("Save");
        later(app);
        confirm(app);
        app.waitFor("the cabin", () -> Integer.valueOf(2).equals(element(app, TSMarkupElementType.TSMarkupSymbol).getIconID()));

        LocationManager gps = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.8721);
        fix.setLongitude(-113.994);
        fix.setTime(System.currentTimeMillis());
        // The app is already running, so the fix is sent through simulateLocation, which delivers
        // it to location listeners.
        shadowOf(gps).simulateLocation(fix);
        later(app);
        openMyMarkups(app);
        app.clickText(element(app, TSMarkupElementType.TSMarkupSymbol).getName());
        later(app);
        app.clickText("Manage");
        later(app);
        app.clickText("Move to GPS");
        later(app);
        app.click(R.id.floating_save_button);
        confirm(app);
        // The GPS position is read once, and both the stored geometry and the drawn graphic must
        // lie within one map unit of it.
        Point here = ((TSMapView) app.view(R.id.map)).getCurrentGPSPosition();
        app.waitFor("the waypoint at the fix", () -> GeometryEngine.distance(here, element(app, TSMarkupElementType.TSMarkupSymbol).getGeometry(), null) < 1
                && GeometryEngine.distance(here, drawn(app, TSMarkupElementType.TSMarkupSymbol).getGeometry(), null) < 1);

        openMyMarkups(app);
        app.clickText(element(app, TSMarkupElementType.TSMarkupPhoto).getName());
        later(app);
        app.clickText("Manage");
        later(app);
        app.clickText("Change Photo");
        later(app);
        pickFromGallery(app, "moose.png", 20);
        confirm(app);
        app.click(R.id.floating_save_button);
        confirm(app);
        // The moose file is compared byte for byte with the image stored on disk for the photo
        // element of each markup.
        byte[] moose = Files.readAllBytes(new File(app.activity.getFilesDir(), "moose.png").toPath());
        app.waitFor("the new photo stored", () -> markups(app).stream().anyMatch(m -> m.getElements().stream().anyMatch(e -> e.getType() == TSMarkupElementType.TSMarkupPhoto
                && Arrays.equals(moose, TSMarkupElementStore.LoadImageFromDisk(e, m.getDbID(), app.activity)))));

        openMyMarkups(app);
        app.clickText("Ridge line");
        later(app);
        app.clickText("Manage");
        later(app);
        app.clickText("Delete");
        confirm(app);
        // The line is deleted through Manage; the waypoint below is deleted from its own page,
        // where Delete is offered without Manage.
        app.waitFor("the line deleted", () -> element(app, TSMarkupElementType.TSMarkupPolyline) == null);
        openMyMarkups(app);
        String tent = element(app, TSMarkupElementType.TSMarkupSymbol).getName();
        assertTrue(app.find("Ridge line") == null);
        app.clickText(tent);
        later(app);
        app.clickText("Delete");
        confirm(app);
        app.waitFor("the waypoint gone from the list", () -> app.find(tent) == null);
        // Of the line, the waypoint and the photo, only the photo is left.
        assertEquals(1, saved(app).size());
    }

    private static TSMarkupElement element(AppDriver app, TSMarkupElementType type) {
        // Returns the first saved element of the type, or null when none is left, which the delete
        // wait relies on.
        return saved(app).stream().filter(e -> e.getType() == type).findFirst().orElse(null);
    }

    /** The graphic the map shows for the first markup element of a type. */
    private static Graphic drawn(AppDriver app, TSMarkupElementType type) {
        // Takes the first element of the type among the layer's markups and returns its graphic by
        // graphic id, or null when no element matches.
        TSGraphicsLayer layer = ((TSMapView) app.view(R.id.map)).getGraphicsLayer();
        return layer.getMarkups().stream().flatMap(m -> m.getElements().stream()).filter(e -> e.getType() == type)
                .map(e -> layer.getGraphic(e.getGraphicId())).findFirst().orElse(null);
    }
}
