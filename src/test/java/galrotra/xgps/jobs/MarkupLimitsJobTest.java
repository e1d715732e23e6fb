package galrotra.xgps.jobs;

import static galrotra.xgps.jobs.MarkupJobsTest.THREE_TAPS;
import static galrotra.xgps.jobs.MarkupJobsTest.confirm;
import static galrotra.xgps.jobs.MarkupJobsTest.draw;
import static galrotra.xgps.jobs.MarkupJobsTest.later;
import static galrotra.xgps.jobs.MarkupJobsTest.onTheMap;
import static galrotra.xgps.jobs.MarkupJobsTest.saved;
import static galrotra.xgps.jobs.MarkupJobsTest.tap;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galrotra.xgps.markupsshare.ONXMarkupManager;
import com.galrotra.xgps.store.ONXStandardPurchaseFlowFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galrotra.xgps.AppDriver;
import galrotra.xgps.R;
import standin.StandinServer;

/** What creating a markup refuses (a JVM of its own: the Basic account and its markups stay with the app's state). */
@RunWith(RobolectricTestRunner.class)
public class MarkupLimitsJobTest {

    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void stopServer() {
        // Pauses the activity of the driver held in MarkupJobsTest.started before the server goes
        // down.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(MarkupJobsTest.started.activity);
        AppDriver.stopServer();
    }

    @Test
    public void createChecksNoIconsInvalidGeometryEmptyNameAndTheLimit() {
        StandinServer.fail("GetIconTypes", true); // no waypoint icons come down
        StandinServer.grant(1, "memberships", 3, 2, -1); // a trial of the membership that has ended: a Basic account
        AppDriver app = onTheMap();
        // Waits until the manager has stopped downloading icons, so the point-symbol tap below
        // meets the failed download and not one still running.
        app.waitFor("the failed icon download", () -> !ONXMarkupManager.getInstance(app.activity).isIconsDownloading());
        app.click(R.id.map_top_navigation_bar_markups_off_button);
        later(app);
        app.click(R.id.markups_menu_point_symbol);
        app.waitFor("the no-icons message", () -> app.find("No Waypoint Icons") != null);
        app.dialog().dismiss();

        // One tap gives a line of a single point, which the app refuses with the message awaited
        // below.
        draw(app, R.id.markups_menu_type_line, new float[][] {{100, 100}});
        app.waitFor("the invalid line message", () -> app.find("A line needs at least two points.") != null);
        app.dialog().dismiss();

        tap(app, 200, 200); // the sketch goes on: a second point
        app.click(R.id.floating_save_button);
        ((TextView) app.dialog().findViewById(R.id.enter_text_dialog_text)).setText("");
        // The name field was emptied just above, so confirming makes the app name the line itself,
        // with a name beginning "LINE ".
        confirm(app);
        app.waitFor("the line under its default name", () -> saved(app).size() == 1 && saved(app).get(0).getName().startsWith("LINE "));

        // A Basic account keeps three markups: the fourth leads to the store.
        draw(app, R.id.markups_menu_type_line, THREE_TAPS);
        // Together with the saved line, these two three-point lines make three markups, the Basic
        // account's limit.
        draw(app, R.id.markups_menu_type_line, THREE_TAPS);
        app.click(R.id.map_top_navigation_bar_markups_off_button);
        later(app);
        app.click(R.id.markups_menu_type_line);
        app.waitFor("the store", () -> app.activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ONXStandardPurchaseFlowFragment));
        // The refused fourth line leaves the saved count at three.
        assertEquals(3, saved(app).size());
    }
}
