package galrotra.xgps.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXMembershipAccess;
import com.galrotra.coredata.access.ONXProductAccess;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** Issue 24: store and purchases (the billing stand-in answers unpaid), trials and expirations. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    @Before
    public void startServer() throws Exception {
        StandinServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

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
        int memberships = app.activity.getUserAccess().getMembershipsAccess().size();
        app.click(R.id.top_navigation_bar_menu_button);
        clickText(app, app.activity.getString(R.string.menu_store));

        app.click(R.id.purchase_flow_main_purchase_button);
        app.waitFor("the billing answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
        // the billing stand-in's answer reached the controller's failure path (not the validation's toast)
        assertTrue(ShadowLog.getLogsForTag("PurchaseController").stream().anyMatch(log -> log.msg.startsWith("Purchase Failed - Billing unavailable")));
        assertEquals(memberships, app.activity.getUserAccess().getMembershipsAccess().size());
        assertTrue(StandinServer.served().stream().noneMatch(path -> path.endsWith("/AcquireMembership")));
    }

    @Test
    public void offlineTheStoreAsksForTheNetwork() {
        AppDriver app = loggedIn();
        app.click(R.id.top_navigation_bar_menu_button);
        clickText(app, app.activity.getString(R.string.menu_store));
        Shadows.shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        app.click(R.id.purchase_flow_main_purchase_button);
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Network Connectivity Required", title.getText().toString());
    }

    @Test
    public void aTrialAcquiredFromTheServerGivesAccessForItsDays() {
        AppDriver app = loggedIn();
        app.waitFor("the trial choice", () -> trialDialog() != null);
        AlertDialog dialog = trialDialog();
        ((ListView) dialog.findViewById(R.id.select_trial_product_list)).performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.waitFor("the trial access", () -> hasTrial(app.activity.getUserAccess()));
        assertTrue(StandinServer.served().contains("server.example/CoreData/AcquireProduct"));
    }

    private static AlertDialog trialDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.select_trial_product_list) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static boolean hasTrial(ONXAccess access) {
        if (access == null) {
            return false;
        }
        for (ONXMembershipAccess membership : access.getMembershipsAccess()) {
            if (membership.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial && !membership.isExpired()) {
                return true;
            }
        }
        for (ONXProductAccess product : access.getProductsAccess()) {
            if (product.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial && !product.isExpired()) {
                return true;
            }
        }
        return false;
    }

    private static void clickText(AppDriver app, String text) {
        app.waitFor(text, () -> find(app.activity.getWindow().getDecorView(), text) != null);
        View view = find(app.activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        app.idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
