// Stands in for the remote services besides the CoreData API: ArcGIS REST map services (service JSON,
// /tile/{level}/{row}/{col}, /export, /identify, /find, /legend) on maps.example and services.arcgisonline.com,
// z/x/y.png tiles (maps.example/osm), the geocoder (geocode.arcgis.com findAddressCandidates, reverseGeocode),
// thumbnails and icon images, the support-ticket API (support.example/api/v2/requests.json, where the
// support SDK stand-in posts) and the speed-test images (speedtest.example). Data: seed.json.
package standin;

import static standin.StandinServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class MapServices {

    private static final double R = 6378137;
    private static final double HALF = Math.PI * R;
    private static final int TILE = 256;
    private static final Pattern SERVICE = Pattern.compile("(?i)/arcgis/rest/services/([^/]+)/MapServer(/.*)?");
    private static final Pattern TILE_PATH = Pattern.compile("/tile/(\\d+)/(\\d+)/(\\d+)");
    private static final Pattern OSM_PATH = Pattern.compile("/osm/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final int OSM_MAX_LEVEL = 18;

    private final JsonObject services;
    private final JsonArray places;
    private final Set<String> thumbnails = new HashSet<>();
    private final byte[] blankTile;
    private final Map<String, double[]> statistics = new ConcurrentHashMap<>();
    private final List<JsonObject> tickets = new ArrayList<>();

    MapServices(JsonObject seed) throws Exception {
        services = seed.getAsJsonObject("services");
        places = seed.getAsJsonArray("places");
        collectThumbnails(seed);
        thumbnails.add("GMUSublayer.png");
        blankTile = image(new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB), "png");
    }

    /** md5 of the tile sent where a tiled service has no data (the layers' EIMD5). */
    String blankTileMd5() {
        return StandinServer.md5(blankTile);
    }

    StandinServer.Reply handle(StandinServer.Req req) throws Exception {
        String host = req.host;
        String path = req.path;
        Matcher m;
        if (host.equals("support.example") && path.equals("/api/v2/requests.json") && req.method.equals("POST")) {
            return ticket(req);
        } else if (host.equals("speedtest.example") && path.matches("/imagetest[12]\\.bmp")) {
            int side = path.contains("1") ? 512 : 64;
            return new StandinServer.Reply(200, "image/bmp", image(solid(side, Color.HSBtoRGB(0.6f, 0.3f, 0.8f), BufferedImage.TYPE_3BYTE_BGR), "bmp"));
        } else if (host.equals("maps.example") && path.startsWith("/thumbnails/") && thumbnails.contains(path.substring(12))) {
            return png(solid(64, color(path.hashCode(), 0.5f)));
        } else if (host.equals("maps.example") && (m = OSM_PATH.matcher(path)).matches()) {
            int z = Integer.parseInt(m.group(1));
            int x = Integer.parseInt(m.group(2));
            int y = Integer.parseInt(m.group(3));
            byte[] tile = timed("osm", () -> osmTile(z, x, y));
            return tile == null ? StandinServer.notFound() : png(tile);
        } else if (host.equals("geocode.arcgis.com") && path.startsWith("/arcgis/rest/services/World/GeocodeServer")) {
            return geocode(path.substring("/arcgis/rest/services/World/GeocodeServer".length()), req);
        } else if ((m = SERVICE.matcher(path)).matches() && services.has(m.group(1))
                && host.equals(CoreData.str(services.getAsJsonObject(m.group(1)), "host"))) {
            return mapService(m.group(1), m.group(2) == null ? "" : m.group(2), req);
        }
        return StandinServer.notFound();
    }

    // ---- ArcGIS map services ----

    private StandinServer.Reply mapService(String name, String op, StandinServer.Req req) throws Exception {
        JsonObject service = services.getAsJsonObject(name);
        Matcher m = TILE_PATH.matcher(op);
        if (op.isEmpty() || op.equals("/")) {
            return json(200, serviceInfo(name, service));
        } else if (m.matches() && service.has("tiled")) {
            byte[] tile = timed(name, () -> tile(service, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
            return tile == null ? StandinServer.notFound() : png(tile);
        } else if (op.equals("/export")) {
            double[] box = numbers(req.param("bbox"));
            double[] size = numbers(req.param("size") == null ? "400,400" : req.param("size"));
            if (box.length != 4 || size.length < 2 || size[0] < 1 || size[1] < 1 || size[0] > 4096 || size[1] > 4096) {
                return json(200, error("Invalid bbox or size."));
            }
            int wkid = wkid(req.param("bboxSR"), 102100);
            boolean transparent = !"false".equalsIgnoreCase(req.param("transparent"));
            byte[] image = timed(name, () -> export(service, req.param("layers"), box, wkid, (int) size[0], (int) size[1], transparent));
            return png(image);
        } else if (op.equals("/identify")) {
            return json(200, identify(service, req));
        } else if (op.equals("/find")) {
            return json(200, find(service, req));
        } else if (op.equals("/legend")) {
            List<Object> layers = new ArrayList<>();
            for (JsonElement e : service.getAsJsonArray("layers")) {
                JsonObject layer = e.getAsJsonObject();
                String swatch = Base64.getEncoder().encodeToString(image(solid(20, fill(layer).getRGB()), "png"));
                layers.add(map("layerId", layer.get("id").getAsInt(), "layerName", CoreData.str(layer, "name"),
                        "layerType", "Feature Layer", "minScale", 0, "maxScale", 0, "legend", List.of(map("label", CoreData.str(layer, "name"),
                                "url", "swatch" + layer.get("id"), "imageData", swatch, "contentType", "image/png", "height", 20, "width", 20))));
            }
            return json(200, map("layers", layers));
        }
        return json(200, error("Unsupported operation " + op + "."));
    }

    private Map<String, Object> serviceInfo(String name, JsonObject service) {
        List<Object> layers = new ArrayList<>();
        for (JsonElement e : service.getAsJsonArray("layers")) {
            JsonObject layer = e.getAsJsonObject();
            layers.add(map("id", layer.get("id").getAsInt(), "name", CoreData.str(layer, "name"), "parentLayerId", -1,
                    "defaultVisibility", true, "minScale", 0, "maxScale", 0));
        }
        double[] extent = extent(service, 102100);
        Map<String, Object> box = map("xmin", extent[0], "ymin", extent[1], "xmax", extent[2], "ymax", extent[3],
                "spatialReference", spatialReference(102100));
        Map<String, Object> info = map("currentVersion", 10.81, "serviceDescription", name, "mapName", name, "description", "",
                "copyrightText", "Stand-in data", "layers", layers, "tables", List.of(), "spatialReference", spatialReference(102100),
                "singleFusedMapCache", service.has("tiled"), "initialExtent", box, "fullExtent", box, "units", "esriMeters",
                "supportedImageFormatTypes", "PNG32,PNG", "capabilities", "Map,Query,Data");
        if (service.has("tiled")) {
            int levels = service.get("maxLevel").getAsInt() + 1;
            List<Object> lods = new ArrayList<>();
            for (int level = 0; level < levels; level++) {
                double resolution = 2 * HALF / TILE / (1 << level);
                lods.add(map("level", level, "resolution", resolution, "scale", resolution * 96 / 0.0254));
            }
            info.put("tileInfo", map("rows", TILE, "cols", TILE, "dpi", 96, "format", "PNG32", "compressionQuality", 0,
                    "origin", map("x", -HALF, "y", HALF), "spatialReference", spatialReference(102100), "lods", lods));
            info.put("minScale", ((Map<?, ?>) lods.get(0)).get("scale"));
            info.put("maxScale", ((Map<?, ?>) lods.get(levels - 1)).get("scale"));
        }
        return info;
    }

    /** A tile drawn in a colour derived from level, row and column (see drawn); blank outside the service's extent. */
    private byte[] tile(JsonObject service, int level, int row, int col) throws Exception {
        if (level > service.get("maxLevel").getAsInt() || row >= (1L << level) || col >= (1L << level)) {
            return null;
        }
        double size = 2 * HALF / (1L << level);
        double xmin = -HALF + col * size;
        double ymax = HALF - row * size;
        double[] e = extent(service, 102100);
        if (xmin >= e[2] || xmin + size <= e[0] || ymax <= e[1] || ymax - size >= e[3]) {
            return blankTile;
        }
        return image(drawn(color(level * 7919 + row * 131 + col, 0.45f), level + "/" + row + "/" + col), "png");
    }

    private byte[] osmTile(int z, int x, int y) throws Exception {
        if (z > OSM_MAX_LEVEL || x >= (1L << z) || y >= (1L << z)) {
            return null;
        }
        return image(drawn(color(z * 7919 + y * 131 + x, 0.25f), z + "/" + x + "/" + y), "png");
    }

    /** The visible sublayers' features drawn into the box (in the given spatial reference). */
    private byte[] export(JsonObject service, String layersParam, double[] box, int wkid, int width, int height, boolean transparent)
            throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (!transparent) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
        }
        double sx = width / (box[2] - box[0]);
        double sy = height / (box[3] - box[1]);
        for (JsonObject layer : layers(service, layersParam)) {
            for (JsonElement f : layer.getAsJsonArray("features")) {
                Path2D path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
                for (double[][] ring : rings(f.getAsJsonObject(), wkid)) {
                    for (int i = 0; i < ring.length; i++) {
                        double px = (ring[i][0] - box[0]) * sx;
                        double py = (box[3] - ring[i][1]) * sy;
                        if (i == 0) {
                            path.moveTo(px, py);
                        } else {
                            path.lineTo(px, py);
                        }
                    }
                    path.closePath();
                }
                Color fill = fill(layer);
                g.setColor(fill);
                g.fill(path);
                g.setColor(fill.darker());
                g.setStroke(new BasicStroke(2f));
                g.draw(path);
            }
        }
        g.dispose();
        return image(image, "png");
    }

    private Map<String, Object> identify(JsonObject service, StandinServer.Req req) throws Exception {
        String geometry = req.param("geometry");
        if (geometry == null) {
            return error("Missing geometry.");
        }
        double x;
        double y;
        int wkid = wkid(req.param("sr"), 102100);
        if (geometry.trim().startsWith("{")) {
            JsonObject point = JsonParser.parseString(geometry).getAsJsonObject();
            x = point.get("x").getAsDouble();
            y = point.get("y").getAsDouble();
            if (point.has("spatialReference")) {
                wkid = wkid(point.get("spatialReference").toString(), wkid);
            }
        } else {
            double[] xy = numbers(geometry);
            x = xy[0];
            y = xy[1];
        }
        double[] mapExtent = numbers(req.param("mapExtent"));
        double[] display = numbers(req.param("imageDisplay"));
        double tolerance = req.param("tolerance") == null ? 0 : Double.parseDouble(req.param("tolerance"));
        // When mapExtent or imageDisplay is missing, the tolerance counts for nothing and only
        // points inside a polygon give results; ArcGIS identify treats both of those parameters as
        // required.
        double perPixel = mapExtent.length == 4 && display.length >= 2 && display[0] > 0 ? (mapExtent[2] - mapExtent[0]) / display[0] : 0;
        String layers = req.param("layers");
        // Only the ids after the colon are kept, and the mode before it is dropped, so "top"
        // returns hits from every matching layer rather than from the topmost one only, as ArcGIS
        // identify does.
        String ids = layers != null && layers.contains(":") ? "show:" + layers.substring(layers.indexOf(':') + 1) : null;
        List<Object> results = new ArrayList<>();
        for (JsonObject layer : layers(service, ids)) {
            for (JsonElement f : layer.getAsJsonArray("features")) {
                double[][][] rings = rings(f.getAsJsonObject(), wkid);
                if (inside(rings, x, y) || distance(rings, x, y) <= tolerance * perPixel) {
                    results.add(result(layer, f.getAsJsonObject(), rings, wkid, null, req));
                }
            }
        }
        return map("results", results);
    }

    private Map<String, Object> find(JsonObject service, StandinServer.Req req) throws Exception {
        String text = req.param("searchText");
        if (text == null) {
            return error("Missing searchText.");
        }
        boolean contains = !"false".equalsIgnoreCase(req.param("contains"));
        String fieldsParam = req.param("searchFields");
        Set<String> fields = fieldsParam == null || fieldsParam.isBlank() ? null : new HashSet<>(Arrays.asList(fieldsParam.split("\\s*,\\s*")));
        String layers = req.param("layers");
        int wkid = wkid(req.param("sr"), 102100);
        List<Object> results = new ArrayList<>();
        for (JsonObject layer : layers(service, layers == null || layers.isBlank() ? null : "show:" + layers)) {
            for (JsonElement f : layer.getAsJsonArray("features")) {
                for (Map.Entry<String, JsonElement> attribute : f.getAsJsonObject().getAsJsonObject("attributes").entrySet()) {
                    String value = attribute.getValue().getAsString();
                    if ((fields == null || fields.contains(attribute.getKey()))
                            && (contains ? value.toLowerCase().contains(text.toLowerCase()) : value.equalsIgnoreCase(text))) {
                        results.add(result(layer, f.getAsJsonObject(), rings(f.getAsJsonObject(), wkid), wkid, attribute.getKey(), req));
                        break;
                    }
                }
            }
        }
        return map("results", results);
    }

    private Map<String, Object> result(JsonObject layer, JsonObject feature, double[][][] rings, int wkid, String foundField,
                                       StandinServer.Req req) {
        JsonObject attributes = feature.getAsJsonObject("attributes");
        String displayField = CoreData.str(layer, "displayField");
        String valueField = foundField != null ? foundField : displayField;
        Map<String, Object> result = map("layerId", layer.get("id").getAsInt(), "layerName", CoreData.str(layer, "name"),
                "displayFieldName", displayField, "value", attributes.has(valueField) ? attributes.get(valueField).getAsString() : "",
                "attributes", attributes, "geometryType", "esriGeometryPolygon");
        if (foundField != null) {
            result.put("foundFieldName", foundField);
        }
        if (!"false".equalsIgnoreCase(req.param("returnGeometry"))) {
            result.put("geometry", map("rings", rings, "spatialReference", spatialReference(wkid)));
        }
        return result;
    }

    /** The service's layers that a "show:", "hide:", "include:" or "exclude:" list leaves visible (all without one). */
    private static List<JsonObject> layers(JsonObject service, String param) {
        Set<Integer> listed = new HashSet<>();
        String mode = "exclude";
        if (param != null && param.contains(":")) {
            mode = param.substring(0, param.indexOf(':')).trim().toLowerCase();
            for (double id : numbers(param.substring(param.indexOf(':') + 1))) {
                listed.add((int) id);
            }
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : service.getAsJsonArray("layers")) {
            boolean isListed = listed.contains(e.getAsJsonObject().get("id").getAsInt());
            if ((mode.equals("show") ? isListed : mode.equals("include") || !isListed) && e.getAsJsonObject().has("features")) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    // ---- geocoder ----

    private StandinServer.Reply geocode(String op, StandinServer.Req req) throws Exception {
        int outSr = wkid(req.param("outSR"), 4326);
        if (op.isEmpty() || op.equals("/")) {
            return json(200, map("currentVersion", 10.81, "serviceDescription", "Places", "spatialReference", spatialReference(4326),
                    "singleLineAddressField", map("name", "SingleLine", "type", "esriFieldTypeString"),
                    "candidateFields", List.of(map("name", "Match_addr", "type", "esriFieldTypeString")), "capabilities", "Geocode,ReverseGeocode"));
        } else if (op.equals("/findAddressCandidates")) {
            String text = req.param("SingleLine") != null ? req.param("SingleLine") : req.param("text") != null ? req.param("text") : req.param("Address");
            if (text == null || text.isBlank()) {
                return json(200, error("Missing address."));
            }
            // Candidates come only from the seed places, and a place counts only when every word
            // of its city name appears in the text, so street addresses never match as they would
            // in the ArcGIS geocoder.
            Set<String> words = words(text);
            List<Map<String, Object>> candidates = new ArrayList<>();
            for (JsonElement e : places) {
                JsonObject place = e.getAsJsonObject();
                Set<String> placeWords = words(CoreData.str(place, "City") + " " + CoreData.str(place, "Region") + " "
                        + CoreData.str(place, "RegionAbbr") + " USA United States");
                if (!words.containsAll(words(CoreData.str(place, "City")))) {
                    continue;
                }
                long matched = words.stream().filter(placeWords::contains).count();
                double score = Math.round(1000.0 * matched / words.size()) / 10.0;
                double lon = place.get("lon").getAsDouble();
                double lat = place.get("lat").getAsDouble();
                double[] xy = project(lon, lat, outSr);
                double[] min = project(lon - 0.05, lat - 0.05, outSr);
                double[] max = project(lon + 0.05, lat + 0.05, outSr);
                Map<String, Object> attributes = placeAttributes(place);
                attributes.put("Score", score);
                attributes.put("X", lon);
                attributes.put("Y", lat);
                candidates.add(map("address", attributes.get("Match_addr"), "location", map("x", xy[0], "y", xy[1]), "score", score,
                        "attributes", attributes, "extent", map("xmin", min[0], "ymin", min[1], "xmax", max[0], "ymax", max[1])));
            }
            candidates.sort((a, b) -> Double.compare((Double) b.get("score"), (Double) a.get("score")));
            int max = req.param("maxLocations") == null ? 50 : Integer.parseInt(req.param("maxLocations"));
            return json(200, map("spatialReference", spatialReference(outSr), "candidates", candidates.subList(0, Math.min(max, candidates.size()))));
        } else if (op.equals("/reverseGeocode")) {
            String location = req.param("location");
            if (location == null) {
                return json(200, error("Missing location."));
            }
            double[] xy;
            int inSr = 4326;
            if (location.trim().startsWith("{")) {
                JsonObject point = JsonParser.parseString(location).getAsJsonObject();
                xy = new double[] {point.get("x").getAsDouble(), point.get("y").getAsDouble()};
                inSr = point.has("spatialReference") ? wkid(point.get("spatialReference").toString(), 4326) : 4326;
            } else {
                xy = numbers(location);
            }
            double[] lonLat = unproject(xy[0], xy[1], inSr);
            double maxDistance = req.param("distance") == null ? 100 : Double.parseDouble(req.param("distance"));
            JsonObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JsonElement e : places) {
                JsonObject place = e.getAsJsonObject();
                double d = meters(lonLat[0], lonLat[1], place.get("lon").getAsDouble(), place.get("lat").getAsDouble());
                if (d < best) {
                    best = d;
                    nearest = place;
                }
            }
            // Reverse geocoding here only snaps to the nearest seed place within the distance, so
            // any point farther than that from every place gets the error reply even where the
            // ArcGIS geocoder would find an address.
            if (nearest == null || best > maxDistance) {
                return json(200, map("error", map("code", 400, "message", "Cannot perform query. Invalid query parameters.",
                        "details", List.of("Unable to find address for the specified location."))));
            }
            double[] out = project(nearest.get("lon").getAsDouble(), nearest.get("lat").getAsDouble(), outSr);
            return json(200, map("address", placeAttributes(nearest), "location", map("x", out[0], "y", out[1], "spatialReference", spatialReference(outSr))));
        }
        return json(200, error("Unsupported operation " + op + "."));
    }

    private static Map<String, Object> placeAttributes(JsonObject place) {
        String city = CoreData.str(place, "City");
        String region = CoreData.str(place, "Region");
        return map("Match_addr", city + ", " + region, "LongLabel", city + ", " + region + ", USA", "ShortLabel", city,
                "Addr_type", "Locality", "City", city, "Region", region, "RegionAbbr", CoreData.str(place, "RegionAbbr"), "CountryCode", "USA");
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String word : text.toLowerCase().split("[^a-z]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Great-circle distance in metres. */
    private static double meters(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * R * Math.asin(Math.sqrt(a));
    }

    // ---- support tickets ----

    private synchronized StandinServer.Reply ticket(StandinServer.Req req) {
        JsonObject ticket = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (ticket.has("request")) {
            ticket = ticket.getAsJsonObject("request");
        }
        JsonObject requester = ticket.has("requester") ? ticket.getAsJsonObject("requester") : new JsonObject();
        if (CoreData.str(ticket, "subject") == null || CoreData.str(ticket, "description") == null || CoreData.str(requester, "email") == null) {
            return json(422, map("error", "RecordInvalid", "description", "subject, description and requester.email are required"));
        }
        tickets.add(ticket);
        return json(201, map("id", tickets.size(), "status", "new", "subject", CoreData.str(ticket, "subject")));
    }

    synchronized List<JsonObject> tickets() {
        return new ArrayList<>(tickets);
    }

    // ---- statistics for GetLayerStatistics ----

    private interface ImageSource {
        byte[] get() throws Exception;
    }

    /** Serves an image and records its size and the time it took for the layer statistics. */
    private byte[] timed(String key, ImageSource source) throws Exception {
        long start = System.nanoTime();
        byte[] data = source.get();
        if (data != null) {
            statistics.merge(key, new double[] {1, data.length, System.nanoTime() - start},
                    (a, b) -> new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]});
        }
        return data;
    }

    /** Average KB per tile and seconds per tile for a layer URL (a sample tile is made if none was served yet). */
    double[] statistics(String url) throws Exception {
        Matcher m = url == null ? null : Pattern.compile("(?i)/services/([^/]+)/MapServer").matcher(url);
        String key = url != null && url.endsWith("/osm/") ? "osm" : m != null && m.find() && services.has(m.group(1)) ? m.group(1) : null;
        if (key == null) {
            return null;
        }
        if (!statistics.containsKey(key)) {
            JsonObject service = services.getAsJsonObject(key);
            timed(key, () -> key.equals("osm") ? osmTile(0, 0, 0) : service.has("tiled") ? tile(service, 4, 5, 3)
                    : export(service, null, extent(service, 102100), 102100, TILE, TILE, true));
        }
        double[] s = statistics.get(key);
        return new double[] {s[1] / s[0] / 1000, s[2] / s[0] / 1e9};
    }

    // ---- images ----

    static BufferedImage solid(int side, int rgb) {
        return solid(side, rgb, BufferedImage.TYPE_INT_ARGB);
    }

    private static BufferedImage solid(int side, int rgb, int type) {
        BufferedImage image = new BufferedImage(side, side, type);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb, true));
        g.fillRect(0, 0, side, side);
        g.dispose();
        return image;
    }

    /** A tile's image: a grid and the tile's address over the colour, so that it weighs kilobytes as a real tile does. */
    private static BufferedImage drawn(int rgb, String label) {
        BufferedImage image = solid(TILE, rgb);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(rgb).darker());
        for (int i = 0; i < TILE; i += 32) {
            g.drawLine(i, 0, i, TILE - 1);
            g.drawLine(0, i, TILE - 1, i);
        }
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString(label, 8, TILE / 2);
        g.dispose();
        return image;
    }

    /** An icon image: a ring in a colour derived from the icon's id. */
    BufferedImage icon(int iconId) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(color(iconId * 7919, 0.7f), true));
        g.fillOval(4, 4, 40, 40);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(4f));
        g.drawOval(14, 14, 20, 20);
        g.dispose();
        return image;
    }

    private static int color(int seed, float saturation) {
        return Color.HSBtoRGB(Math.floorMod(seed, 360) / 360f, saturation, 0.9f);
    }

    private static Color fill(JsonObject layer) {
        JsonArray c = layer.getAsJsonArray("color");
        return new Color(c.get(0).getAsInt(), c.get(1).getAsInt(), c.get(2).getAsInt(), c.get(3).getAsInt());
    }

    static byte[] image(BufferedImage image, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    StandinServer.Reply png(BufferedImage image) {
        try {
            return png(image(image, "png"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static StandinServer.Reply png(byte[] data) {
        return new StandinServer.Reply(200, "image/png", data);
    }

    private void collectThumbnails(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                String link = entry.getKey().equals("ThumbnailLink") ? entry.getValue().getAsString() : "";
                if (link.startsWith("https://maps.example/thumbnails/")) {
                    thumbnails.add(link.substring("https://maps.example/thumbnails/".length()));
                }
                collectThumbnails(entry.getValue());
            }
        } else if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(this::collectThumbnails);
        }
    }

    // ---- geometry ----

    private static boolean mercator(int wkid) {
        return wkid == 102100 || wkid == 102113 || wkid == 3857 || wkid == 900913;
    }

    static double[] project(double lon, double lat, int wkid) {
        return mercator(wkid) ? new double[] {R * Math.toRadians(lon), R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2))}
                : new double[] {lon, lat};
    }

    static double[] unproject(double x, double y, int wkid) {
        return mercator(wkid) ? new double[] {Math.toDegrees(x / R), Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2)}
                : new double[] {x, y};
    }

    private static double[] extent(JsonObject service, int wkid) {
        JsonArray e = service.getAsJsonArray("extent");
        double[] min = project(e.get(0).getAsDouble(), e.get(1).getAsDouble(), wkid);
        double[] max = project(e.get(2).getAsDouble(), e.get(3).getAsDouble(), wkid);
        return new double[] {min[0], min[1], max[0], max[1]};
    }

    /** A feature's rings (stored as lon/lat) in the given spatial reference. */
    private static double[][][] rings(JsonObject feature, int wkid) {
        JsonArray rings = feature.getAsJsonArray("rings");
        double[][][] out = new double[rings.size()][][];
        for (int r = 0; r < rings.size(); r++) {
            JsonArray ring = rings.get(r).getAsJsonArray();
            out[r] = new double[ring.size()][];
            for (int i = 0; i < ring.size(); i++) {
                out[r][i] = project(ring.get(i).getAsJsonArray().get(0).getAsDouble(), ring.get(i).getAsJsonArray().get(1).getAsDouble(), wkid);
            }
        }
        return out;
    }

    /** Even-odd point-in-polygon test over all rings. */
    private static boolean inside(double[][][] rings, double x, double y) {
        boolean in = false;
        for (double[][] ring : rings) {
            for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                if ((ring[i][1] > y) != (ring[j][1] > y)
                        && x < (ring[j][0] - ring[i][0]) * (y - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) {
                    in = !in;
                }
            }
        }
        return in;
    }

    /** Distance from the point to the nearest ring edge. */
    private static double distance(double[][][] rings, double x, double y) {
        double best = Double.MAX_VALUE;
        for (double[][] ring : rings) {
            for (int i = 1; i < ring.length; i++) {
                double dx = ring[i][0] - ring[i - 1][0];
                double dy = ring[i][1] - ring[i - 1][1];
                double length = dx * dx + dy * dy;
                double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - ring[i - 1][0]) * dx + (y - ring[i - 1][1]) * dy) / length));
                best = Math.min(best, Math.hypot(x - ring[i - 1][0] - t * dx, y - ring[i - 1][1] - t * dy));
            }
        }
        return best;
    }

    // ---- parameters and JSON ----

    private static double[] numbers(String text) {
        if (text == null || text.isBlank()) {
            return new double[0];
        }
        String[] parts = text.trim().split("\\s*,\\s*");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Double.parseDouble(parts[i]);
        }
        return out;
    }

    /** A spatial reference parameter: a wkid or {"wkid": n} / {"latestWkid": n}. */
    private static int wkid(String param, int fallback) {
        if (param == null || param.isBlank()) {
            return fallback;
        }
        if (param.trim().startsWith("{")) {
            JsonObject sr = JsonParser.parseString(param).getAsJsonObject();
            return sr.has("wkid") ? sr.get("wkid").getAsInt() : sr.has("latestWkid") ? sr.get("latestWkid").getAsInt() : fallback;
        }
        return Integer.parseInt(param.trim());
    }

    private static Map<String, Object> spatialReference(int wkid) {
        return wkid == 102100 ? map("wkid", 102100, "latestWkid", 3857) : map("wkid", wkid);
    }

    private static Map<String, Object> error(String message) {
        return map("error", map("code", 400, "message", message, "details", List.of()));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
