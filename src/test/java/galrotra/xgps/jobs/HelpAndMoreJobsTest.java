/*
 * Drives the app through its help menu, web pages, push messages and app links, in-app messages,
 * exit, referrals and the image gallery. It asserts on the fragments shown, the intents started,
 * the requests served and Robolectric shadow state. startLoggedIn, or an explicit AppDriver
 * construction, sets the shared app field that openMenu, shown, webPage and push all read, so one
 * of them must come first in each test. The nested shadows registered through @Config replace the
 * invite dialog's show path and the path-based media insert. SavingMediaStore and ContactsProvider
 * are content providers that a test installs with Robolectric.setupContentProvider before the app
 * queries them.
 */
package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.galrotra.xgps.menumap.MapFragment;
import com.welmelio.sdk.Welmelio;
import com.zendesk.sdk.support.SupportActivity;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** Help and support (tutorials, support, privacy and terms), refer friends, image gallery, push messages, deep links and in-app messages, exit, from the program's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HelpAndMoreJobsTest.ShadowAppInviteDialog.class, HelpAndMoreJobsTest.ShadowMediaByPath.class})
public class HelpAndMoreJobsTest {

    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    // Set by startLoggedIn or directly by a test; every helper below reads it and throws a
    // NullPointerException before that.
    private AppDriver app;

    private void startLoggedIn() {
        app = new AppDriver();
        app.logIn("demo", "demo123");
        // The login counts as done only when the map shows and the account flipper has left the
        // screen.
        app.waitFor("the map", () -> app.shows(R.id.map) && !app.shows(R.id.fragment_account_flipper));
    }

    private void openMenu(String item) {
        app.click(R.id.top_navigation_bar_menu_button);
        // Advances the main looper one second so the drawer's animation ends before the item's
        // text is searched for.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the drawer slides open
        app.clickText(item);
    }

