// Stand-in server (tests and local runs only, not part of the app). It stands in for the remote side
// of the app: the maker's CoreData API (https://server.example/CoreData, CoreData.java), the map, tile
// and geocode services the layers and the search use, the support-ticket API, the speed-test images
// and the online probe (MapServices.java). It answers https on 443 and http on 80 of 127.0.0.1; the
// names the app fixes reach it through the hosts file beside this package (-Djdk.net.hosts.file) and
// its certificate (standin.p12, password "standin") is trusted as the JVM trust store. Data: seed.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandinServer {

    /** Where seed.json, standin.p12 and private-pkcs8.b64 are: -Dstandin.dir, else stubs/server. */
    static final File DIR = new File(System.getProperty("standin.dir", "stubs/server"));
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private static HttpsServer https;
    private static HttpServer http;
    private static ExecutorService pool;
    private static CoreData coreData;
    private static MapServices maps;
    /** Host and path of every request served, in order, for the tests to read. */
    private static final List<String> served = new CopyOnWriteArrayList<>();

    private StandinServer() {
    }

    /** Starts https on 443 and http on 80 of 127.0.0.1 with the seed data; does nothing if running. */
    public static synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        JsonObject seed = JsonParser.parseString(Files.readString(new File(DIR, "seed.json").toPath())).getAsJsonObject();
        maps = new MapServices(seed);
        coreData = new CoreData(seed, maps);
        served.clear();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "standin.p12"))) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        // Under Robolectric the JVM's TLS is Conscrypt (the JDK's own TLS fails beside it): start from a test's @Before.
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext ssl = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        // Another loopback address (with a hosts file that points there) lets two test runs share a machine.
        InetAddress loopback = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        for (HttpServer server : new HttpServer[] {secure, plain}) {
            server.createContext("/", StandinServer::handle);
            server.setExecutor(pool);
            server.start();
        }
        https = secure;
        http = plain;
    }

    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            http.stop(0);
            pool.shutdownNow();
            https = null;
            http = null;
        }
    }

    /** Host and path of every request served since the server started. */
    public static List<String> served() {
        return served;
    }

    /** Test switch: while on, the CoreData method answers with an "Error" reply. */
    public static void fail(String method, boolean on) {
        if (on) {
            CoreData.FAILING.add(method);
        } else {
            CoreData.FAILING.remove(method);
        }
    }

    /** Test hook: sets a field of a catalogue object (seed.json collection and id), or the Name or Data of a user content ("contents"), dated now. */
    public static void change(String collection, int id, String field, String value) {
        coreData.change(collection, id, field, value);
    }

    /** Test hook: gives a user access to a product or membership ("products", "memberships" and id), ending in days from now. */
    public static void grant(int userId, String collection, int id, int subscriptionType, int days) {
        coreData.grant(userId, collection, id, subscriptionType, days);
    }

    /** Test hook: user content that another device exported (ExportUserContent body, the app's name). */
    public static void export(JsonObject request, String appName) throws Exception {
        coreData.export(request, appName);
    }

    /** Test hook: the support tickets posted since the server started (subject, description, requester). */
    public static List<JsonObject> tickets() {
        return maps.tickets();
    }

    /** Test hook: adds a catalogue object (seed.json collection, the object as JSON), dated now. */
    public static void add(String collection, String json) {
        coreData.add(collection, json);
    }

    /** Runs the server on its own until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on https://127.0.0.1:443 and http://127.0.0.1:80 (data from " + DIR + ")");
        Thread.currentThread().join();
    }

    /** One HTTP request, read in full. */
    static final class Req {
        final String method;
        final String host;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final byte[] body;
        private final HttpExchange exchange;

        Req(HttpExchange exchange) throws Exception {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
            path = exchange.getRequestURI().getPath();
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            parseForm(exchange.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name.toLowerCase(Locale.US));
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(Locale.US),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** One HTTP reply. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", ascii(GSON.toJson(value)).getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int status, String type, String text) {
        return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply notFound() {
        return text(404, "text/plain", "Not found");
    }

    private static void handle(HttpExchange exchange) {
        try {
            Req req = new Req(exchange);
            served.add(req.host + req.path);
            Reply reply;
            if (req.host.equals("server.example") && req.path.startsWith("/CoreData/")) {
                reply = coreData.handle(req);
            } else if (req.host.equals("www.google.com") && req.path.equals("/")) {
                reply = text(200, "text/html", "<html><body>online</body></html>");
            } else {
                reply = maps.handle(req);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            boolean head = req.method.equals("HEAD");
            exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(reply.body);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the reply had already started
            }
        } finally {
            exchange.close();
        }
    }

    // ---- helpers shared by the services ----

    /** JSON text with every non-ASCII character escaped, so its bytes are the same in any charset. */
    static String ascii(String json) {
        StringBuilder out = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The app's date form: yyyy-MM-dd'T'HH:mm:ss'Z' in UTC. */
    static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static Date parseDate(String text) throws Exception {
        if (text.matches("\\d+")) {
            return new Date(Long.parseLong(text));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }

    /** Now, to the second (the precision of the app's dates). */
    static Date now() {
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    /** A public static String constant of an app class, read when the server starts. */
    static String appConstant(String className, String field) throws Exception {
        return (String) Class.forName(className).getField(field).get(null);
    }
}
