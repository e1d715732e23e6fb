/*
 * Round-trips graphics through the Gson instances that TSMarkJsonParser and ONXServiceJsonParser
 * build. It checks that geometry, symbol type, colour, width, style, text, picture data,
 * attributes and spatial reference all come back. It also checks the JSON that ONXTrackAppearance
 * writes for a line graphic. Writing and reading use separately built Gson instances, so the
 * spatial reference has to travel in the JSON itself.
 */
package com.briritia.neotreksgrid.tsmarkups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.tracks.ONXTrackAppearance;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Graphics, symbols and feature sets in ArcGIS JSON through the app's own parsers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MarkupJsonTest {

    @Test
    public void markupGraphicsRoundTripWithTheirSymbolsAndSpatialReference() {
        Polyline line = new Polyline();
        line.startPath(new Point(1000, 2000));
        line.lineTo(new Point(3000, 4500));
        Graphic dashed = new Graphic(line, new SimpleLineSymbol(Color.argb(200, 10, 20, 30), 3, SimpleLineSymbol.STYLE.DASH));

        // The writer is given the spatial reference to put in its output, while the reader is
        // built with null. So the 102100 checked below can only come from the JSON.
        Gson writer = TSMarkJsonParser.getGson(SpatialReference.create(102100));
        Gson reader = TSMarkJsonParser.getGson(null);
        String json = writer.toJson(dashed, Graphic.class);
        // Colour is written as [r, g, b, alpha] with alpha last, while Color.argb takes alpha
        // first: argb(200, 10, 20, 30) is written as [10,20,30,200].
        assertTrue(json, json.contains("\"type\":\"esriSLS\"") && json.contains("\"color\":[10,20,30,200]"));
        Graphic back = reader.fromJson(json, Graphic.class);
        assertEquals(102100, back.getSpatialReference().getID());
        Polyline path = (Polyline) back.getGeometry();
        assertEquals(2, path.getPointCount());
        assertEquals(4500, path.getPoint(1).getY(), 0);
        SimpleLineSymbol symbol = (SimpleLineSymbol) back.getSymbol();
        // Reading must put alpha back in front so that the packed Android colour int is equal.
        assertEquals(Color.argb(200, 10, 20, 30), symbol.getColor());
        assertEquals(3, symbol.getWidth(), 0);
        assertEquals(SimpleLineSymbol.STYLE.DASH, symbol.getStyle());

        // Text is written at size 16 and read back from font.size.
        TextSymbol label = (TextSymbol) reader.fromJson(writer.toJson(new Graphic(new Point(5, 6), new TextSymbol(30, "Camp", Color.BLUE)), Graphic.class), Graphic.class).getSymbol();
        assertEquals("Camp", label.getText());
        assertEquals(16, label.getSize(), 0);
        assertEquals(Color.BLUE, label.getColor());

        // A picture marker carries its image as imageData and comes back as a drawable.
        PictureMarkerSymbol pin = new PictureMarkerSymbol(RuntimeEnvironment.getApplication(),
                new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Half of the 8-pixel height gives offsetY a nonzero value, so its round trip is actually
        // tested.
        pin.setOffsetY(pin.getHeight() / 2);
        PictureMarkerSymbol read = (PictureMarkerSymbol) reader.fromJson(writer.toJson(new Graphic(new Point(5, 6), pin), Graphic.class), Graphic.class).getSymbol();
        assertTrue(read.getDrawable() instanceof BitmapDrawable);
        assertEquals(pin.getHeight() / 2, read.getOffsetY(), 0);
    }

    @Test
    public void trackAppearanceReadsTheLineSymbolJson() {
        Polyline track = new Polyline();
        track.startPath(new Point(0, 0));
        track.lineTo(new Point(10, 10));
        JsonObject appearance = new ONXTrackAppearance(new Graphic(track,
                new SimpleLineSymbol(Color.argb(255, 1, 2, 3), 5, SimpleLineSymbol.STYLE.DOT))).getAsJson();
        // Here the array puts alpha first, [255,1,2,3], unlike the [r, g, b, alpha] order the
        // markup writer uses above.
        assertEquals("[255,1,2,3]", appearance.get("color").toString());
        // The style is written in lower case, "dot" for STYLE.DOT.
        assertEquals("dot", appearance.get("style").getAsString());
    }

    @Test
    public void featureSetsRoundTripThroughTheServiceParser() {
        // A single point feature in spatial reference 4326, with a name, an OBJECTID and a red
        // square marker, in ArcGIS JSON feature-set form.
        String collection = "{\"geometryType\":\"esriGeometryPoint\",\"spatialReference\":{\"wkid\":4326},\"features\":["
                + "{\"geometry\":{\"x\":-105.5,\"y\":40.25},\"attributes\":{\"name\":\"Camp\",\"OBJECTID\":7},"
                + "\"symbol\":{\"type\":\"esriSMS\",\"style\":\"esriSMSSquare\",\"color\":[255,0,0,255],\"size\":10}}]}";
        Gson gson = ONXServiceJsonParser.getGson();
        FeatureSet set = gson.fromJson(collection, FeatureSet.class);
        assertEquals(4326, set.getSpatialReference().getID());
        Graphic camp = set.getGraphics()[0];
        assertEquals("Camp", camp.getAttributeValue("name"));
        // The expected 7 is boxed to an Integer, so OBJECTID must come back as an Integer and not
        // as a Double.
        assertEquals(7, camp.getAttributeValue("OBJECTID"));
        assertEquals(-105.5, ((Point) camp.getGeometry()).getX(), 0);
        // The style name esriSMSSquare maps to STYLE.SQUARE.
        assertEquals(SimpleMarkerSymbol.STYLE.SQUARE, ((SimpleMarkerSymbol) camp.getSymbol()).getStyle());

        // Writing with the same Gson and reading back must keep the spatial reference, the
        // coordinates and the colour [255,0,0,255], which is Color.RED.
        FeatureSet again = gson.fromJson(gson.toJson(set, FeatureSet.class), FeatureSet.class);
        assertEquals(4326, again.getSpatialReference().getID());
        assertEquals(40.25, ((Point) again.getGraphics()[0].getGeometry()).getY(), 0);
        assertEquals(Color.RED, ((SimpleMarkerSymbol) again.getGraphics()[0].getSymbol()).getColor());
    }
}
