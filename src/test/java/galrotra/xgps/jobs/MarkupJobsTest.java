package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.TSGraphicsLayer;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBIcon;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.Symbol;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** Issue 20: markups created, edited, shared and synchronised from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MarkupJobsTest {

    @Before
    public void startServer() throws Exception {
        StandinServer.start();
        StandinServer.fail("GetIconTypes", false);
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    private static AppDriver onTheMap() {
        AppDriver app = new AppDriver();
        app.waitFor("the account screen", () -> app.shows(R.id.fragment_account_show_login));
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> !app.shows(R.id.fragment_account_flipper) && app.shows(R.id.map));
        return app;
    }

    /** Lets the app's delayed posts (drawers open 100-200 ms after a click) and animations run. */
    private static void later(AppDriver app) {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            app.idle();
        }
    }

    private static void tap(AppDriver app, float x, float y) {
        View map = app.view(R.id.map);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }

    private static void confirm(AppDriver app) {
        app.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** Clicks the row or button that shows the text, as a finger would. */
    private static void clickText(AppDriver app, String text) {
        app.waitFor("\"" + text + "\"", () -> find(app, text) != null);
        clickUp(app, find(app, text));
    }

    /** Clicks the view, or the nearest of its parents that takes clicks. */
    private static void clickUp(AppDriver app, View view) {
        while (view != null) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                break;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        later(app);
    }

    /** In the dialog in front, else in the activity's window. */
    private static View find(AppDriver app, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
        return found != null ? found : withText(app.activity.getWindow().getDecorView(), text);
    }

    private static void openMyMarkups(AppDriver app) {
        app.click(R.id.top_navigation_bar_menu_button);
        later(app);
        clickText(app, "My Content");
        clickText(app, "My Markups");
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws a markup of the given kind with taps on the map and saves it under its default name. */
    private static void draw(AppDriver app, int typeButton, float[][] taps) {
        app.click(R.id.map_top_navigation_bar_markups_off_button);
        later(app);
        app.click(typeButton);
        for (float[] at : taps) {
            tap(app, at[0], at[1]);
        }
        app.click(R.id.floating_save_button);
        confirm(app);
    }

    private static File picture(AppDriver app) {
        File file = new File(app.activity.getFilesDir(), "elk.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    private static final float[][] THREE_TAPS = {{100, 100}, {200, 150}, {150, 250}};

    private static List<TSMarkupElement> saved(AppDriver app) {
        List<TSMarkupElement> elements = new ArrayList<>();
        int user = UserDefaults.getInstance(app.activity).getInt("UserIDKey", -1);
        for (TSMarkup markup : TSMarkup.getMarkupsFromDB(user, app.activity)) {
            elements.addAll(markup.getElements());
        }
        return elements;
    }

    @Test
    public void createsAWaypointALineAnAreaAndAPhoto() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppDriver app = onTheMap();
        app.waitFor("the waypoint icons", () -> ONXDBIcon.anyIconsDownloaded(ONXDBHelper.getInstance()));
        draw(app, R.id.markups_menu_point_symbol, new float[][] {{120, 120}});
        draw(app, R.id.markups_menu_type_line, THREE_TAPS);
        draw(app, R.id.markups_menu_type_polygon, THREE_TAPS);
        // A photo markup from a gallery image: the gallery answers, the app resumes and shows the image.
        app.click(R.id.map_top_navigation_bar_markups_off_button);
        later(app);
        app.click(R.id.markups_menu_type_photo);
        clickUp(app, ShadowDialog.getLatestDialog().findViewById(R.id.markup_image_select_gallery_image));
        Intent pick = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.fromFile(picture(app));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        later(app);
        confirm(app);
        app.click(R.id.floating_save_button);
        confirm(app);
        app.waitFor("the four saved markups", () -> saved(app).stream().map(TSMarkupElement::getType).collect(Collectors.toSet())
                .equals(EnumSet.of(TSMarkupElementType.TSMarkupSymbol, TSMarkupElementType.TSMarkupPolyline,
                        TSMarkupElementType.TSMarkupPolygon, TSMarkupElementType.TSMarkupPhoto)));
        assertTrue(saved(app).stream().anyMatch(e -> e.getType() == TSMarkupElementType.TSMarkupPhoto && e.getImage() != null));
        TSGraphicsLayer drawn = ((TSMapView) app.view(R.id.map)).getGraphicsLayer();
        for (TSMarkup markup : drawn.getMarkups()) {
            for (TSMarkupElement element : markup.getElements()) {
                Symbol symbol = drawn.getGraphic(element.getGraphicId()).getSymbol();
                assertTrue(element.getType() != TSMarkupElementType.TSMarkupSymbol || symbol instanceof PictureMarkerSymbol);
                assertTrue(symbol != null);
            }
        }
    }

    @Test
    public void createChecksNoIconsInvalidGeometryAndEmptyName() {
        StandinServer.fail("GetIconTypes", true); // no waypoint icons come down
        AppDriver app = onTheMap();
        app.click(R.id.map_top_navigation_bar_markups_off_button);
        later(app);
        app.click(R.id.markups_menu_point_symbol);
        app.waitFor("the no-icons message", () -> find(app, "No Waypoint Icons") != null);
        ShadowDialog.getLatestDialog().dismiss();

        draw(app, R.id.markups_menu_type_line, new float[][] {{100, 100}});
        app.waitFor("the invalid line message", () -> find(app, "A line needs at least two points.") != null);
        ShadowDialog.getLatestDialog().dismiss();

        tap(app, 200, 200); // the sketch goes on: a second point
        app.click(R.id.floating_save_button);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.enter_text_dialog_text)).setText("");
        confirm(app);
        app.waitFor("the line under its default name", () -> saved(app).size() == 1 && saved(app).get(0).getName().startsWith("LINE "));
    }

    @Test
    public void sharesTheMapAsAnImageThroughTheFileProvider() throws IOException {
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        AppDriver app = onTheMap();
        app.click(R.id.map_top_navigation_bar_markups_off_button);
        later(app);
        app.click(R.id.markups_menu_type_share);
        confirm(app);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("galrotra.xgps.provider", image.getAuthority());
        assertEquals("image/png", sent.getType());
        File png = new File(app.activity.getExternalFilesDir(null), "tmp/" + image.getLastPathSegment());
        assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void synchronisesMarkupsWithTheServerAndNotOffline() {
        AppDriver app = onTheMap();
        draw(app, R.id.markups_menu_type_line, THREE_TAPS);
        openMyMarkups(app);
        app.click(R.id.saved_markups_top_navigation_bar_sync);
        confirm(app);
        app.waitFor("the markup on the server", () -> StandinServer.served().contains("server.example/CoreData/ExportUserContent"));

        ConnectivityManager network = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        app.click(R.id.saved_markups_top_navigation_bar_sync);
        confirm(app);
        assertEquals("Synchronization Failed No Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renamesRecoloursAndChangesASymbol() {
        AppDriver app = onTheMap();
        app.waitFor("the waypoint icons", () -> ONXDBIcon.anyIconsDownloaded(ONXDBHelper.getInstance()));
        draw(app, R.id.markups_menu_type_line, THREE_TAPS);
        draw(app, R.id.markups_menu_point_symbol, new float[][] {{120, 120}});
        app.waitFor("the saved line and tent", () -> saved(app).size() == 2);
        assertEquals(Integer.valueOf(1), element(app, TSMarkupElementType.TSMarkupSymbol).getIconID());

        openMyMarkups(app);
        clickText(app, element(app, TSMarkupElementType.TSMarkupPolyline).getName());
        clickText(app, "Manage");
        clickText(app, "Change Name");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.enter_text_dialog_text)).setText("Ridge line");
        confirm(app);
        clickText(app, "Change Color");
        clickText(app, "Blue");
        clickText(app, "Save");
        confirm(app);
        app.waitFor("the renamed blue line", () -> element(app, TSMarkupElementType.TSMarkupPolyline).getName().equals("Ridge line")
                && ((SimpleLineSymbol) element(app, TSMarkupElementType.TSMarkupPolyline).getMarkupGraphic().getSymbol()).getColor() == Color.BLUE);

        openMyMarkups(app);
        clickText(app, element(app, TSMarkupElementType.TSMarkupSymbol).getName());
        clickText(app, "Manage");
        clickText(app, "Change Waypoint");
        clickText(app, "Cabin");
        clickText(app, "Save");
        confirm(app);
        app.waitFor("the cabin", () -> Integer.valueOf(2).equals(element(app, TSMarkupElementType.TSMarkupSymbol).getIconID()));
    }

    private static TSMarkupElement element(AppDriver app, TSMarkupElementType type) {
        return saved(app).stream().filter(e -> e.getType() == type).findFirst().orElse(null);
    }
}
