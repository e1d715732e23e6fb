package galrotra.xgps;

import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.coredataloader.HeartBeat;
import com.galrotra.xgps.dialogs.ExpiredPurchasableDialogFragment;
import com.galrotra.xgps.dialogs.ExpiringTrialDialogFragment;
import com.galrotra.xgps.dialogs.OverlayDialogFragment;
import com.galrotra.xgps.dialogs.SelectTrialDialogFragment;
import com.galrotra.xgps.utils.DeviceLoginLogoutService;
import com.galrotra.xgps.utils.Utils;
import standin.StandinServer;

/**
 * Drives the program from its start, as a user would: XgpsActivity under Robolectric against the
 * stand-in server (which a test starts in its @Before), clicks and typed text by view id.
 */
public final class AppDriver {

    public final XgpsActivity activity;

    /** Starts the stand-in server for a test, and forgets what an earlier test's app left in static state. */
    public static void startServer() throws Exception {
        StandinServer.start();
        // The FileProvider keeps the roots of the first app that used it (an earlier test's files folder).
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Stops the server, so that the next test starts from the seed data, and the device checks of this test's app. */
    public static void stopServer() {
        StandinServer.stop();
        // The device-check service is a singleton with its own timer: the next test's app gets a new one.
        DeviceLoginLogoutService service = ReflectionHelpers.getStaticField(DeviceLoginLogoutService.class, "instance");
        if (service != null) {
            service.stopChecks();
            ReflectionHelpers.setStaticField(DeviceLoginLogoutService.class, "instance", null);
        }
        // The core-data loader keeps the context of the first app that used it (its settings say the ICD is loaded)
        // and that app's heartbeats; Utils keeps its context.
        CoreDataLoader loader = ReflectionHelpers.getStaticField(CoreDataLoader.class, "instance");
        if (loader != null) {
            loader.getHeartbeats().values().forEach(HeartBeat::pauseHearBeat);
            ReflectionHelpers.setStaticField(CoreDataLoader.class, "instance", null);
        }
        Utils.context = null;
    }

    public AppDriver() {
        this(null);
    }

    /** Starts the program from this launch intent (an app link, say), or from the launcher's if null. */
    public AppDriver(Intent intent) {
        activity = Robolectric.buildActivity(XgpsActivity.class, intent).setup().get();
        idle();
    }

    /** Runs what the main thread has queued, giving the app's worker threads time in between. */
    public void idle() {
        for (int i = 0; i < 5; i++) {
            step();
            sleep(20);
        }
    }

    /** One turn of the main thread, then a frame drawn as the display would (the map asks for tiles as it draws). */
    private void step() {
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Idles until the condition holds, for at most 60 s (a loaded machine is slow). */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            step();
            sleep(50);
        }
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    public boolean shows(int id) {
        View view = view(id);
        return view != null && view.isShown();
    }

    public void click(int id) {
        waitFor("view " + activity.getResources().getResourceEntryName(id), () -> shows(id));
        view(id).performClick();
        idle();
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** The shown view with exactly this text: in the dialog in front, else in the window, else in another shown dialog. */
    public View find(String text) {
        Dialog front = ShadowDialog.getLatestDialog();
        View found = front != null && front.isShowing() ? withText(front.getWindow().getDecorView(), text) : null;
        if (found == null) {
            found = withText(activity.getWindow().getDecorView(), text);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (found == null && dialog.isShowing()) {
                found = withText(dialog.getWindow().getDecorView(), text);
            }
        }
        return found;
    }

    /**
     * The shown dialog in front that a step of the test opened: the trial offer and the expiry notices, which
     * the map puts up on its own whenever the access reply comes, and the first-use hints are passed over.
     */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !unasked(activity.getSupportFragmentManager(), shown.get(i))) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static boolean unasked(FragmentManager manager, Dialog dialog) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof SelectTrialDialogFragment || fragment instanceof ExpiredPurchasableDialogFragment
                    || fragment instanceof ExpiringTrialDialogFragment || fragment instanceof OverlayDialogFragment
                    ? ((DialogFragment) fragment).getDialog() == dialog
                    : fragment.isAdded() && unasked(fragment.getChildFragmentManager(), dialog)) {
                return true;
            }
        }
        return false;
    }

    /** Taps what shows the text as a finger would: the nearest view that takes clicks, or the list item around it. */
    public void clickText(String text) {
        waitFor("\"" + text + "\"", () -> find(text) != null);
        View view = find(text);
        while (view != null) {
            if (view.hasOnClickListeners() || view instanceof CompoundButton) {
                view.performClick();
                break;
            }
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        idle();
    }

    /** Clicks the view with the given id in the list item that shows the given text. */
    public void clickInItem(String text, int id) {
        waitFor("text " + text, () -> find(text) != null);
        View item = find(text);
        while (item.findViewById(id) == null) {
            item = (View) item.getParent();
        }
        item.findViewById(id).performClick();
        idle();
    }

    private static View withText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /** Logs in on the account screen with an account the stand-in server holds. */
    public void logIn(String name, String password) {
        click(R.id.fragment_account_show_login);
        type(R.id.account_login_name, name);
        type(R.id.account_password, password);
        click(R.id.account_login_button);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
