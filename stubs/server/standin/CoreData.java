// Stands in for the app maker's CoreData API (ONXAppConstants.CONNECTION_URL, https://server.example/CoreData):
// the token handshake and checksums that briritia.com.coredatasecuritylibrary.SecurityApi and TokenRequest
// implement on the app's side, and every method the app's request classes (com.galrotra.coredata) call, over
// accounts, devices, access, user content and a catalogue held in memory (seeded from seed.json).
package standin;

import static standin.StandinServer.date;
import static standin.StandinServer.json;
import static standin.StandinServer.md5;
import static standin.StandinServer.now;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

final class CoreData {

    private static final int TOKEN_SECONDS = 3600;
    /** Trials per account or device; the app offers an automatic trial while TrialCount is below this. */
    private static final int TRIAL_LIMIT = 3;
    private static final int TRIAL_MAX_DAYS = 14;
    private static final int TRIAL_EXTENSION_DAYS = 7;
    private static final int PAID_SUBSCRIPTION_TYPE_TRIAL = 2;
    private static final int TASK_SUCCEEDED = 3;
    private static final String ATTACHMENTS = "https://server.example/CoreData/attachments/";

    /** Method, catalogue collection, result key, list key, ids key (null: the reply has no id list). */
    private static final String[][] DELTAS = {
        {"GetBasemaps", "basemaps", "BasemapResponse", "Basemaps", "BasemapIDs"},
        {"GetBundles", "bundles", "BundleResponse", "Bundles", "BundleIDs"},
        {"GetProducts", "products", "ProductResponse", "Products", "ProductIDs"},
        {"GetMemberships", "memberships", "MembershipsResponse", "Memberships", "MembershipIDs"},
        {"GetTags", "tags", "TagsResponse", "Tags", "TagIDs"},
        {"GetTutorials", "tutorials", "TutorialsResponse", "Tutorials", "TutorialIDs"},
        {"GetIconTypes", "iconTypes", "IconTypesResponse", "IconTypes", null},
        {"GetSortLists", "sortLists", "SortListsResponse", "SortLists", null}};
    /** The ICD sections: section name and the method whose full reply it holds. */
    private static final String[][] ICD_SECTIONS = {{"ProductsRequest", "GetProducts"}, {"TagsRequest", "GetTags"},
        {"BasemapsRequest", "GetBasemaps"}, {"BundlesRequest", "GetBundles"}, {"MembershipsRequest", "GetMemberships"},
        {"SortListsRequest", "GetSortLists"}};
    private static final Map<String, String> ID_KEYS = Map.of("basemaps", "LayerID", "layers", "LayerID", "bundles", "BundleID",
            "products", "ProductID", "memberships", "MembershipID", "tags", "TagID", "tutorials", "TutorialID",
            "iconTypes", "IconTypeID", "sortLists", "Type");

    /** Methods switched to fail (StandinServer.fail). */
    static final Set<String> FAILING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final String secret;
    private final String apiKey;
    private final PrivateKey privateKey;
    private final MapServices maps;
    private final JsonObject receipts;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, List<Item>> catalogue = new HashMap<>();
    private final List<Access> accessRecords = new ArrayList<>();
    private final Map<Integer, Content> contents = new LinkedHashMap<>();
    private final Map<String, String> icdKeys = new HashMap<>();
    private int nextSubscriptionId = 1;

