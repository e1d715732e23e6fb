// Stands in for the ArcGIS Runtime SDK for Android: a layer of graphics kept by id, with a hit test.
package com.esri.android.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.LineSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphicsLayer extends Layer {

    /** Bottom first: lower draw order, then earlier added. */
    private static final Comparator<Graphic> STACKING = (a, b) -> a.getDrawOrder() != b.getDrawOrder()
            ? Integer.compare(a.getDrawOrder(), b.getDrawOrder()) : Integer.compare(a.getUid(), b.getUid());

    private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
    private final Set<Integer> hidden = new HashSet<Integer>();
    private int nextId = 1;

    /** With initialize false the layer waits for initLayer. */
    public GraphicsLayer(boolean initialize) {
        if (initialize) {
            initLayer();
        }
    }

    /** Keeps a copy of the graphic under a new id (never 0), which getUid of the copy gives. */
    public int addGraphic(Graphic graphic) {
        return add(graphic);
    }

    public int[] addGraphics(Graphic[] graphics) {
        int[] ids = new int[graphics.length];
        for (int i = 0; i < graphics.length; i++) {
            ids[i] = add(graphics[i]);
        }
        return ids;
    }

    private int add(Graphic graphic) {
        int id;
        synchronized (graphics) {
            id = nextId++;
            graphics.put(id, new Graphic(graphic.getGeometry(), graphic.getSymbol(), graphic.getAttributes(),
                    graphic.getDrawOrder(), id));
        }
        invalidate();
        return id;
    }

    /** The graphic with the id, or null. */
    public Graphic getGraphic(int id) {
        synchronized (graphics) {
            return graphics.get(id);
        }
    }

    public int[] getGraphicIDs() {
        synchronized (graphics) {
            int[] ids = new int[graphics.size()];
            int i = 0;
            for (int id : graphics.keySet()) {
                ids[i++] = id;
            }
            return ids;
        }
    }

    public int getNumberOfGraphics() {
        synchronized (graphics) {
            return graphics.size();
        }
    }

    /** The visible graphics within tolerance pixels of the screen point, topmost first. */
    public int[] getGraphicIDs(float x, float y, int tolerance) {
        return hitTest(x, y, tolerance, Integer.MAX_VALUE);
    }

    public int[] getGraphicIDs(float x, float y, int tolerance, int numberOfResults) {
        return hitTest(x, y, tolerance, numberOfResults);
    }

    private int[] hitTest(float x, float y, int tolerance, int max) {
        MapView m = map;
        Point point = m == null ? null : m.toMapPoint(x, y);
        if (point == null) {
            return new int[0];
        }
        List<Graphic> stack = stack();
        Collections.reverse(stack);
        List<Integer> hits = new ArrayList<Integer>();
        for (Graphic g : stack) {
            if (hits.size() >= max) {
                break;
            }
            if (g.getGeometry() == null || g.getGeometry().isEmpty()) {
                continue;
            }
            double reach = tolerance;
            if (g.getSymbol() instanceof MarkerSymbol) {
                MarkerSymbol marker = (MarkerSymbol) g.getSymbol();
                reach += Math.max(marker.getWidth(), marker.getHeight()) / 2;
            }
            if (GeometryEngine.distance(point, g.getGeometry(), m.getSpatialReference()) <= reach * m.getResolution()) {
                hits.add(g.getUid());
            }
        }
        int[] ids = new int[hits.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = hits.get(i);
        }
        return ids;
    }

    /** The visible graphics, bottom first. */
    private List<Graphic> stack() {
        List<Graphic> list = new ArrayList<Graphic>();
        synchronized (graphics) {
            for (Graphic g : graphics.values()) {
                if (!hidden.contains(g.getUid())) {
                    list.add(g);
                }
            }
        }
        Collections.sort(list, STACKING);
        return list;
    }

    public void removeAll() {
        synchronized (graphics) {
            graphics.clear();
            hidden.clear();
        }
        invalidate();
    }

    public void removeGraphic(int id) {
        synchronized (graphics) {
            graphics.remove(id);
            hidden.remove(id);
        }
        invalidate();
    }

    public void removeGraphics(int[] ids) {
        for (int id : ids) {
            removeGraphic(id);
        }
    }

    public void setGraphicVisible(int id, boolean visible) {
        synchronized (graphics) {
            if (visible) {
                hidden.remove(id);
            } else {
                hidden.add(id);
            }
        }
        invalidate();
    }

    public void updateGraphic(int id, Geometry geometry) {
        Graphic g = getGraphic(id);
        if (g != null) {
            replace(new Graphic(geometry, g.getSymbol(), g.getAttributes(), g.getDrawOrder(), id));
        }
    }

    public void updateGraphic(int id, Symbol symbol) {
        Graphic g = getGraphic(id);
        if (g != null) {
            replace(new Graphic(g.getGeometry(), symbol, g.getAttributes(), g.getDrawOrder(), id));
        }
    }

    /** Takes geometry, symbol, attributes and draw order from the graphic. */
    public void updateGraphic(int id, Graphic graphic) {
        replace(new Graphic(graphic.getGeometry(), graphic.getSymbol(), graphic.getAttributes(), graphic.getDrawOrder(), id));
    }

    public void updateGraphic(int id, int drawOrder) {
        Graphic g = getGraphic(id);
        if (g != null) {
            replace(new Graphic(g.getGeometry(), g.getSymbol(), g.getAttributes(), drawOrder, id));
        }
    }

    /** Sets the given attributes; the others stay. */
    public void updateGraphic(int id, Map<String, Object> attributes) {
        Graphic g = getGraphic(id);
        if (g != null) {
            Map<String, Object> merged = g.getAttributes();
            merged.putAll(attributes);
            replace(new Graphic(g.getGeometry(), g.getSymbol(), merged, g.getDrawOrder(), id));
        }
    }

    public void updateGraphics(int[] ids, int drawOrder) {
        for (int id : ids) {
            updateGraphic(id, drawOrder);
        }
    }

    public void updateGraphics(int[] ids, int[] drawOrders) {
        for (int i = 0; i < ids.length; i++) {
            updateGraphic(ids[i], drawOrders[i]);
        }
    }

    private void replace(Graphic graphic) {
        synchronized (graphics) {
            if (graphics.containsKey(graphic.getUid())) {
                graphics.put(graphic.getUid(), graphic);
            }
        }
        invalidate();
    }

    /** Graphics are not selectable here, so there is no selection to clear. */
    public void clearSelection() {
    }

    @Override
    void draw(Canvas canvas, MapView m) {
        for (Graphic g : stack()) {
            Geometry geometry = g.getGeometry();
            Symbol symbol = g.getSymbol();
            if (geometry == null || geometry.isEmpty() || symbol == null) {
                continue;
            }
            if (geometry instanceof Point) {
                drawMarker(canvas, m.frameX(((Point) geometry).getX()), m.frameY(((Point) geometry).getY()), symbol);
                continue;
            }
            Path path = new Path();
            if (geometry instanceof Envelope) {
                Envelope e = (Envelope) geometry;
                path.addRect(m.frameX(e.getXMin()), m.frameY(e.getYMax()), m.frameX(e.getXMax()), m.frameY(e.getYMin()),
                        Path.Direction.CW);
            } else {
                MultiPath multiPath = (MultiPath) geometry;
                for (int p = 0; p < multiPath.getPathCount(); p++) {
                    for (int i = multiPath.getPathStart(p); i < multiPath.getPathEnd(p); i++) {
                        Point v = multiPath.getPoint(i);
                        if (i == multiPath.getPathStart(p)) {
                            path.moveTo(m.frameX(v.getX()), m.frameY(v.getY()));
                        } else {
                            path.lineTo(m.frameX(v.getX()), m.frameY(v.getY()));
                        }
                    }
                    if (geometry instanceof Polygon) {
                        path.close();
                    }
                }
            }
            if (symbol instanceof FillSymbol) {
                FillSymbol fill = (FillSymbol) symbol;
                // In this stub every SimpleFillSymbol style except NULL is filled solid, whereas
                // ArcGIS draws hatched styles such as CROSS or HORIZONTAL as hatch lines.
                if (!(fill instanceof SimpleFillSymbol && ((SimpleFillSymbol) fill).getStyle() == SimpleFillSymbol.STYLE.NULL)) {
                    canvas.drawPath(path, paint(fill.getColor(), Paint.Style.FILL, 0));
                }
                if (fill.getOutline() != null) {
                    canvas.drawPath(path, paint(fill.getOutline().getColor(), Paint.Style.STROKE, fill.getOutline().getWidth()));
                }
            } else if (symbol instanceof LineSymbol) {
                // The line symbol's style is never read here, so dashed or dotted lines come out
                // solid, unlike in ArcGIS.
                canvas.drawPath(path, paint(((LineSymbol) symbol).getColor(), Paint.Style.STROKE, ((LineSymbol) symbol).getWidth()));
            }
        }
    }

    private static void drawMarker(Canvas canvas, float x, float y, Symbol symbol) {
        if (symbol instanceof SimpleMarkerSymbol) {
            SimpleMarkerSymbol marker = (SimpleMarkerSymbol) symbol;
            float r = marker.getWidth() / 2;
            // Only SQUARE is told apart in this stub, so the other ArcGIS marker styles (DIAMOND,
            // CROSS, X, TRIANGLE) are all drawn as circles.
            boolean square = marker.getStyle() == SimpleMarkerSymbol.STYLE.SQUARE;
            Paint fill = paint(marker.getColor(), Paint.Style.FILL, 0);
            if (square) {
                canvas.drawRect(x - r, y - r, x + r, y + r, fill);
            } else {
                canvas.drawCircle(x, y, r, fill);
            }
            if (marker.getOutline() != null) {
                Paint line = paint(marker.getOutline().getColor(), Paint.Style.STROKE, marker.getOutline().getWidth());
                if (square) {
                    canvas.drawRect(x - r, y - r, x + r, y + r, line);
                } else {
                    canvas.drawCircle(x, y, r, line);
                }
            }
        } else if (symbol instanceof PictureMarkerSymbol) {
            PictureMarkerSymbol picture = (PictureMarkerSymbol) symbol;
            Drawable drawable = picture.getDrawable();
            if (drawable != null) {
                float left = x + picture.getOffsetX() - picture.getWidth() / 2;
                float top = y - picture.getOffsetY() - picture.getHeight() / 2;
                drawable.setBounds(Math.round(left), Math.round(top), Math.round(left + picture.getWidth()),
                        Math.round(top + picture.getHeight()));
                drawable.draw(canvas);
            }
        } else if (symbol instanceof TextSymbol && ((TextSymbol) symbol).getText() != null) {
            TextSymbol text = (TextSymbol) symbol;
            Paint paint = paint(text.getColor(), Paint.Style.FILL, 0);
            paint.setTextSize(text.getSize());
            paint.setTextAlign(Paint.Align.CENTER);
            // Only the colour, size and offsets of the TextSymbol are used, and the text is always
            // centred on the point. ArcGIS also applies the symbol's font and its horizontal and
            // vertical alignment.
            canvas.drawText(text.getText(), x + text.getOffsetX(), y - text.getOffsetY(), paint);
        }
    }

    private static Paint paint(int color, Paint.Style style, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(width);
        return paint;
    }
}
