package galrotra.xgps.jobs;

import static galrotra.xgps.jobs.MapJobsTest.chooseMontanaInAddLayers;
import static galrotra.xgps.jobs.MapJobsTest.loggedIn;
import static galrotra.xgps.jobs.MapJobsTest.longPressAt;
import static galrotra.xgps.jobs.MapJobsTest.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUserLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** Report a map error from a long press on a parcel of an owned layer (a JVM of its own: the access stays with the app's state). */
@RunWith(RobolectricTestRunner.class)
public class MapErrorReportJobTest {

    @Before
    public void startServer() throws Exception {
        StandinServer.start();
    }

    /** Each test starts from the seed data, without the access the other granted. */
    @After
    public void stopServer() {
        StandinServer.stop();
    }

    /** Owning Montana Hunting Maps (a paid access), adds Land Ownership and opens the error report of a parcel under a long press. */
    private static AppDriver reportOfAParcel() {
        StandinServer.grant(1, "products", 1, 6, 300); // the demo user, Montana Hunting Maps, paid, 300 days
        AppDriver app = loggedIn();
        app.waitFor("the access", () -> app.activity.getLayerInfo(10) != null && app.activity.getLayerInfo(10).isPurchased());
        chooseMontanaInAddLayers(app);
        if (app.find("Land Ownership") != null) { // not yet added: the layer database outlives a test
            app.clickInItem("Land Ownership", R.id.add_layer_item_thumbnail);
        }
        app.click(R.id.add_layers_top_navigation_bar_menu_button);
        app.clickInItem("Land Ownership", R.id.expandable_grid_item_thumbnail);
        if (!ONXDBUserLayer.getUserLayerWithID(10, UserDefaults.getInstance(app.activity).getInt("UserIDKey"), ONXDBHelper.getInstance()).isSelected()) {
            app.clickInItem("Land Ownership", R.id.expandable_grid_item_thumbnail);
        }
        app.click(R.id.layers_top_navigation_bar_map_button);
        app.waitFor("the layer drawn", () -> app.activity.getLayerView(10) != null && app.activity.getLayerView(10).isSelected()
                && served("maps.example/arcgis/rest/services/Ownership/MapServer/export"));

        longPressAt(app, -114.08, 46.915);
        app.clickInItem("Private Parcels", R.id.identify_feature_data_error);
        app.clickText("Report");
        app.waitFor("the report dialog", () -> app.find("Submit") != null);
        return app;
    }

    @Test
    public void parcelErrorReportedFromALongPressReachesSupport() {
        AppDriver app = reportOfAParcel();
        ((TextView) app.dialog().findViewById(R.id.report_error_additional_info_input)).setText("Fence moved north");
        app.clickText("Submit");

        app.waitFor("the thanks", () -> app.find("Your error has been submitted to our mapping team for review.") != null);
        String ticket = StandinServer.tickets().get(0).get("description").getAsString();
        assertTrue(ticket, ticket.contains("OwnerName: Clark Fork Ranch LLC") && ticket.contains("Fence moved north"));
    }

    @Test
    public void aReplyThatArrivesAfterTheScreenTurnedLeavesTheAppRunning() {
        AppDriver app = reportOfAParcel();
        AlertDialog dialog = (AlertDialog) app.dialog();
        ((TextView) dialog.findViewById(R.id.report_error_additional_info_input)).setText("Fence moved north");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.activity.recreate(); // before the support service answers

        app.waitFor("the ticket", () -> !StandinServer.tickets().isEmpty());
        app.idle();
    }

    @Test
    public void parcelErrorReportWithoutAdditionalInformationSaysSoAndSendsNothing() {
        AppDriver app = reportOfAParcel();
        app.clickText("Submit");

        assertEquals("Please enter Additional Information", ShadowToast.getTextOfLatestToast());
        assertTrue(app.find("Submit") != null);
        assertTrue(StandinServer.tickets().isEmpty());
    }
}
