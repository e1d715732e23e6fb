/*
 * Sends the app's own log-in and basemaps requests through ONXConnector to StandinServer and
 * checks the status codes and results. A wrong password gives an API error. The right one gives
 * the demo user, whose logged devices include this device's id. Basemaps gives three layers, and a
 * second call still gives three. The server starts before each test and stops once, after the
 * class.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.layer.ONXBasemapsRequest;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.user.ONXLoginRequest;
import com.galrotra.coredata.user.ONXUser;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log-in and basemaps through the app's own requests and connector (set up by the Application class). */
@RunWith(RobolectricTestRunner.class)
public class CoreDataRoundTripTest {

    /** After Robolectric has set up the JVM's TLS provider (see StandinServer.start). */
    @Before
    public void startServer() throws Exception {
        StandinServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    /**
     * Makes the request synchronous and sends it through StandinServerTest.offMainThread; the
     * callback keeps the result in an AtomicReference that is read once the call returns, and
     * stays null if the callback never runs.
     */
    private static ONXResponse send(ONXRequest request) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<ONXResponse> response = new AtomicReference<>();
        request.setSynchronous(true);
        StandinServerTest.offMainThread(() -> {
            request.send(ONXConnector.getInstance(), (r, result) -> response.set(result), context);
            return null;
        });
        return response.get();
    }

    @Test
    public void loginThenBasemaps() throws Exception {
        // A wrong password must give an API error, not a failed connection.
        assertEquals(ONXResponseStatus.ONXResponseStatusAPIError, send(new ONXLoginRequest("demo", "wrong")).getStatusCode());

        ONXResponse login = send(new ONXLoginRequest("demo", "demo123"));
        assertEquals(login.getError(), ONXResponseStatus.ONXResponseStatusSuccess, login.getStatusCode());
        ONXUser user = (ONXUser) login.getResult();
        assertEquals("demo", user.getLoginName());
        // Logging in registers this device's id with the user.
        assertTrue(user.getLoggedDevices().contains(ONXConnector.getInstance().getDeviceUuid()));

        ONXResponse basemaps = send(new ONXBasemapsRequest(user.getUserID()));
        assertEquals(basemaps.getError(), ONXResponseStatus.ONXResponseStatusSuccess, basemaps.getStatusCode());
        @SuppressWarnings("unchecked")
        List<ONXLayer> layers = (List<ONXLayer>) basemaps.getResult();
        // Three basemap layers are expected from the server's data on the first call.
        assertEquals(3, layers.size());

        // The second call is a delta from the stored date: nothing changed, the stored basemaps remain.
        ONXResponse again = send(new ONXBasemapsRequest(user.getUserID()));
        assertEquals(ONXResponseStatus.ONXResponseStatusSuccess, again.getStatusCode());
        assertEquals(3, ((List<?>) again.getResult()).size());
    }
}
