/*
 * Drives the logged-in app through the store, the private parcels screen, the trial choice dialogs
 * and the expiry dialogs, then checks the screens, the user's access and the requests
 * StandinServer served. Each test starts the server in startServer and stops it in stopServer. The
 * served index is taken at the start, so served() holds only this test's requests. Tests that need
 * access in place call StandinServer.grant before logging in, so the app reads it at start. The
 * paid-purchase test swaps the purchase helper's billing object for PaidBilling through reflection
 * and puts the old one back in a finally block.
 */
package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.iap.utils.IabHelper;
import com.galrotra.xgps.subscription.iap.utils.IabResult;
import com.galrotra.xgps.subscription.iap.utils.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** Store and purchases (the billing stand-in answers unpaid), trials and expirations. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    /**
     * DEMO_USER is the user id passed to StandinServer.grant; TRIAL and PAID are the access types
     * passed with it.
     */
    private static final int DEMO_USER = 1;
    private static final int TRIAL = 2;
    private static final int PAID = 6;

    /**
     * Size of StandinServer's served list just after the server started; served() slices from this
     * index on.
     */
    private int served;

    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
        // Read after startServer, so every request already in the list is left out of served().
        served = StandinServer.served().size();
    }

    /** Stopped after each test, so that each starts from the seed data (tests grant access and spend a receipt). */
    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    /** What the server served in this test. */
    private List<String> served() {
        // A view from the saved index to the current end; each call reads the size again, so later
        // requests show up in later calls.
        return StandinServer.served().subList(served, StandinServer.served().size());
    }

    /**
     * Waits for the log-in view before typing, then for the map with the account flipper gone;
     * every test here starts from that map.
     */
    private AppDriver loggedIn() {
        AppDriver app = new AppDriver();
        app.waitFor("the account screen", () -> app.shows(R.id.fragment_account_show_login));
        app.logIn("demo", "demo123");
        app.waitFor("the map", () -> !app.shows(R.id.fragment_account_flipper) && app.shows(R.id.map));
        return app;
    }

    @Test
    public void anUnpaidPurchaseEndsInTheFailurePathAndLeavesAccessAsItWas() {
        AppDriver app = loggedIn();
        // Memberships before the purchase, compared at the end to show that none was added.
        int memberships = app.activity.getUserAccess().getMembershipsAccess().size();
        app.click(R.id.top_navigation_bar_menu_button);
        app.clickText(app.activity.getString(R.string.menu_store));

        app.click(R.id.purchase_flow_main_purchase_button);
        // The billing reply comes asynchronously, so the test waits until any toast has shown
        // before reading its text.
        app.waitFor("the billing answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
        // the billing stand-in's answer reached the controller's failure path (not the validation's toast)
        assertTrue(ShadowLog.getLogsForTag("PurchaseController").stream().anyMatch(log -> log.msg.startsWith("Purchase Failed - Billing unavailable")));
        assertEquals(memberships, app.activity.getUserAccess().getMembershipsAccess().size());
        // No AcquireMembership request in this test, so the failure stopped the flow before the
        // server.
        assertTrue(served().stream().noneMatch(path -> path.endsWith("/AcquireMembership")));
    }

    @Test
    public void aPaidPurchaseIsAcquiredOnTheServerAndUpdatesAccess() {
        AppDriver app = loggedIn();
        ONXPurchaseHelper helper = ONXPurchaseHelper.getInstance(app.activity);
        // The swap happens only after the helper reports its setup done.
        app.waitFor("the billing setup", helper::isInitialized);
        // Keeps the helper's own billing object so the finally block can restore it after the
        // test.
        IabHelper unpaid = ReflectionHelpers.getField(helper, "mHelper");
        ReflectionHelpers.setField(helper, "mHelper", new PaidBilling(app.activity));
        try {
            app.click(R.id.top_navigation_bar_menu_button);
            app.clickText(app.activity.getString(R.string.menu_store));
            app.click(R.id.purchase_flow_main_purchase_button);

            // Waits for the purchase's closing message, then checks the server acquisition and an
            // unexpired membership 2 of the Android IAP type.
            app.waitFor("the purchase finished", () -> app.find("ELITE MEMBERSHIP purchase finished") != null);
            assertTrue(served().contains("server.example/CoreData/AcquireMembership"));
            assertTrue(app.activity.getUserAccess().getMembershipsAccess().stream().anyMatch(access -> access.getMembershipID() == 2
                    && access.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeIAPAndroid && !access.isExpired()));
        } finally {
            ReflectionHelpers.setField(helper, "mHelper", unpaid);
        }
    }

    @Test
    public void offlineTheStoreAsksForTheNetwork() {
        AppDriver app = loggedIn();
        app.click(R.id.top_navigation_bar_menu_button);
        app.clickText(app.activity.getString(R.string.menu_store));
        // The network is removed only after the store has opened, so it is the purchase button
        // that meets the missing connection.
        Shadows.shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        app.click(R.id.purchase_flow_main_purchase_button);
        assertNotNull(app.find("Network Connectivity Required"));
    }

    @Test
    public void inFieldModeBuyingALayerShowsTheFieldModeMessage() {
        AppDriver app = loggedIn();
        // Sets the field mode flag in UserDefaults before the parcels screen opens.
        UserDefaults.getInstance(app.activity).setBoolean("kTSFieldModeEnabled", true);
        app.click(R.id.top_navigation_bar_menu_button);
        app.clickText(app.activity.getString(R.string.menu_private_parcels));

        app.click(R.id.purchase_layer_buy_button);
        assertNotNull(app.find(app.activity.getString(R.string.offline_mode_on_title)));
        // The purchase question must not show at all while field mode is on.
        assertNull(app.find("Purchase Montana Hunting Maps?"));
    }

    @Test
    public void aTrialAcquiredFromTheServerGivesAccessForItsDays() {
        AppDriver app = loggedIn();
        // Runs the heartbeat by hand instead of waiting for its timer; the product trial choice
        // appears after it.
        heartbeat(app);
        app.waitFor("the product trial choice", () -> trialDialog(app, "SelectProductTrialDialogFragment") != null);
        app.clickText("Montana Hunting Maps");
        // The dialog is looked up again after the list click; its positive button confirms the
        // chosen product.
        trialDialog(app, "SelectProductTrialDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.waitFor("the trial access", () -> app.activity.getUserAccess().getProductsAccess().stream().anyMatch(access -> access.getProductID() == 1
                && access.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial && !access.isExpired()));
        assertTrue(served().contains("server.example/CoreData/AcquireProduct"));
    }

    @Test
    public void afterThreeTrialsNoProductTrialIsOfferedAndTheServerRefusesAnother() {
        // Three ended trials of product 4 for the demo user, granted before log-in so the app
        // reads them at start.
        for (int i = 0; i < 3; i++) {
            StandinServer.grant(DEMO_USER, "products", 4, TRIAL, -10);
        }
        AppDriver app = loggedIn();
        heartbeat(app);
        app.waitFor("the membership trial choice", () -> trialDialog(app, "SelectMembershipTrialDialogFragment") != null);
        // The membership choice is showing while the product choice never shows.
        assertNull(trialDialog(app, "SelectProductTrialDialogFragment"));
        app.clickText("Premium Membership");
        trialDialog(app, "SelectMembershipTrialDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.waitFor("the refusal", () -> app.find(app.activity.getString(R.string.membership_trial_request_failed)) != null);
        assertTrue(served().contains("server.example/CoreData/AcquireMembership"));
        // After the refusal the user holds no membership access.
        assertTrue(app.activity.getUserAccess().getMembershipsAccess().isEmpty());
    }

    @Test
    public void aTrialEndingInTwoDaysBringsTheExpiringDialog() {
        // A trial of product 1 whose last argument, 2, matches the test's "ending in two days";
        // the expected message is formatted with 2 and the product name twice.
        StandinServer.grant(DEMO_USER, "products", 1, TRIAL, 2);
        AppDriver app = loggedIn();
        app.waitFor("the expiring dialog", () -> app.find(app.activity.getString(R.string.trial_expiring_title)) != null);
        assertNotNull(app.find(app.activity.getString(R.string.trial_expiring_message, 2, "Montana Hunting Maps", "Montana Hunting Maps")));
    }

    @Test
    public void aMembershipTrialEndingTomorrowBringsTheExpiringDialogNamingTheMembership() {
        // A trial of membership 3 ending in one day; with one day, the one-day message takes only
        // the membership name, twice.
        StandinServer.grant(DEMO_USER, "memberships", 3, TRIAL, 1);
        AppDriver app = loggedIn();
        app.waitFor("the expiring dialog", () -> app.find(app.activity.getString(R.string.trial_expiring_title)) != null);
        assertNotNull(app.find(app.activity.getString(R.string.trial_expiring_message_one_day, "Premium Membership", "Premium Membership")));
    }

    @Test
    public void anAccessPastItsEndBringsTheExpiredDialog() {
        // A paid access whose last argument is -1, one day past its end, so the expired dialog
        // shows and the expiring one must not.
        StandinServer.grant(DEMO_USER, "products", 1, PAID, -1);
        AppDriver app = loggedIn();
        app.waitFor("the expired dialog", () -> app.find("Product Expired") != null);
        assertNull(app.find(app.activity.getString(R.string.trial_expiring_title)));
    }

    /** The heartbeat timer's call (every 300 s): it brings the catalogue and the access when the start has not. */
    private static void heartbeat(AppDriver app) {
        // Runs the action of the first heartbeat the loader holds; with none registered, next()
        // throws NoSuchElementException.
        CoreDataLoader loader = CoreDataLoader.getInstance(app.activity);
        loader.heartbeatAction(loader.getHeartbeats().values().iterator().next());
    }

    /** The map's trial choice of that tag, if it shows. */
    private static AlertDialog trialDialog(AppDriver app, String tag) {
        // The trial choices are child fragments of the map fragment, so they are looked up in its
        // child manager; without a MapFragment, map is null and the next line throws.
        Fragment map = app.activity.getSupportFragmentManager().findFragmentByTag("MapFragment");
        DialogFragment choice = (DialogFragment) map.getChildFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has that tag, otherwise its dialog cast to AlertDialog.
        return choice == null ? null : (AlertDialog) choice.getDialog();
    }

    /** The billing stand-in as this test alone sets it paid: a purchase ends bought, under the receipt seed.json's store ledger holds. */
    private static final class PaidBilling extends IabHelper {

        /**
         * Setup starts at once with a null listener.
         */
        PaidBilling(Context context) {
            super(context, null);
            startSetup(null);
        }

        @Override
        public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
            // Builds a Purchase by reflection from seven values: fixed strings, the requested sku,
            // the current time, 0 and an empty JSON object. One of the strings is the receipt that
            // the class comment ties to the store ledger.
            Purchase purchase = ReflectionHelpers.callConstructor(Purchase.class, ClassParameter.from(String.class, "inapp"),
                    ClassParameter.from(String.class, sku), ClassParameter.from(String.class, "GPA.0001"),
                    ClassParameter.from(String.class, "standin-receipt-elite"), ClassParameter.from(long.class, System.currentTimeMillis()),
                    ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "{}"));
            // The listener is called at once on the calling thread with code 0 and the built
            // purchase, so the app goes straight to its finished-purchase handling.
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        }

        @Override
        public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
            // Consumption also reports code 0 at once and does nothing else.
            listener.onConsumeFinished(purchase, new IabResult(0, "Success"));
        }
    }
}
