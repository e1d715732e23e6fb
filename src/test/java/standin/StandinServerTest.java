package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galrotra.coredata.ONXConstants;
import com.galrotra.xgps.ONXAppConstants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import briritia.com.coredatasecuritylibrary.SecurityApi;
import briritia.com.coredatasecuritylibrary.SecurityUtils;

/** The stand-in server, reached by the names the app fixes (hosts file) over TLS it trusts (trust store). */
@RunWith(RobolectricTestRunner.class)
public class StandinServerTest {

    private static final String DEVICE = "standin-test-device";
    private static String apiKey;

    /** After Robolectric has set up the JVM's TLS provider (see StandinServer.start). */
    @Before
    public void startServer() throws Exception {
        StandinServer.start();
        // The key is read by constant name from the app class, so the headers match whatever key
        // that app was built with.
        apiKey = StandinServer.appConstant("galrotra.xgps.XgpsApplication", "API_KEY");
    }

    @AfterClass
    public static void stopServer() {
        StandinServer.stop();
    }

    /** The app refuses network calls on the main thread. */
    static <T> T offMainThread(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The wait is at most 60 seconds, and a timeout throws TimeoutException. An assertion
            // that fails inside the call reaches the test wrapped in an ExecutionException, so the
            // test still fails.
            return executor.submit(call).get(60, TimeUnit.SECONDS);
        } finally {
            // This runs in finally, so the worker thread is released even on a timeout or failure.
            // shutdown does not interrupt a task that is still running.
            executor.shutdown();
        }
    }

    private static HttpPost post(String method, String body) throws Exception {
        // The method name becomes the last path segment, for example CONNECTION_URL +
        // "/GetBasemaps".
        HttpPost post = new HttpPost(ONXAppConstants.CONNECTION_URL + "/" + method);
        post.setHeader("Content-Type", "application/json; charset=UTF-8");
        post.setHeader("AppVersion", "1.0");
        post.setHeader("AppName", "xgps");
        // The secret depends on the device id: it is the md5 of the server secret followed by
        // DEVICE, the same value that is sent as UUID.
        post.setHeader("AppSecret", SecurityUtils.md5(ONXConstants.kONXServerSecret + DEVICE));
        post.setHeader("UUID", DEVICE);
        post.setHeader("ApiKey", apiKey);
        post.setEntity(new StringEntity(body, "UTF-8"));
        return post;
    }

    @Test
    public void tokenHandshakeThenCheckedCallsThroughSecurityApi() throws Exception {
        SecurityApi api = new SecurityApi("1.0", "xgps", ONXConstants.kONXServerSecret, DEVICE, apiKey,
                StandinServer.appConstant("galrotra.xgps.XgpsApplication", "RSA_PUBLIC_KEY"), null, ONXAppConstants.CONNECTION_URL, true, RuntimeEnvironment.getApplication());
        offMainThread(() -> {
            HttpPost post = post("GetBasemaps", "{\"BasemapsRequest\":{\"UserID\":-1}}");
            // The request must already have its final body and headers, because applyToRequest
            // signs it as it stands.
            assertTrue("token handshake", api.applyToRequest(post));
            HttpResponse response = api.getDefaultHttpClient().execute(post);
            String body = EntityUtils.toString(response.getEntity());
            assertTrue("response checksum", api.validateResponse(response.getAllHeaders(), body));
            // The payload sits under Result.BasemapResponse, which holds parallel Basemaps and
            // BasemapIDs arrays of equal length.
            JsonObject result = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("Result").getAsJsonObject("BasemapResponse");
            assertEquals(3, result.getAsJsonArray("Basemaps").size());
            assertEquals(3, result.getAsJsonArray("BasemapIDs").size());

            // The server checks the request checksum: a body changed after signing is refused.
            HttpPost forged = post("GetBasemaps", "{\"BasemapsRequest\":{\"UserID\":-1}}");
            assertTrue(api.applyToRequest(forged));
            // The signature was computed for UserID -1, but the body now sent carries UserID 1, so
            // the request checksum no longer matches.
            forged.setEntity(new StringEntity("{\"BasemapsRequest\":{\"UserID\":1}}", "UTF-8"));
            HttpResponse refused = api.getDefaultHttpClient().execute(forged);
            // The refusal is seen through the response, which must fail validateResponse, rather
            // than through an exception from execute.
            assertFalse(api.validateResponse(refused.getAllHeaders(), EntityUtils.toString(refused.getEntity())));
            return null;
        });
    }

    @Test
    public void mapServicesAnswerUnderTheNamesTheAppUses() throws Exception {
        offMainThread(() -> {
            String service = "https://maps.example/arcgis/rest/services/Topo/MapServer";
            JsonObject info = JsonParser.parseString(get(service + "?f=json")).getAsJsonObject();
            // The service is expected to describe 17 tile levels of detail.
            assertEquals(17, info.getAsJsonObject("tileInfo").getAsJsonArray("lods").size());
            BufferedImage tile;
            // In the ArcGIS REST tile path the segments are level, row and column, so this is
            // level 6, row 22, column 11.
            try (InputStream in = new URL(service + "/tile/6/22/11").openStream()) {
                tile = ImageIO.read(in);
            }
            assertEquals(256, tile.getWidth());
            assertEquals(tile.getRGB(16, 16), tile.getRGB(240, 240)); // the tile's colour between its grid lines

            JsonObject find = JsonParser.parseString(get("https://maps.example/arcgis/rest/services/Ownership/MapServer/find"
                    + "?searchText=ranch&searchFields=Owner,OwnerName&sr=4326&f=json")).getAsJsonObject();
            // This searches the text "ranch" over the Owner and OwnerName fields with results in
            // WGS84 (4326), and checks the value of the first match.
            assertEquals("Clark Fork Ranch LLC", find.getAsJsonArray("results").get(0).getAsJsonObject().get("value").getAsString());

            JsonObject geocode = JsonParser.parseString(get("https://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer"
                    + "/findAddressCandidates?SingleLine=Missoula%2C+MT&f=json")).getAsJsonObject();
            JsonObject location = geocode.getAsJsonArray("candidates").get(0).getAsJsonObject().getAsJsonObject("location");
            // Only the longitude is checked, to within 1e-6 degrees.
            assertEquals(-113.994, location.get("x").getAsDouble(), 1e-6);

            assertNotNull(get("http://www.google.com/"));
            return null;
        });
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The whole stream is read with readAllBytes, which needs Java 9 or later, and decoded
            // as UTF-8 whatever charset the server declares.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
