/*
 * Builds the app's TSMapView under Robolectric and initializes it with proxy listeners that record
 * every call. It checks that mapDidLoad is reported only after the main looper runs its queued
 * work, and checks the resulting layer stack, spatial reference and hidden layers. The connection
 * timer is stopped, scheduled again and stopped again, so it ends the test stopped.
 */
package com.briritia.neotreksgrid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.tsmarkups.MarkupMenuDelegate;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The map stand-in's life cycle through the app's own map view start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TSMapViewStartTest {

    @Test
    public void theMapLoadsOnTheUiThreadAfterInitialize() {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // Done here as XgpsApplication does at start, because the test runs with a plain
        // Application instead of the app's own.
        DatabaseHelper.setContext(RuntimeEnvironment.getApplication());
        TSMapView map = new TSMapView(RuntimeEnvironment.getApplication());
        // Gives the view a nonzero 800 x 600 size, since no layout pass runs in the test.
        map.layout(0, 0, 800, 600);
        map.initialize(stub(TSMapView.ITSMapViewListener.class, calls), stub(MarkupMenuDelegate.class, calls));
        // Nothing has run the main looper yet, so this shows the load callback is posted rather
        // than called inside initialize.
        assertFalse(calls.contains("mapDidLoad"));

        // The status events of the dummy, internal and grid layers and of the map follow.
        shadowOf(getMainLooper()).idle();
        map.stopConnectionTimer();
        // The app stops the connection timer on pause and schedules it again on resume.
        map.scheduleConnectionTimer();
        map.stopConnectionTimer();
        assertTrue(calls.toString(), calls.contains("mapDidLoad"));
        // Seven layers in all, with the dummy layer at index 0.
        assertEquals(7, map.getLayers().length);
        assertSame(map.getDummyLayer(), map.getLayers()[0]);
        // 102100 is the web-Mercator id that the other map tests also expect.
        assertEquals(102100, map.getSpatialReference().getID());
        assertFalse(map.getGRID().isVisible());
        assertFalse(map.getSketchGraphicsLayer().isVisible());
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, List<String> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            Class<?> r = method.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == double.class ? (Object) 0.0 : null;
        });
    }
}