    CoreData(JsonObject seed, MapServices maps) throws Exception {
        this.maps = maps;
        secret = StandinServer.appConstant("com.galrotra.coredata.ONXConstants", "kONXServerSecret");
        apiKey = StandinServer.appConstant("galrotra.xgps.XgpsApplication", "API_KEY");
        String pem = Files.readString(StandinServer.DIR.toPath().resolve("private-pkcs8.b64")).replaceAll("(?m)^#.*$", "");
        byte[] pkcs8 = Base64.getMimeDecoder().decode(pem.trim());
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        receipts = seed.getAsJsonObject("receipts");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = new User(u.get("UserID").getAsInt(), str(u, "LoginName"), str(u, "Password"), str(u, "Email"), str(u, "DisplayName"));
            users.put(user.id, user);
        }
        Date seeded = new Date(now().getTime() - 86_400_000L);
        for (String name : ID_KEYS.keySet()) {
            List<Item> items = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray(name)) {
                items.add(new Item(e.getAsJsonObject(), ID_KEYS.get(name), seeded));
            }
            catalogue.put(name, items);
        }
    }

    // ---- transport and security ----

    synchronized StandinServer.Reply handle(StandinServer.Req req) throws Exception {
        String method = req.path.substring("/CoreData/".length());
        if (req.method.equals("GET")) {
            return resource(method);
        }
        String uuid = req.header("UUID");
        if (!apiKey.equals(req.header("ApiKey")) || uuid == null || !md5(secret + uuid).equals(req.header("AppSecret"))) {
            return json(403, error("Unknown application."));
        }
        String body = new String(req.body, StandardCharsets.UTF_8).replace("\r", "").replace("\n", "");
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        JsonElement in = root.size() == 1 ? root.entrySet().iterator().next().getValue() : root;
        if (method.equals("GetAccessToken")) {
            return newToken(in.getAsJsonObject(), uuid);
        }
        String token = req.header("AccessToken");
        String uid = req.header("UID");
        Session session = token == null ? null : sessions.get(token);
        if (session == null || uid == null || !session.uuid.equals(uuid)
                || !checksum(session, body.getBytes(StandardCharsets.UTF_8), uid).equals(req.header("CheckSum"))
                || !session.uids.add(uid)) {
            return json(401, error("Invalid access token or checksum."));
        }
        if (method.equals("RefreshToken")) {
            return refreshToken(session, in.getAsJsonObject(), uid);
        }
        if (session.expires < System.currentTimeMillis()) {
            return json(401, error("The access token has expired."));
        }
        if (method.equals("GetICD")) {
            byte[] icd = icd();
            StandinServer.Reply reply = new StandinServer.Reply(200, "application/octet-stream", icd)
                    .header("Content-Disposition", "attachment; filename=" + icdName());
            return signed(session, uid, reply, Base64.getEncoder().encodeToString(icd).getBytes(StandardCharsets.US_ASCII));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("LastResponseUpdateDate", date(now()));
        try {
            reply.add("Result", call(method, in.isJsonObject() ? in.getAsJsonObject() : new JsonObject(), session, req.header("AppName")));
        } catch (ApiError e) {
            reply.addProperty("Error", e.getMessage());
        }
        StandinServer.Reply out = json(200, reply);
        return signed(session, uid, out, out.body);
    }

    private StandinServer.Reply newToken(JsonObject in, String uuid) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        JsonObject hash = JsonParser.parseString(new String(rsa.doFinal(Base64.getDecoder().decode(str(in, "Data"))), StandardCharsets.UTF_8))
                .getAsJsonObject();
        if (!apiKey.equals(str(in, "ApiKey")) || !secret.equals(str(hash, "AppSecret")) || !uuid.equals(str(hash, "UDID"))
                || str(hash, "CNonce") == null) {
            return json(403, error("Invalid token request."));
        }
        Session session = new Session(str(hash, "CNonce"), uuid);
        issueTokens(session);
        return tokenReply(session, "GetAccessTokenResponse", "0");
    }

    private StandinServer.Reply refreshToken(Session session, JsonObject in, String uid) throws Exception {
        JsonObject hash = JsonParser.parseString(aes(Cipher.DECRYPT_MODE, str(in, "Data"), session.cNonce)).getAsJsonObject();
        if (!apiKey.equals(str(in, "ApiKey")) || !session.refreshToken.equals(str(hash, "RefreshToken"))
                || !secret.equals(str(hash, "AppSecret")) || !uid.equals(str(hash, "UID"))) {
            return json(403, error("Invalid refresh request."));
        }
        sessions.remove(session.token);
        issueTokens(session);
        return tokenReply(session, "RefreshTokenResponse", uid);
    }

    private void issueTokens(Session session) {
        session.token = randomHex();
        session.refreshToken = randomHex();
        session.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        sessions.put(session.token, session);
    }

    private StandinServer.Reply tokenReply(Session session, String name, String uid) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("AccessToken", session.token);
        data.addProperty("RefreshToken", session.refreshToken);
        data.addProperty("Expiration", TOKEN_SECONDS);
        JsonObject reply = new JsonObject();
        reply.addProperty("LastResponseUpdateDate", date(now()));
        reply.add("Result", obj(name, obj("Data", aes(Cipher.ENCRYPT_MODE, data.toString(), session.cNonce))));
        StandinServer.Reply out = json(200, reply);
        return signed(session, uid, out, out.body);
    }

    private StandinServer.Reply signed(Session session, String uid, StandinServer.Reply reply, byte[] checked) {
        return reply.header("AccessToken", session.token).header("UID", uid).header("CheckSum", checksum(session, checked, uid));
    }

    /** md5(AccessToken + md5(payload) + md5(secret + cNonce) + UID), as SecurityApi computes it. */
    private String checksum(Session session, byte[] payload, String uid) {
        return md5(session.token + md5(payload) + md5(secret + session.cNonce) + uid);
    }

    /** AES/CBC/PKCS5 with key SHA-256(password) and a zero IV, base64 without line breaks (AESEncryptor). */
    static String aes(int mode, String text, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    // ---- methods ----

    private JsonObject call(String method, JsonObject in, Session session, String appName) throws Exception {
        if (FAILING.contains(method)) {
            throw new ApiError("The method is switched to fail.");
        }
        for (String[] delta : DELTAS) {
            if (delta[0].equals(method)) {
                return deltaReply(delta, dateOrNull(in, "UpdateDate"), session.cNonce);
            }
        }
        switch (method) {
            case "Login": {
                String login = str(in, "LoginName");
                for (User user : users.values()) {
                    if (login != null && (login.equalsIgnoreCase(user.login) || login.equalsIgnoreCase(user.email))
                            && user.password.equals(str(in, "Password"))) {
                        user.devices.add(session.uuid);
                        user.updated = now();
                        return obj("UserResponse", userJson(user));
                    }
                }
                throw new ApiError("Invalid user name or password.");
            }
            case "CreateAccount": {
                String email = str(in, "Email");
                String first = str(in, "FirstName");
                String last = str(in, "LastName");
                checkEmail(email, null);
                if (first == null || first.isBlank() || last == null || last.isBlank()) {
                    throw new ApiError("First and last name are required.");
                }
                checkPassword(str(in, "Password"));
                int id = users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
                User user = new User(id, email, str(in, "Password"), email, first.trim() + " " + last.trim());
                user.devices.add(session.uuid);
                users.put(id, user);
                return obj("UserResponse", userJson(user));
            }
            case "UpdateUser": {
                User user = user(in);
                String email = str(in, "Email");
                if (email != null && !email.equalsIgnoreCase(user.email)) {
                    checkEmail(email, user);
                    user.email = email;
                }
                if (str(in, "DisplayName") != null) {
                    user.name = str(in, "DisplayName");
                }
                user.updated = now();
                return obj("UserResponse", userJson(user));
            }
            case "GetUser":
                return obj("UserResponse", userJson(user(in)));
            case "ChangePassword": {
                User user = user(in);
                if (!user.password.equals(str(in, "CurrentPassword"))) {
                    throw new ApiError("The current password is incorrect.");
                }
                checkPassword(str(in, "NewPassword"));
                user.password = str(in, "NewPassword");
                user.updated = now();
                return obj("ChangePasswordResponse", obj("Updated", true));
            }
            case "ResetPassword": {
                String email = str(in, "Email");
                boolean known = users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(String.valueOf(email)));
                if (!known) {
                    throw new ApiError("No account uses the e-mail address " + email + ".");
                }
                return obj("ResetPasswordResponse", obj("Sent", true));
            }
            case "DeviceLogin":
            case "DeviceLogout": {
                User user = users.get(integer(in, "UserID"));
                if (user != null && method.equals("DeviceLogin")) {
                    user.devices.add(session.uuid);
                } else if (user != null) {
                    user.devices.remove(session.uuid);
                }
                return obj(method + "Response", obj("Updated", user != null));
            }
            case "GetAccess":
                return accessReply(in, session);
            case "AcquireProduct":
                return acquire(in, session, false);
            case "AcquireMembership":
                return acquire(in, session, true);
            case "ExtendTrialSubscription":
                return extendTrial(in, session);
            case "GetLayerStatistics":
                return layerStatistics();
            case "GetICDSecureKey": {
                String key = icdKeys.get(str(in, "Name"));
                if (key == null) {
                    throw new ApiError("Unknown ICD file.");
                }
                return obj("GetICDSecureKeyResponse", obj("SecureKey", aes(Cipher.ENCRYPT_MODE, key, session.cNonce)));
            }
            case "GetUserContents":
                return userContents(in);
            case "GetUserContentData": {
                Content content = content(user(in), integer(in, "UserContentID"));
                JsonObject geometry = new JsonObject();
                geometry.add("Data", content.data);
                geometry.add("Attachments", attachmentUrls(content));
                return obj("CoreDataResponse", obj("value", geometry.toString()));
            }
            case "ExportUserContent":
                return exportContent(in, appName);
            case "ExportAttachment": {
                Integer guid = integer(in, "ContentGUID");
                Content content = guid == null ? null : contents.get(guid);
                if (content == null || content.deleted || str(in, "Data") == null) {
                    throw new ApiError("Unknown content.");
                }
                content.attachments.put(integer(in, "Index"), Base64.getMimeDecoder().decode(str(in, "Data")));
                return obj("ExportUserContentAttachmentResponse", obj("Stored", content.attachments.size()));
            }
            default:
                throw new ApiError("Unknown method " + method + ".");
        }
    }

    private static void checkPassword(String password) throws ApiError {
        if (!valid(password)) {
            throw new ApiError("The password must have at least 6 characters.");
        }
    }

    private static boolean valid(String password) {
        return password != null && password.length() >= 6;
    }

    private void checkEmail(String email, User self) throws ApiError {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError("Invalid email address.");
        }
        for (User user : users.values()) {
            if (user != self && (email.equalsIgnoreCase(user.email) || email.equalsIgnoreCase(user.login))) {
                throw new ApiError("An account with this email already exists.");
            }
        }
    }

    private User user(JsonObject in) throws ApiError {
        User user = users.get(integer(in, "UserID"));
        if (user == null) {
            throw new ApiError("Unknown user.");
        }
        return user;
    }

    private JsonObject userJson(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("UserID", user.id);
        o.addProperty("DisplayName", user.name);
        o.addProperty("Email", user.email);
        o.addProperty("LoginName", user.login);
        o.addProperty("Trial", accessRecords.stream().anyMatch(a -> a.owner.equals("user:" + user.id)
                && a.type == PAID_SUBSCRIPTION_TYPE_TRIAL && a.expiration.after(new Date())));
        JsonArray devices = new JsonArray();
        user.devices.forEach(devices::add);
        o.add("LoggedDevices", devices);
        o.addProperty("UpdatedDate", date(user.updated));
        return o;
    }

    // ---- catalogue ----

    private JsonObject deltaReply(String[] delta, Date since, String key) throws Exception {
        JsonArray ids = delta[4] == null ? null : new JsonArray();
        JsonObject result = new JsonObject();
        result.add(delta[3], changed(delta[1], since, key, ids));
        if (ids != null) {
            result.add(delta[4], ids);
        }
        return obj(delta[2], result);
    }

    /** The objects changed at or after since (all live ones when since is null), with UpdateType and DateUpdated. */
    private JsonArray changed(String collection, Date since, String key, JsonArray ids) throws Exception {
        JsonArray out = new JsonArray();
        for (Item item : catalogue.get(collection)) {
            if (ids != null && !item.deleted) {
                ids.add(item.id);
            }
            Date updated = updated(collection, item);
            if (since == null ? item.deleted : updated.before(since)) {
                continue;
            }
            JsonObject o = item.deleted ? obj(item.idKey, item.id) : render(collection, item, since, key);
            out.add(stamp(o, item.deleted ? 3 : since == null || !item.created.before(since) ? 1 : 2, updated));
        }
        return out;
    }

    /** UpdateType and DateUpdated on the object and on the sublayers or icons it carries. */
    private static JsonObject stamp(JsonObject o, int updateType, Date updated) {
        o.addProperty("UpdateType", updateType);
        o.addProperty("DateUpdated", date(updated));
        for (String nested : new String[] {"SubLayers", "Icons"}) {
            if (o.has(nested)) {
                o.getAsJsonArray(nested).forEach(e -> stamp(e.getAsJsonObject(), updateType, updated));
            }
        }
        return o;
    }

    /** A bundle changes with the layers it carries. */
    private Date updated(String collection, Item item) {
        Date updated = item.updated;
        if (collection.equals("bundles")) {
            for (Item layer : bundleLayers(item)) {
                updated = layer.updated.after(updated) ? layer.updated : updated;
            }
        }
        return updated;
    }

    private List<Item> bundleLayers(Item bundle) {
        List<Item> layers = new ArrayList<>();
        for (JsonElement id : bundle.data.getAsJsonArray("LayerIDs")) {
            catalogue.get("layers").stream().filter(l -> l.id == id.getAsInt() && !l.deleted).forEach(layers::add);
        }
        return layers;
    }

    private JsonObject render(String collection, Item item, Date since, String key) throws Exception {
        JsonObject o = item.data.deepCopy();
        if (collection.equals("basemaps") || collection.equals("layers")) {
            String type = str(o, "Type");
            if ("tiled cache".equals(type) || "osm".equals(type)) {
                o.addProperty("EIMD5", maps.blankTileMd5());
            }
            for (String field : new String[] {"UserName", "Password"}) {
                if (str(o, field) != null) {
                    o.addProperty(field, aes(Cipher.ENCRYPT_MODE, str(o, field), key));
                }
            }
        } else if (collection.equals("bundles")) {
            JsonArray layers = new JsonArray();
            for (Item layer : bundleLayers(item)) {
                layers.add(stamp(render("layers", layer, since, key), since == null || !layer.created.before(since) ? 1 : 2, layer.updated));
            }
            o.add("Layers", layers);
        } else if (collection.equals("iconTypes")) {
            JsonArray iconIds = new JsonArray();
            o.getAsJsonArray("Icons").forEach(icon -> iconIds.add(icon.getAsJsonObject().get("IconID")));
            o.add("IconIDs", iconIds);
        }
        return o;
    }

    /** Average tile size (KB) and response time (s) per layer, measured on the map services. */
    private JsonObject layerStatistics() throws Exception {
        JsonArray ids = new JsonArray();
        JsonArray sizes = new JsonArray();
        JsonArray times = new JsonArray();
        for (String collection : new String[] {"basemaps", "layers"}) {
            for (Item layer : catalogue.get(collection)) {
                double[] stats = layer.deleted ? null : maps.statistics(str(layer.data, "URL"));
                if (stats != null) {
                    ids.add(layer.id);
                    sizes.add(stats[0]);
                    times.add(stats[1]);
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("UpdateDate", date(now()));
        result.add("LayerIDs", ids);
        result.add("DownloadSize", sizes);
        result.add("ResponseTime", times);
        return obj("LayerStatisticsResponse", result);
    }

    private static String icdName() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "icd_production_" + day.format(new Date());
    }

    /** The full catalogue as gzipped JSON sections; layer credentials are encrypted with the file's own key. */
    private byte[] icd() throws Exception {
        String key = icdKeys.computeIfAbsent(icdName(), name -> randomHex());
        JsonObject sections = new JsonObject();
        for (String[] section : ICD_SECTIONS) {
            for (String[] delta : DELTAS) {
                if (delta[0].equals(section[1])) {
                    JsonObject o = deltaReply(delta, null, key);
                    o.addProperty("LastResponseUpdateDate", date(now()));
                    sections.add(section[0], o);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(StandinServer.ascii(sections.toString()).getBytes(StandardCharsets.US_ASCII));
        }
        return bytes.toByteArray();
    }

    synchronized void add(String collection, String json) {
        catalogue.get(collection).add(new Item(JsonParser.parseString(json).getAsJsonObject(), ID_KEYS.get(collection), now()));
    }

    synchronized void change(String collection, int id, String field, String value) {
        if (collection.equals("contents")) {
            Content content = contents.get(id);
            if (field.equals("Data")) {
                content.data = JsonParser.parseString(value).getAsJsonArray();
            } else {
                content.name = value;
            }
            content.updated = now();
            return;
        }
        for (Item item : catalogue.get(collection)) {
            if (item.id == id) {
                item.data.addProperty(field, value);
                item.updated = now();
            }
        }
    }

    synchronized void grant(int userId, String collection, int id, int type, int days) {
        accessRecords.add(new Access("user:" + userId, collection.equals("memberships"), id, type, plus(now(), 0, days), now(), null,
                nextSubscriptionId++));
    }

    /** Stores user content as the ExportUserContent call of another device of the user would. */
    synchronized void export(JsonObject request, String appName) throws ApiError {
        exportContent(request, appName);
    }

    private Item item(String collection, String field, String value) throws ApiError {
        for (Item item : catalogue.get(collection)) {
            if (!item.deleted && value != null && value.equals(str(item.data, field))) {
                return item;
            }
        }
        throw new ApiError("Unknown item " + value + ".");
    }

    StandinServer.Reply resource(String path) {
        if (path.startsWith("icons/geticon/")) {
            String link = path.substring("icons/geticon/".length());
            for (Item type : catalogue.get("iconTypes")) {
                for (JsonElement icon : type.deleted ? new JsonArray() : type.data.getAsJsonArray("Icons")) {
                    if (link.equals(str(icon.getAsJsonObject(), "Link"))) {
                        return maps.png(maps.icon(icon.getAsJsonObject().get("IconID").getAsInt()));
                    }
                }
            }
        } else if (path.matches("attachments/\\d+/\\d+\\.jpg")) {
            String[] parts = path.split("[/.]");
            Content content = contents.get(Integer.parseInt(parts[1]));
            byte[] image = content == null || content.deleted ? null : content.attachments.get(Integer.parseInt(parts[2]));
            if (image != null) {
                return new StandinServer.Reply(200, image.length > 1 && image[0] == (byte) 0x89 ? "image/png" : "image/jpeg", image);
            }
        }
        return StandinServer.notFound();
    }

    // ---- access and purchases ----

    private static String owner(Integer userId, Session session) {
        return userId != null && userId > 0 ? "user:" + userId : "device:" + session.uuid;
    }

    private JsonObject accessReply(JsonObject in, Session session) throws ApiError {
        Integer userId = integer(in, "UserID");
        if (userId != null && userId > 0) {
            user(in);
        }
        String owner = owner(userId, session);
        JsonArray data = new JsonArray();
        int trials = 0;
        Date trialExpiration = null;
        for (Access a : accessRecords) {
            if (!a.owner.equals(owner)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty(a.membership ? "MembershipID" : "ProductID", a.itemId);
            o.addProperty("UserID", userId == null ? -1 : userId);
            o.addProperty("ExpirationDate", date(a.expiration));
            o.addProperty("InAppTransactionID", a.transactionId);
            o.addProperty("SubscriptionID", a.subscriptionId);
            o.addProperty("SubscriptionType", a.type);
            o.addProperty("PurchaseDate", date(a.purchase));
            o.add("RecurringBillings", new JsonArray());
            data.add(o);
            if (a.type == PAID_SUBSCRIPTION_TYPE_TRIAL) {
                trials++;
                trialExpiration = trialExpiration == null || a.expiration.after(trialExpiration) ? a.expiration : trialExpiration;
            }
        }
        JsonObject trialData = new JsonObject();
        trialData.addProperty("TrialCount", trials);
        if (trialExpiration != null) {
            trialData.addProperty("TrialExpiration", date(trialExpiration));
        }
        JsonObject result = new JsonObject();
        result.add("AccessData", data);
        result.add("TrialData", trialData);
        return obj("GetAccessResponse", result);
    }

    /**
     * A trial (type 2, free, at most 14 days, once per item, while the owner has fewer than 3) or a paid
     * subscription, which needs a receipt the store ledger ("receipts" in seed.json) holds as paid for that item.
     */
    private JsonObject acquire(JsonObject in, Session session, boolean membership) throws Exception {
        String sku = str(in, membership ? "MembershipID" : "ProductID");
        Item item = item(membership ? "memberships" : "products", "InAppProductIdentifier", sku);
        if (!item.data.has("Enabled") || !item.data.get("Enabled").getAsBoolean()) {
            throw new ApiError("This item is not available.");
        }
        Integer userId = integer(in, "UserID");
        if (userId != null && userId > 0) {
            user(in);
        }
        String owner = owner(userId, session);
        Integer type = integer(in, "SubscriptionType");
        Date now = now();
        Date expiration;
        if (type == null) {
            throw new ApiError("The subscription type is missing.");
        } else if (type == PAID_SUBSCRIPTION_TYPE_TRIAL) {
            int months = intOr(in, "SubscriptionMonths");
            int days = intOr(in, "SubscriptionDays");
            if ((in.has("Price") && in.get("Price").getAsDouble() != 0) || months != 0 || days < 1 || days > TRIAL_MAX_DAYS) {
                throw new ApiError("Invalid trial.");
            }
            if (accessRecords.stream().anyMatch(a -> a.owner.equals(owner) && a.membership == membership && a.itemId == item.id)) {
                throw new ApiError("This item was already used.");
            }
            if (accessRecords.stream().filter(a -> a.owner.equals(owner) && a.type == PAID_SUBSCRIPTION_TYPE_TRIAL).count() >= TRIAL_LIMIT) {
                throw new ApiError("No trials left.");
            }
            expiration = plus(now, 0, days);
        } else {
            String receipt = str(in, "ReceiptData");
            JsonElement paidFor = receipt == null ? null : receipts.get(receipt);
            if (paidFor == null || !paidFor.getAsString().equals(sku)) {
                throw new ApiError("The purchase receipt could not be verified.");
            }
            receipts.remove(receipt);
            accessRecords.removeIf(a -> a.owner.equals(owner) && a.membership == membership && a.itemId == item.id);
            expiration = plus(now, intOr(item.data, "SubscriptionMonths"), intOr(item.data, "SubscriptionDays"));
        }
        accessRecords.add(new Access(owner, membership, item.id, type, expiration, now, str(in, "TransactionID"), nextSubscriptionId++));
        return accessReply(in, session);
    }

    /** The referral extension: once per trial, 7 days more. */
    private JsonObject extendTrial(JsonObject in, Session session) throws Exception {
        user(in);
        Integer subscriptionId = integer(in, "SubscriptionID");
        String owner = owner(integer(in, "UserID"), session);
        for (Access a : accessRecords) {
            if (a.owner.equals(owner) && subscriptionId != null && a.subscriptionId == subscriptionId && a.type == PAID_SUBSCRIPTION_TYPE_TRIAL) {
                if (a.extended) {
                    throw new ApiError("This trial was already extended.");
                }
                a.extended = true;
                a.expiration = plus(a.expiration.after(new Date()) ? a.expiration : now(), 0, TRIAL_EXTENSION_DAYS);
                return accessReply(in, session);
            }
        }
        throw new ApiError("No such trial.");
    }

    private static Date plus(Date date, int months, int days) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    // ---- user content ----

    private JsonObject userContents(JsonObject in) throws ApiError {
        User user = user(in);
        List<Integer> ids = ints(in, "ContentIDs");
        List<Integer> types = ints(in, "ContentTypeIDs");
        JsonArray list = new JsonArray();
        for (Content c : contents.values()) {
            if (c.userId != user.id || (!ids.isEmpty() && !ids.contains(c.id)) || (!types.isEmpty() && !types.contains(c.type))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("UserContentID", c.id);
            o.addProperty("Name", c.name);
            o.addProperty("Description", c.description);
            o.addProperty("DateUpdated", date(c.updated));
            o.addProperty("ContentType", c.type);
            o.add("Attachments", attachmentUrls(c));
            o.addProperty("Deleted", c.deleted);
            o.addProperty("TaskStatus", TASK_SUCCEEDED);
            o.addProperty("TaskDateUpdated", date(c.updated));
            o.addProperty("ApplicationName", c.application);
            o.addProperty("UpdateType", c.deleted ? 3 : 2);
            list.add(o);
        }
        return obj("UserContentsInfoResponse", obj("UserContents", list));
    }

    private Content content(User user, Integer id) throws ApiError {
        Content content = id == null ? null : contents.get(id);
        if (content == null || content.userId != user.id) {
            throw new ApiError("Unknown content.");
        }
        return content;
    }

    private JsonObject exportContent(JsonObject in, String appName) throws ApiError {
        User user = user(in);
        Integer type = integer(in, "Type");
        if (type == null || type < 1 || type > 5) {
            throw new ApiError("Invalid content type.");
        }
        String guid = str(in, "Guid");
        Content content;
        if (guid == null || guid.isEmpty()) {
            content = new Content(contents.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1, user.id);
            contents.put(content.id, content);
        } else {
            content = content(user, Integer.valueOf(guid));
        }
        content.name = str(in, "Name");
        content.description = str(in, "Description");
        content.type = type;
        content.data = in.has("Data") && in.get("Data").isJsonArray() ? in.getAsJsonArray("Data") : new JsonArray();
        content.deleted = in.has("DeleteContent") && in.get("DeleteContent").getAsBoolean();
        content.application = appName;
        content.attachments.clear();
        content.updated = now();
        JsonObject result = new JsonObject();
        result.addProperty("UserContentID", content.id);
        result.addProperty("DateUpdated", date(content.updated));
        return obj("ExportUserContentResponse", result);
    }

    private static JsonArray attachmentUrls(Content content) {
        JsonArray urls = new JsonArray();
        content.attachments.keySet().forEach(index -> urls.add(ATTACHMENTS + content.id + "/" + index + ".jpg"));
        return urls;
    }

    // ---- JSON helpers ----

    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            o.addProperty(key, (Boolean) value);
        } else {
            o.addProperty(key, (String) value);
        }
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = obj("Error", message);
        o.addProperty("LastResponseUpdateDate", date(now()));
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Integer integer(JsonObject o, String key) throws ApiError {
        try {
            String value = str(o, key);
            return value == null ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            throw new ApiError("Invalid " + key + ".");
        }
    }

    private static int intOr(JsonObject o, String key) throws ApiError {
        Integer value = integer(o, key);
        return value == null ? 0 : value;
    }

    private static List<Integer> ints(JsonObject o, String key) {
        List<Integer> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            o.getAsJsonArray(key).forEach(e -> out.add(e.getAsInt()));
        }
        return out;
    }

    private static Date dateOrNull(JsonObject o, String key) throws Exception {
        String value = str(o, key);
        return value == null ? null : StandinServer.parseDate(value);
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return md5(bytes);
    }

    // ---- state ----

    private static final class ApiError extends Exception {
        ApiError(String message) {
            super(message);
        }
    }

    private static final class Session {
        final String cNonce;
        final String uuid;
        final Set<String> uids = new LinkedHashSet<>();
        String token;
        String refreshToken;
        long expires;

        Session(String cNonce, String uuid) {
            this.cNonce = cNonce;
            this.uuid = uuid;
        }
    }

    private static final class User {
        final int id;
        final String login;
        final Set<String> devices = new LinkedHashSet<>();
        String password;
        String email;
        String name;
        Date updated = now();

        User(int id, String login, String password, String email, String name) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.email = email;
            this.name = name;
        }
    }

    /** A catalogue object as the app receives it, with the dates its deltas are cut by. */
    private static final class Item {
        final JsonObject data;
        final String idKey;
        final int id;
        final Date created;
        Date updated;
        boolean deleted;

        Item(JsonObject data, String idKey, Date date) {
            this.data = data;
            this.idKey = idKey;
            this.id = data.get(idKey).getAsInt();
            this.created = date;
            this.updated = date;
        }
    }

    private static final class Access {
        final String owner;
        final boolean membership;
        final int itemId;
        final int type;
        final Date purchase;
        final String transactionId;
        final int subscriptionId;
        Date expiration;
        boolean extended;

        Access(String owner, boolean membership, int itemId, int type, Date expiration, Date purchase, String transactionId,
               int subscriptionId) {
            this.owner = owner;
            this.membership = membership;
            this.itemId = itemId;
            this.type = type;
            this.expiration = expiration;
            this.purchase = purchase;
            this.transactionId = transactionId;
            this.subscriptionId = subscriptionId;
        }
    }

    private static final class Content {
        final int id;
        final int userId;
        final TreeMap<Integer, byte[]> attachments = new TreeMap<>();
        String name;
        String description;
        String application;
        int type;
        JsonArray data = new JsonArray();
        Date updated = now();
        boolean deleted;

        Content(int id, int userId) {
            this.id = id;
            this.userId = userId;
        }
    }
}
