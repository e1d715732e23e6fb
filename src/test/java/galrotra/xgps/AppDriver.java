package galrotra.xgps;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Drives the program from its start, as a user would: XgpsActivity under Robolectric against the
 * stand-in server (which a test starts in its @Before), clicks and typed text by view id.
 */
public final class AppDriver {

    public final XgpsActivity activity;

    public AppDriver() {
        activity = Robolectric.buildActivity(XgpsActivity.class).setup().get();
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

    /** Idles until the condition holds, for at most 30 s. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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
