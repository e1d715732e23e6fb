package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.galrotra.coredata.user.ONXUserHelper;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** Issue 25: help and support, refer friends, image gallery, push messages, exit, from the program's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndMoreJobsTest {

    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    private AppDriver app;

    private void startLoggedIn() {
        app = new AppDriver();
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> app.shows(R.id.map) && !app.shows(R.id.fragment_account_flipper));
    }

    /** The shown view holding exactly this text. */
    private static View withText(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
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

    /** The shown view with the text, on the screen or in a dialog; lists lay out their rows as frames pass. */
    private View onScreen(String text) {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        View found = withText(app.activity.getWindow().getDecorView(), text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (found == null && dialog.isShowing()) {
                found = withText(dialog.getWindow().getDecorView(), text);
            }
        }
        return found;
    }

    /** Taps the row (the nearest clickable view, or the list item) that shows the text. */
    private void clickText(String text) {
        app.waitFor("the text " + text, () -> onScreen(text) != null);
        View view = onScreen(text);
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        app.idle();
    }

    private Dialog waitForDialog(String text) {
        app.waitFor("the dialog " + text, () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && withText(d.getWindow().getDecorView(), text) != null));
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && withText(d.getWindow().getDecorView(), text) != null).findFirst().get();
    }

    @Test
    public void helpListsTheServersTutorialsAndPlaysOne() {
        startLoggedIn();
        app.click(R.id.top_navigation_bar_menu_button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the drawer slides open
        clickText("Help");
        clickText("Video Tutorials");
        clickText("getting-started");

        app.waitFor("the player", () -> app.shows(R.id.fragment_video_player_webview));
        assertTrue(StandinServer.served().contains("server.example/CoreData/GetTutorials"));
        WebView player = (WebView) app.view(R.id.fragment_video_player_webview);
        assertTrue(Shadows.shadowOf(player).getLastLoadData().data.contains("getting-started"));
    }

    @Test
    public void backAtTheTopLevelAsksAndExitsOnYes() {
        startLoggedIn();
        app.activity.onBackPressed();
        app.idle();
        Dialog exit = waitForDialog(app.activity.getString(R.string.exit_message));
        ((AlertDialog) exit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private void push(String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(key, value);
        app.activity.sendBroadcast(new Intent("com.welmelio.sdk.push.clicked")
                .setPackage(app.activity.getPackageName()).putExtra("landing_extras_id", extras));
        app.idle();
    }

    @Test
    public void pushMessagesOpenTheirScreensAndAnUnknownPageIsIgnored() {
        startLoggedIn();
        int screens = app.activity.getSupportFragmentManager().getBackStackEntryCount();
        push("k_page_identifier", "999");
        assertEquals(screens, app.activity.getSupportFragmentManager().getBackStackEntryCount());

        push("k_page_identifier", "102");
        app.waitFor("My Content", () -> app.activity.getSupportFragmentManager().findFragmentByTag("ContentFragment") != null);

        push("k_url_identifier", "https://example.com/blog");
        app.waitFor("the web page", () -> app.activity.getSupportFragmentManager().findFragmentByTag("WelmelioURL") != null);
    }

    @Test
    public void galleryListsTheImagesAndSharesOneThroughTheFileProvider() throws Exception {
        startLoggedIn();
        File image = new File(app.activity.getFilesDir(), "Library/Images/trail.png");
        image.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        AccountJobsTest.MediaStoreProvider.image = image;
        Robolectric.setupContentProvider(AccountJobsTest.MediaStoreProvider.class, "media");
        Shadows.shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        app.click(R.id.top_navigation_bar_menu_button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the drawer slides open
        clickText("My Content");
        clickText("My Photos");
        app.waitFor("the images", () -> app.shows(R.id.image_gallery_grid)
                && ((GridView) app.view(R.id.image_gallery_grid)).getAdapter() != null);
        GridView grid = (GridView) app.view(R.id.image_gallery_grid);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        app.idle();
        clickText("Share");

        Intent chooser = Shadows.shadowOf(app.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://galrotra.xgps.provider/gallery/trail.png", stream.toString());
        assertTrue(app.activity.getContentResolver().openInputStream(stream).read() >= 0);
    }

    /** The device's contacts (Robolectric has no contacts provider): three friends with mobile numbers. */
    public static class ContactsProvider extends AccountJobsTest.MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                contacts.addRow(new Object[] {"1", "Ann", "1"});
                contacts.addRow(new Object[] {"2", "Bob", "1"});
                contacts.addRow(new Object[] {"3", "Cy", "1"});
                return contacts;
            }
            MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            phones.addRow(new Object[] {String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), "555-000" + args[0]});
            return phones;
        }
    }

    @Test
    public void referFriendsSendsTheSmsToTheCheckedContacts() {
        startLoggedIn();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        push("k_page_identifier", "111");
        app.click(R.id.fragment_friend_referral_confirm);
        // The user allows contacts access in the system dialog.
        Shadows.shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);

        app.waitFor("the contacts", () -> app.shows(R.id.fragment_contacts_listview)
                && ((ListView) app.view(R.id.fragment_contacts_listview)).getAdapter() != null
                && ((ListView) app.view(R.id.fragment_contacts_listview)).getAdapter().getCount() > 3);
        ListView list = (ListView) app.view(R.id.fragment_contacts_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View box = list.getAdapter().getView(i, null, list).findViewById(R.id.header_list_item_checkbox);
            if (box != null) {
                assertFalse(app.shows(R.id.fragment_contacts_done));
                box.performClick();
            }
        }
        app.click(R.id.fragment_contacts_done);

        Intent sms = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        assertEquals(3, sms.getData().getSchemeSpecificPart().split(";").length);
        // The referral is recorded (the trial extension then needs a trial membership, which demo has not).
        assertTrue(ONXUserHelper.getInstance().didUserCompleteFriendReferral(1));
    }
}
