/*
 * Runs the account flows end to end: each test starts the whole app through AppDriver against
 * StandinServer and logs in, creates an account, resets or changes a password, logs out, or sets a
 * profile picture. Each test then checks the stored UserDefaults, the toasts and dialogs shown,
 * and the request paths the server recorded. start() notes how many requests were already served,
 * so served() returns only this test's traffic. The dialog helpers here match text as a substring,
 * whereas AppDriver.find needs the exact text.
 */
package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.user.ONXDeviceLogoutRequest;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** The account jobs, from the program's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Goes through AppDriver rather than StandinServer directly, so static state left by an
     * earlier test's app is cleared as well.
     */
    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    /** Stopped after each test, so that each starts from the seed data (one test changes a password). */
    @After
    public void stopServer() {
        // Besides the server, this stops and drops the device-check service and core-data loader
        // singletons and clears Utils.context, so the next test's app builds its own.
        AppDriver.stopServer();
    }

    /**
     * Set by start(); every helper below reads the activity and UserDefaults through it, so each
     * test must call start() first.
     */
    private AppDriver app;
    /**
     * Size of the served list before this test's app was built. For example, if the list already
     * held 40 entries, served() begins at index 40.
     */
    private int served;

    /**
     * The count is taken before the app is built, so the requests the app makes while starting
     * count as this test's. The method then waits for the account screen's show-login button.
     */
    private AppDriver start() {
        served = StandinServer.served().size();
        app = new AppDriver();
        app.waitFor("the account screen", () -> app.shows(R.id.fragment_account_show_login));
        return app;
    }

    /** What the server served in this test. */
    private List<String> served() {
        // Re-reads the server's list on each call, so requests made since the last call are
        // included.
        return StandinServer.served().subList(served, StandinServer.served().size());
    }

    private UserDefaults defaults() {
        // UserDefaults of the running app; the tests read the stored user keys through it.
        return UserDefaults.getInstance(app.activity);
    }

    private void logInAsDemo(String password) {
        app.logIn("demo", password);
        // Waits for user id 1, the demo account's id, and for the map view; the id alone could be
        // stored before the map is shown.
        app.waitFor("the map", () -> defaults().getInt("UserIDKey", -1) == 1 && app.shows(R.id.map));
    }

    /** The dialog on screen whose texts include the given one, or null. */
    private static Dialog dialogWith(String text) {
        // Returns the first showing dialog, in shown order, that holds the text. Unlike
        // AppDriver.dialog(), it does not pass over the dialogs the map raises on its own.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text)) {
                return dialog;
            }
        }
        return null;
    }

    private static boolean holds(View view, String text) {
        // contains, not equals, so a part of a longer text matches; for example, the title 'Send
        // Failed' is found inside a refusal dialog.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // Depth first, stopping at the first match; hidden views are not skipped here.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Dialog waitForDialog(String text) {
        // The dialog is looked up again after the wait, because the supplier's result is not kept.
        app.waitFor("the dialog " + text, () -> dialogWith(text) != null);
        return dialogWith(text);
    }

    /**
     * Assumes a support-library AlertDialog; button is one of the DialogInterface.BUTTON_
     * constants. The idle lets the click's effects run before the test goes on.
     */
    private void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        app.idle();
    }

    private void expectToast(String text) {
        // Only the most recent toast is compared; if that toast already has the text, the wait
        // passes at once.
        app.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** From the map: the menu, then the avatar. */
    private void openProfile() {
        app.click(R.id.top_navigation_bar_menu_button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the drawer slides open
        app.click(R.id.menu_user_image);
        app.waitFor("the profile", () -> app.shows(R.id.fragment_user_profile_logout_button));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // and closed
    }

    private void logOut() {
        // Logging out asks first; the positive button of the 'Logout?' dialog confirms it.
        app.click(R.id.fragment_user_profile_logout_button);
        press(waitForDialog("Logout?"), DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the account screen", () -> app.shows(R.id.fragment_account_show_login));
    }

    @Test
    public void logInStoresTheUserFetchesAccessAndShowsTheMap() {
        start();
        logInAsDemo("demo123");

        // The login stores the server's display name and the login name that was typed.
        assertEquals("Demo User", defaults().getString("UserDisplayNameKey"));
        assertEquals("demo", defaults().getString("UserLoginNameKey"));
        // A wait rather than an assertion, because the access request can come after the map is
        // shown.
        app.waitFor("the access", () -> served().contains("server.example/CoreData/GetAccess"));
    }

    @Test
    public void accountScreenChecks() {
        start();
        // Empty name and password: the "Invalid Login" dialog.
        app.logIn("", "");
        press(waitForDialog("Please enter a valid user name and password."), DialogInterface.BUTTON_POSITIVE);

        // A wrong password: the server refuses, the code's fixed message.
        app.type(R.id.account_login_name, "demo");
        // Typed without clicking show-login again, since the form opened by logIn is still in
        // place.
        app.type(R.id.account_password, "wrong1");
        app.click(R.id.account_login_button);
        expectToast("Invalid user name or password.");
        // -1 is the default passed in, so this checks that no user id was stored.
        assertEquals(-1, defaults().getInt("UserIDKey", -1));

        // Reset password with no email: the toast and the dialog again.
        app.click(R.id.fragment_account_forgot_password);
        press(waitForDialog("Forgot Password?"), DialogInterface.BUTTON_POSITIVE);
        expectToast("Please enter your email address.");
        // The same dialog is expected to come back after the toast and is found again by its
        // title.
        waitForDialog("Forgot Password?");
    }

    @Test
    public void createAccountCreatesItOnTheServerAndLogsIn() {
        start();
        app.click(R.id.fragment_account_new_user);
        app.type(R.id.first_name_text, "Ann");
        app.type(R.id.last_name_text, "Lee");
        app.type(R.id.email_text, "ann@example.com");
        app.type(R.id.password_text, "secret1");
        app.type(R.id.confirm_password_text, "secret1");
        app.click(R.id.create_account_create_button);

        // The new account is expected to get id 2, after the demo account's 1. Its login name is
        // the email, and its display name joins the first and last names.
        app.waitFor("the map", () -> defaults().getInt("UserIDKey", -1) == 2 && app.shows(R.id.map));
        assertEquals("ann@example.com", defaults().getString("UserLoginNameKey"));
        assertEquals("Ann Lee", defaults().getString("UserDisplayNameKey"));
    }

    @Test
    public void createAccountChecks() {
        start();
        app.click(R.id.fragment_account_new_user);
        // Each press yields one toast, the first failed check. The fields are therefore filled in
        // the order those checks run: first name, last name, email, email format, password,
        // length, confirmation.
        app.click(R.id.create_account_create_button);
        expectToast("Please Enter Your First Name");
        app.type(R.id.first_name_text, "Ann");
        app.click(R.id.create_account_create_button);
        expectToast("Please Enter Your Last Name");
        app.type(R.id.last_name_text, "Lee");
        app.click(R.id.create_account_create_button);
        expectToast("Please Enter Your Email Address");
        // 'ann@' has no domain, so it fails the format check.
        app.type(R.id.email_text, "ann@");
        app.click(R.id.create_account_create_button);
        expectToast("That is not a valid Email Address");
        app.type(R.id.email_text, "ann@example.com");
        app.click(R.id.create_account_create_button);
        expectToast("Please Enter a Password");
        // Three characters is below the six-character minimum.
        app.type(R.id.password_text, "abc");
        app.click(R.id.create_account_create_button);
        expectToast("Password must be at least 6 characters");
        app.type(R.id.password_text, "secret1");
        // The confirmation differs from the password only in its last character.
        app.type(R.id.confirm_password_text, "secret2");
        app.click(R.id.create_account_create_button);
        expectToast("Passwords Do Not Match!");
        // No request path ends with /CreateAccount, so every check stopped the form before
        // anything reached the server.
        assertTrue(served().stream().noneMatch(path -> path.endsWith("/CreateAccount")));
    }

    @Test
    public void resetPasswordIsTakenByTheServerAndAnswered() {
        start();
        // Forgot password is reached from the login form, so show-login is clicked first.
        app.click(R.id.fragment_account_show_login);
        app.click(R.id.fragment_account_forgot_password);
        Dialog dialog = waitForDialog("Forgot Password?");
        ((TextView) dialog.findViewById(R.id.enter_text_dialog_text)).setText("nobody@trailmail.org");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // An address that no account has: the server's refusal, and Retry lets the user correct it.
        Dialog refused = waitForDialog("No account uses the e-mail address nobody@trailmail.org.");
        assertTrue(holds(refused.getWindow().getDecorView(), "Send Failed"));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        // Retry brings back the same dialog, found anew by its title.
        dialog = waitForDialog("Forgot Password?");
        ((TextView) dialog.findViewById(R.id.enter_text_dialog_text)).setText("demo@example.com");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // The success text is read from the app's string resources, so the test follows their
        // wording.
        waitForDialog(app.activity.getString(R.string.password_reset_success_message));
        assertTrue(served().contains("server.example/CoreData/ResetPassword"));
    }

    @Test
    public void changePasswordIsHeldByTheServer() {
        start();
        logInAsDemo("demo123");
        openProfile();
        app.click(R.id.user_profile_update_account);
        // demo321 is not the demo password demo123, so the server refuses the change.
        app.type(R.id.update_account_old_password, "demo321");
        app.type(R.id.update_account_new_password, "demo456");
        app.type(R.id.update_account_confirm_new_password, "demo456");
        app.click(R.id.update_account_update_button);
        // A wrong current password: the server's refusal, and the current password is cleared.
        Dialog refused = waitForDialog("The current password is incorrect.");
        assertTrue(holds(refused.getWindow().getDecorView(), "Password Not Changed"));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        // The cleared field is read from the activity, so the update form is still shown after the
        // refusal.
        assertEquals("", ((TextView) app.activity.findViewById(R.id.update_account_old_password)).getText().toString());
        app.type(R.id.update_account_old_password, "demo123");
        app.click(R.id.update_account_update_button);
        press(waitForDialog("Password Changed"), DialogInterface.BUTTON_POSITIVE);

        app.waitFor("the profile again", () -> { // back (the first may close the menu)
            // Each round presses back and advances the looper a second for the drawer animation,
            // then checks for the profile. waitFor repeats this until the profile shows or 60 s
            // pass.
            app.activity.onBackPressed();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return app.shows(R.id.fragment_user_profile_logout_button);
        });
        logOut();
        // Logging in with the new password shows that the server kept the change.
        logInAsDemo("demo456");
    }

    @Test
    public void changePasswordChecks() {
        start();
        logInAsDemo("demo123");
        openProfile();
        app.click(R.id.user_profile_update_account);
        // Only the current password is filled, so the empty new fields give the first toast.
        app.type(R.id.update_account_old_password, "demo123");
        app.click(R.id.update_account_update_button);
        expectToast("Please complete all fields");
        // 'abc' passes the filled check but fails the six-character minimum.
        app.type(R.id.update_account_new_password, "abc");
        app.type(R.id.update_account_confirm_new_password, "abc");
        app.click(R.id.update_account_update_button);
        expectToast("Password must be at least 6 characters.");
        app.type(R.id.update_account_new_password, "demo456");
        // demo456 against demo457: long enough, but different.
        app.type(R.id.update_account_confirm_new_password, "demo457");
        app.click(R.id.update_account_update_button);
        expectToast("New passwords do not match");
        // No request ended with /ChangePassword, so all three checks ran in the app alone.
        assertTrue(served().stream().noneMatch(path -> path.endsWith("/ChangePassword")));
    }

    @Test
    public void logOutClearsTheIdsAndShowsTheAccountScreen() {
        start();
        logInAsDemo("demo123");
        openProfile();
        logOut();

        // After logout the user id is back to the default and the login name is an empty string,
        // while PreviousUserID keeps the demo account's id 1.
        assertEquals(-1, defaults().getInt("UserIDKey", -1));
        assertEquals("", defaults().getString("UserLoginNameKey"));
        assertEquals(1, defaults().getInt("PreviousUserID", -1));
    }

    /** The server logs this device out (as another session would), then the app comes back to the front. */
    private Dialog deviceLoggedOutAndResumed() {
        // Position in this test's served list, so the wait below only accepts a DeviceLogout
        // request made after this point.
        int before = served().size();
        // Sends the logout for user id 1 straight through the app's connector, with a callback
        // that ignores the reply.
        new ONXDeviceLogoutRequest(1).send(ONXConnector.getInstance(), (request, response) -> { }, app.activity);
        app.waitFor("the device logout", () -> served().subList(before, served().size())
                .contains("server.example/CoreData/DeviceLogout"));
        // Pausing and resuming the activity brings the app back to the front; the wait then looks
        // for the password dialog by its login button.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        app.waitFor("the password dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(
                dialog -> dialog.isShowing() && dialog.findViewById(R.id.offline_login_dialog_login_button) != null));
        // Found again with the same test as the wait, taking the first showing match.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && dialog.findViewById(R.id.offline_login_dialog_login_button) != null).findFirst().get();
    }

    @Test
    public void deviceLoggedOutOnTheServerAsksForThePasswordAndKeepsTheUser() {
        start();
        logInAsDemo("demo123");
        // The first GetUser request must come before the server logs the device out.
        app.waitFor("the device check", () -> served().contains("server.example/CoreData/GetUser"));

        // The right password keeps the user in.
        Dialog dialog = deviceLoggedOutAndResumed();
        ((TextView) dialog.findViewById(R.id.offline_login_dialog_login_password_text)).setText("demo123");
        dialog.findViewById(R.id.offline_login_dialog_login_button).performClick();
        app.waitFor("the dialog closed", () -> !dialog.isShowing());
        // The user id is still 1 after the right password.
        assertEquals(1, defaults().getInt("UserIDKey", -1));
    }

    @Test
    public void deviceLoginCheckCancelLogsOut() {
        start();
        logInAsDemo("demo123");
        app.waitFor("the device check", () -> served().contains("server.example/CoreData/GetUser"));

        // Cancel in the password dialog logs the user out: the account screen returns and the
        // stored id goes back to the default.
        deviceLoggedOutAndResumed().findViewById(R.id.offline_login_dialog_cancel_login_button).performClick();
        app.waitFor("the account screen", () -> app.shows(R.id.fragment_account_show_login));
        assertEquals(-1, defaults().getInt("UserIDKey", -1));
    }

    /** The device's media store (Robolectric has none): one image, the file the test puts in the app's gallery folder. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the instance Robolectric creates reads the file the test sets before
         * registering the provider.
         */
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Uses the columns the caller asks for; the row assumes they are the id and the file
            // path, in that order.
            MatrixCursor cursor = new MatrixCursor(columns);
            // Any other URI gets an empty cursor with the same columns.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[] {1, image.getAbsolutePath()});
            }
            return cursor;
        }

        /**
         * Nothing is written to this media store; the write methods return no result.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Collects every view with this id, shown or not; findViewById stops at the first one.
     */
    private static void collect(View view, int id, List<View> into) {
        if (view.getId() == id) {
            into.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, into);
            }
        }
    }

    @Test
    public void chosenImageBecomesTheMenusProfilePicture() throws Exception {
        start();
        logInAsDemo("demo123");
        File image = new File(app.activity.getFilesDir(), "Library/Images/trail.png");
        image.getParentFile().mkdirs();
        // A black 64 by 48 PNG, so the 512-wide drawables checked at the end are not the file's
        // own size.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        MediaStoreProvider.image = image;
        // Registers the provider under the 'media' authority that MediaStore's URIs use, so the
        // gallery's query reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Granted up front, so the gallery can read the file without asking.
        Shadows.shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        openProfile();
        // The profile's own avatar, reached through the fragment tagged UserProfileFragment,
        // because the menu holds a view with the same id.
        app.activity.getSupportFragmentManager().findFragmentByTag("UserProfileFragment").getView()
                .findViewById(R.id.menu_user_image).performClick();
        app.idle();
        press(waitForDialog("Change Picture"), DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the gallery", () -> app.shows(R.id.image_gallery_grid)
                && ((GridView) app.view(R.id.image_gallery_grid)).getAdapter() != null);
        GridView grid = (GridView) app.view(R.id.image_gallery_grid);
        // Clicks the first cell, whose view is built from the adapter; the provider returns only
        // the one image.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        app.idle();
        app.waitFor("the image's actions", () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog.isShowing() && dialog.findViewById(R.id.list) != null));
        ListView actions = (ListView) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.isShowing() && dialog.findViewById(R.id.list) != null).findFirst().get().findViewById(R.id.list);
        // The action at index 1 must be the profile-picture one before it is clicked.
        assertEquals(app.activity.getString(R.string.set_as_profile_picture), actions.getAdapter().getItem(1));
        actions.performItemClick(actions.getAdapter().getView(1, null, actions), 1, 1);
        app.idle();

        assertTrue(defaults().getString("ProfilePictureURI").endsWith("/gallery/trail.png"));
        List<View> pictures = new ArrayList<>();
        collect(app.activity.getWindow().getDecorView(), R.id.menu_user_image, pictures);
        assertEquals(2, pictures.size()); // the menu's and the profile's
        for (View picture : pictures) {
            // Both avatars show a drawable 512 wide rather than the file's 64.
            assertEquals(512, ((ImageView) picture).getDrawable().getIntrinsicWidth());
        }
    }
}
