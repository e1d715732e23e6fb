// Stands in for the ArcGIS Runtime SDK for Android: a table of features, queried asynchronously.
package com.esri.core.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;

import org.codehaus.jackson.JsonFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A table of the stand-in's geodatabase format: column SHAPE holds the geometry as ArcGIS REST JSON
 * with its "spatialReference" (WGS84 or web Mercator); the other columns are attributes, SMALLINT
 * columns read as Short, other integers as Integer, reals as Double, text as String. Geometries are
 * served in web Mercator (102100), the spatial reference of the app's maps.
 */
public class FeatureTable {

    private static final SpatialReference WEB_MERCATOR =
            SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
    private static final ExecutorService QUERIES = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "feature-table-query");
        thread.setDaemon(true);
        return thread;
    });
    /** The where clauses answered: FIELD = number or FIELD = 'text'. */
    private static final Pattern EQUALS =
            Pattern.compile("\\s*(\\w+)\\s*=\\s*(?:'((?:[^']|'')*)'|([-+]?[0-9]*\\.?[0-9]+))\\s*");

    private final List<Row> rows = new ArrayList<Row>();

    /** Reads every row of the table. */
    public FeatureTable(SQLiteDatabase db, String table) throws Exception {
        String quoted = "\"" + table.replace("\"", "\"\"") + "\"";
        Map<String, String> types = new HashMap<String, String>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + quoted + ")", null)) {
            while (cursor.moveToNext()) {
                types.put(cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("type"))).toUpperCase(Locale.ROOT));
            }
        }
        JsonFactory json = new JsonFactory();
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + quoted, null)) {
            while (cursor.moveToNext()) {
                Map<String, Object> attributes = new LinkedHashMap<String, Object>();
                Geometry geometry = null;
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    if (name.equalsIgnoreCase("SHAPE")) {
                        if (!cursor.isNull(i)) {
                            MapGeometry shape = GeometryEngine.jsonToGeometry(json.createJsonParser(cursor.getString(i)));
                            // Every geometry is projected to web Mercator, and
                            // Row.getSpatialReference reports that fixed reference; the SDK's
                            // table serves its own spatial reference unless the query asks for
                            // another.
                            geometry = GeometryEngine.project(shape.getGeometry(), shape.getSpatialReference(), WEB_MERCATOR);
                        }
                    } else {
                        attributes.put(name, value(cursor, i, types.get(name)));
                    }
                }
                rows.add(new Row(Collections.unmodifiableMap(attributes), geometry));
            }
        }
    }

    private static Object value(Cursor cursor, int column, String type) {
        switch (cursor.getType(column)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                return "SMALLINT".equals(type) ? (Object) cursor.getShort(column) : (Object) cursor.getInt(column);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(column);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(column);
            default:
                return cursor.getString(column);
        }
    }

    /**
     * The features matching the query, on a worker thread; the callback hears of them there (or of
     * the error, e.g. a where clause other than FIELD = value).
     */
    public Future<FeatureResult> queryFeatures(final QueryParameters query, final CallbackListener<FeatureResult> callback) {
        return QUERIES.submit(() -> {
            FeatureResult result;
            try {
                result = new FeatureResult(select(query));
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
                throw e;
            }
            if (callback != null) {
                callback.onCallback(result);
            }
            return result;
        });
    }

    private List<Row> select(QueryParameters query) {
        String field = null;
        Object wanted = null;
        // Only one FIELD = number or FIELD = 'text' comparison is understood and anything else
        // fails the query, while the SDK takes a full SQL where clause with AND, OR, LIKE and the
        // rest.
        if (query.getWhere() != null && !query.getWhere().trim().isEmpty()) {
            Matcher m = EQUALS.matcher(query.getWhere());
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported where clause: " + query.getWhere());
            }
            field = m.group(1);
            wanted = m.group(2) != null ? m.group(2).replace("''", "'") : new BigDecimal(m.group(3));
        }
        Geometry area = query.getGeometry();
        Envelope areaBox = new Envelope();
        if (area != null) {
            area.queryEnvelope(areaBox);
        }
        List<Row> found = new ArrayList<Row>();
        for (Row row : rows) {
            if (field != null && !equal(row.attribute(field), wanted)) {
                continue;
            }
            // A query geometry is always tested as an intersection, whatever spatial relationship
            // the SDK's QueryParameters could name.
            if (area != null && !intersects(row.geometry, area, areaBox)) {
                continue;
            }
            // Each row keeps all its columns as attributes; out fields named in the query are not
            // applied here, unlike the SDK.
            found.add(query.isReturnGeometry() ? row : new Row(row.attributes, null));
        }
        return found;
    }

    private static boolean equal(Object value, Object wanted) {
        if (wanted instanceof BigDecimal) {
            return value instanceof Number && new BigDecimal(value.toString()).compareTo((BigDecimal) wanted) == 0;
        }
        return wanted.equals(value);
    }

    private static boolean intersects(Geometry geometry, Geometry area, Envelope areaBox) {
        if (geometry == null || geometry.isEmpty() || area.isEmpty()) {
            return false;
        }
        Envelope box = new Envelope();
        geometry.queryEnvelope(box);
        return box.isIntersecting(areaBox) && GeometryEngine.distance(geometry, area, WEB_MERCATOR) == 0;
    }

    /** One row as a feature. */
    private static final class Row implements Feature {

        final Map<String, Object> attributes;
        final Geometry geometry;

        Row(Map<String, Object> attributes, Geometry geometry) {
            this.attributes = attributes;
            this.geometry = geometry;
        }

        /** The attribute of that name, the case of the name aside. */
        Object attribute(String name) {
            for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
                if (attribute.getKey().equalsIgnoreCase(name)) {
                    return attribute.getValue();
                }
            }
            return null;
        }

        @Override
        public Object getAttributeValue(String name) {
            return attributes.get(name);
        }

        @Override
        public Map<String, Object> getAttributes() {
            return attributes;
        }

        @Override
        public Geometry getGeometry() {
            return geometry;
        }

        @Override
        public SpatialReference getSpatialReference() {
            return WEB_MERCATOR;
        }
    }
}