    private Fragment shown(String tag) {
        return app.activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The address the web page screen with this tag loads. */
    private String webPage(String tag) {
        // Waits until the fragment exists and has inflated its view, since the WebView is looked
        // up inside that view.
        app.waitFor("the page " + tag, () -> shown(tag) != null && shown(tag).getView() != null);
        WebView page = shown(tag).getView().findViewById(R.id.fragment_webview_webview);
        // Reads the URL of the last loadUrl call from Robolectric's WebView shadow; nothing is
        // fetched.
        return Shadows.shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void helpListsTheServersTutorialsAndPlaysOne() {
        startLoggedIn();
        openMenu("Help");
        app.clickText("Video Tutorials");
        app.clickText("getting-started");

        app.waitFor("the player", () -> app.shows(R.id.fragment_video_player_webview));
        assertTrue(StandinServer.served().contains("server.example/CoreData/GetTutorials"));
        WebView player = (WebView) app.view(R.id.fragment_video_player_webview);
        // The player is filled through loadData, not loadUrl, so the data string it was given is
        // checked for the tutorial's name.
        assertTrue(Shadows.shadowOf(player).getLastLoadData().data.contains("getting-started"));
    }

    @Test
    public void termsOnTheAccountScreenThenSupportAndPrivacyFromHelp() {
        // No login here: the app opens on the account screen, which carries the terms notice.
        app = new AppDriver();
        app.waitFor("the account screen", () -> app.shows(R.id.fragment_account_terms_of_use));
        TextView notice = (TextView) app.view(R.id.fragment_account_terms_of_use);
        ((Spanned) notice.getText()).getSpans(0, notice.length(), ClickableSpan.class)[0].onClick(notice);
        app.idle();
        assertEquals("https://example.com/terms", webPage("TermsOfUse"));
        app.activity.onBackPressed();
        app.idle();
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> app.shows(R.id.map) && !app.shows(R.id.fragment_account_flipper));

        openMenu("Help");
        // Empties the queue of started activities, so the next getNextStartedActivity returns the
        // one Contact Support starts.
        while (Shadows.shadowOf(app.activity).getNextStartedActivity() != null) {
            // the app's permission requests so far
        }
        app.clickText("Contact Support");
        assertEquals(SupportActivity.class.getName(), Shadows.shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
        app.clickText("Privacy Policy");
        assertEquals("https://example.com/privacy", webPage("PrivacyPolicy"));
    }

    @Test
    public void offlineSupportShowsTheNoNetworkMessageOrInFieldModeTheOfflineDialog() {
        startLoggedIn();
        // A null active network makes the app see no connection at all.
        Shadows.shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openMenu("Help");
        app.clickText("Contact Support");
        app.waitFor("the message", () -> app.find(app.activity.getString(R.string.network_unavailable_message)) != null);

        // Field mode is switched on through the stored setting, so the same menu item now takes
        // the field-mode branch.
        UserDefaults.getInstance(app.activity).setBoolean("kTSFieldModeEnabled", true);
        app.clickText("Contact Support");
        app.waitFor("the field mode dialog", () -> app.find(app.activity.getString(R.string.offline_mode_on_message)) != null);
    }

    @Test
    public void backAtTheTopLevelAsksAndExitsOnYes() {
        startLoggedIn();
        app.activity.onBackPressed();
        app.idle();
        app.waitFor("the exit dialog", () -> app.find(app.activity.getString(R.string.exit_message)) != null);
        // android.R.id.button1 is the alert dialog's positive button, here the exit confirmation.
        app.find(app.activity.getString(R.string.exit_message)).getRootView().findViewById(android.R.id.button1).performClick();
        app.idle();

        // Robolectric's ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private void push(String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(key, value);
        // The push is a broadcast of the SDK's click action, scoped to the app's package, with the
        // payload nested as a Bundle under landing_extras_id.
        app.activity.sendBroadcast(new Intent("com.welmelio.sdk.push.clicked")
                .setPackage(app.activity.getPackageName()).putExtra("landing_extras_id", extras));
        app.idle();
    }

    @Test
    public void pushMessagesOpenTheirScreensAndAnUnknownPageIsIgnored() {
        startLoggedIn();
        int screens = app.activity.getSupportFragmentManager().getBackStackEntryCount();
        push("k_page_identifier", "999");
        // An unknown page identifier must leave the back stack count as it was, meaning no screen
        // was opened.
        assertEquals(screens, app.activity.getSupportFragmentManager().getBackStackEntryCount());

        push("k_page_identifier", "102");
        app.waitFor("My Content", () -> shown("ContentFragment") != null);

        // The layer push is sent only once the map knows layer 11, so it doesn't arrive before the
        // layer exists in the app.
        app.waitFor("the map's layers", () -> ((MapFragment) shown("MapFragment")).getLayerInfoForID(11) != null);
        push("k_layers_identifier", "11");
        app.waitFor("the layer's settings", () -> shown("LayerSettingsFragment") != null);
        assertTrue(app.shows(R.id.layer_settings_add_favorite_button));
        // A tagged layer that demo doesn't own: its settings with Purchase, which starts the purchase path.
        app.activity.onBackPressed(); // a push for a layer while a layer's page is open is dropped
        app.idle();
        push("k_layers_identifier", "10");
        // Layer 10's settings show a Purchase button, which leads through a confirmation to
        // PurchaseFlowFragment.
        app.click(R.id.layer_settings_purchase_button);
        app.clickText("Purchase");
        app.waitFor("the store", () -> shown("PurchaseFlowFragment") != null);
        app.click(R.id.purchase_flow_main_purchase_button);
        // The test only needs the purchase path to run to its end, which here is the failure
        // toast.
        app.waitFor("the billing answer", () -> "Purchase failed".equals(ShadowToast.getTextOfLatestToast()));

        push("k_purchase_identifier", "1");
        app.waitFor("the purchase details", () -> shown("PurchaseDetailsFragment") != null);

        push("k_url_identifier", "https://example.com/blog");
        // The URL push opens the page tagged WelmelioURL, loading the given address.
        assertEquals("https://example.com/blog", webPage("WelmelioURL"));
    }

    @Test
    public void aFacebookAppLinkOpensItsPage() {
        Bundle link = new Bundle();
        // The target's query carries the page address percent-encoded, and the assert below needs
        // the decoded address that the plain push gives.
        link.putString("target_url", "https://example.com/app?k_url_identifier=https%3A%2F%2Fexample.com%2Fblog");
        // The app link arrives in the launch intent, so the page opens without any login step.
        app = new AppDriver(new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", link));
        assertEquals("https://example.com/blog", webPage("WelmelioURL"));
    }

    @Test
    public void inAppMessagesShowAndAMembershipOfferOpensTheStore() {
        startLoggedIn();
        Welmelio.getInstance().handleInAppMessage("New maps are in", new Bundle());
        app.waitFor("the message", () -> app.find("New maps are in") != null);

        Bundle offer = new Bundle();
        offer.putString("k_membership_identifier", "2");
        // The k_membership_identifier in the message's bundle makes its positive button lead to
        // the store.
        Welmelio.getInstance().handleInAppMessage("Go Elite", offer);
        app.clickText(app.activity.getString(R.string.welmelio_positive_label));
        app.waitFor("the store", () -> shown("PurchaseFlowFragment") != null);
    }

    /** The served SDK's AppInviteDialog can never show (App Invites are retired): this one shows and keeps the invite. */
    @Implements(AppInviteDialog.class)
    public static class ShadowAppInviteDialog {
        /**
         * Holds the content of the last show call; it is static because show is a static method
         * and the test reads it afterwards.
         */
        static AppInviteContent shown;

        @Implementation
        protected static boolean canShow() {
            // Always answers true, so the app takes its invite path.
            return true;
        }

        @Implementation
        protected static void show(Activity activity, AppInviteContent content) {
            shown = content;
        }
    }

    @Test
    public void facebookReferralHandsTheInviteToTheAppInviteDialog() {
        startLoggedIn();
        openMenu("Invite Friends");
        app.click(R.id.fragment_facebook_referral_button);

        assertEquals("https://example.com/invite", ShadowAppInviteDialog.shown.getApplinkUrl());
        assertEquals("https://example.com/invite.png", ShadowAppInviteDialog.shown.getPreviewImageUrl());
        // After the invite is handed over, the referral button is no longer shown.
        assertFalse(app.shows(R.id.fragment_facebook_referral_button));
    }

    @Test
    public void galleryListsSharesSetsTheProfilePictureAndSavesACameraPhoto() throws Exception {
        startLoggedIn();
        // A 64 by 48 black PNG in the app's Library/Images folder is the gallery's one image.
        File image = new File(app.activity.getFilesDir(), "Library/Images/trail.png");
        image.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        AccountJobsTest.MediaStoreProvider.image = image;
        // Registers the media provider the gallery queries, only after its image field is set.
        Robolectric.setupContentProvider(AccountJobsTest.MediaStoreProvider.class, "media");
        Shadows.shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        openMenu("My Content");
        app.clickText("My Photos");
        app.waitFor("the images", () -> app.shows(R.id.image_gallery_grid)
                && ((GridView) app.view(R.id.image_gallery_grid)).getAdapter() != null);
        GridView grid = (GridView) app.view(R.id.image_gallery_grid);
        assertEquals(1, grid.getAdapter().getCount());
        // Clicks the first cell as the grid would, which opens the image's action list.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        app.idle();
        app.clickText("Share");

        Intent chooser = Shadows.shadowOf(app.activity).getNextStartedActivity();
        // The started activity is a chooser; the actual ACTION_SEND intent sits inside it under
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://galrotra.xgps.provider/gallery/trail.png", stream.toString());
        // read() returns -1 on an empty stream, so a value of 0 or more proves the provider serves
        // at least one byte.
        assertTrue(app.activity.getContentResolver().openInputStream(stream).read() >= 0);

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        app.idle();
        app.clickText("Set as Profile Picture");
        // The profile picture is stored as the same content URI that was used for sharing.
        assertEquals(stream.toString(), UserDefaults.getInstance(app.activity).getString("ProfilePictureURI"));
        assertEquals(512, ((ImageView) app.view(R.id.menu_user_image)).getDrawable().getIntrinsicWidth()); // the menu's

        // A photo from the camera is saved to the gallery's folder and the media store.
        Shadows.shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Together with the camera feature, this lets ACTION_IMAGE_CAPTURE resolve to an activity,
        // so the app can start it.
        Shadows.shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Replaces the media provider with one that keeps the inserted values for the last assert.
        Robolectric.setupContentProvider(SavingMediaStore.class, "media");
        // The photo's file lives under the external files folder, so that storage is reported as
        // mounted.
        ShadowEnvironment.setExternalStorageState(app.activity.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        app.click(R.id.bottom_bar_camera_button);
        Intent capture = Shadows.shadowOf(app.activity).getNextStartedActivity();
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes to the file the capture's output URI names: under tmp, with the URI's last path
        // segment as the file name.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(app.activity.getExternalFilesDir(null), "tmp/" + photo.getLastPathSegment())); // the camera writes it
        // Returns RESULT_OK to the capture request with no data, as a camera that wrote to
        // EXTRA_OUTPUT does.
        Shadows.shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        // The pause and resume take the activity through the lifecycle that a return from the
        // camera causes.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        app.idle();
        app.clickText("Save Photo");

        // The saved copy is named after the photo's file, in the gallery's images folder; a
        // non-zero length proves bytes were copied.
        File saved = new File(GetCachePath.getInstance(app.activity).getImagesPath(), photo.getLastPathSegment());
        assertTrue(saved.length() > 0);
        // The MIME type the app handed to the media store insert.
        assertEquals("image/jpeg", SavingMediaStore.inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    /** The framework decodes a file through a descriptor the test JVM keeps closed: this decodes it by path, then inserts as the framework does. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMediaByPath extends ShadowMediaStore.ShadowImages.ShadowMedia {
        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String name, String description) {
            // Decodes the file into a Bitmap and passes it to the Bitmap overload of insertImage,
            // which this shadow does not replace.
            return MediaStore.Images.Media.insertImage(resolver, BitmapFactory.decodeFile(path), name, description);
        }
    }

    /** The device's media store, keeping the image the app inserts. */
    public static class SavingMediaStore extends AccountJobsTest.MediaStoreProvider {
        static ContentValues inserted;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Answers each insert with the given URI plus the row id 2.
            return Uri.withAppendedPath(uri, "2");
        }
    }

    /** The device's contacts (Robolectric has no contacts provider): three friends with mobile numbers. */
    public static class ContactsProvider extends AccountJobsTest.MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The contacts list query gets three contacts, each flagged as having a phone number.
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
            // Any other query is taken as a phone lookup whose first selection argument is the
            // contact id, so contact 1 gets 555-0001; args must not be null.
            phones.addRow(new Object[] {String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), "555-000" + args[0]});
            return phones;
        }
    }

    @Test
    public void referFriendsSendsTheSmsToTheCheckedContactsAndExtendsTheTrial() {
        startLoggedIn();
        // The user takes the membership trial the app offers; the referral then extends it.
        app.waitFor("the membership trials", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // frames pass: the dialog lays out its list
            app.idle();
            return app.find("Premium Membership") != null;
        });
        app.clickText("Premium Membership");
        app.find("Premium Membership").getRootView().findViewById(android.R.id.button1).performClick(); // its "Select"
        // The trial counts as taken once the user access lists at least one membership.
        app.waitFor("the trial", () -> !app.activity.getUserAccess().getMembershipsAccess().isEmpty());
        // Installs the contacts provider under the contacts authority before the referral screen
        // can query it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        push("k_page_identifier", "111");
        app.click(R.id.fragment_friend_referral_confirm);
        // The user allows contacts access in the system dialog.
        Shadows.shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        // The pause and resume after the grant let the app go on with the permission it now holds.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);

        // Waits for more than three rows; the loop below clicks only the rows that have a
        // checkbox.
        app.waitFor("the contacts", () -> app.shows(R.id.fragment_contacts_listview)
                && ((ListView) app.view(R.id.fragment_contacts_listview)).getAdapter() != null
                && ((ListView) app.view(R.id.fragment_contacts_listview)).getAdapter().getCount() > 3);
        ListView list = (ListView) app.view(R.id.fragment_contacts_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View box = list.getAdapter().getView(i, null, list).findViewById(R.id.header_list_item_checkbox);
            if (box != null) {
                assertFalse(app.shows(R.id.fragment_contacts_done));
                // Each click checks one contact; the SMS below must address all three.
                box.performClick();
            }
        }
        app.click(R.id.fragment_contacts_done);

        Intent sms = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        // Recipients in an smsto URI are joined with semicolons, so three parts mean three mobile
        // numbers.
        assertEquals(3, sms.getData().getSchemeSpecificPart().split(";").length);

        // Back from the messaging app, the trial extension is asked of the server.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        // Advances the main looper ten seconds so that delayed work after the return can run.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        app.waitFor("the extension", () -> app.find(app.activity.getString(R.string.friend_referral_confirmation_message)) != null);
        // The extension request must have reached the server, not just the confirmation on screen.
        assertTrue(StandinServer.served().contains("server.example/CoreData/ExtendTrialSubscription"));
    }
}
