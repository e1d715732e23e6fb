/*
 * Makes StandinServer fail GetBasemaps before the app starts and GetAccess before login. It then
 * checks that each failure raises the retry dialog inside MapFragment, and that tapping Retry once
 * the server answers again fills the Layers or UserAccess table. retryOnceTheServerAnswers is the
 * shared step: it needs the map fragment already attached, and it turns the failure off before the
 * click so that the retried request succeeds.
 */
package galrotra.xgps.jobs;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.xgps.menumap.MapFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galrotra.xgps.AppDriver;
import standin.StandinServer;

/** Checks a user can trip in the core-data load: a failed GetBasemaps or GetAccess brings the retry dialog. */
@RunWith(RobolectricTestRunner.class)
public class CoreDataRetryChecksTest {

    @Before
    public void startServer() throws Exception {
        StandinServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    private static int rows(String sql) {
        return ONXDBHelper.getInstance().countRecords(sql);
    }

    /** Waits for the retry dialog, lets the server answer again and taps Retry. */
    private static void retryOnceTheServerAnswers(AppDriver app, String method) {
        MapFragment map = (MapFragment) app.activity.getSupportFragmentManager().findFragmentByTag("MapFragment");
        // The dialog belongs to MapFragment's own child fragment manager, not the activity's, so
        // it is looked up there.
        app.waitFor("the retry dialog", () -> map.getChildFragmentManager().findFragmentByTag("RetryDialog") != null);
        DialogFragment dialog = (DialogFragment) map.getChildFragmentManager().findFragmentByTag("RetryDialog");
        // Must come before the click; otherwise the retried request fails again and the dialog
        // returns.
        StandinServer.fail(method, false);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    @Test
    public void failedBasemapsAndAccessRequestsBringTheRetryDialogAndRetrySucceeds() {
        // Set before AppDriver is built, so the very first basemap request fails.
        StandinServer.fail("GetBasemaps", true);
        AppDriver app = new AppDriver();
        retryOnceTheServerAnswers(app, "GetBasemaps");
        app.waitFor("the basemaps", () -> rows("SELECT * FROM Layers WHERE IsBasemap = 1") == 3);

        StandinServer.fail("GetAccess", true);
        app.logIn("demo", "demo123");
        app.waitFor("the login", () -> UserDefaults.getInstance(app.activity).getInt("UserIDKey", -1) > 0);
        retryOnceTheServerAnswers(app, "GetAccess");
        app.waitFor("the access", () -> rows("SELECT * FROM UserAccess WHERE UserID = 1") == 1);
    }
}
