/*
 * Runs one markup-sketching session at a time on a map view. A session starts a new element or
 * edits an existing one, applies line color, style, width, icon and unit settings, and ends by
 * saving, cancelling or deleting the element. One lazily created instance holds the session state
 * (map view, sketcher, markup, element, editing flag): the init methods fill it, and resetManager
 * or cancelMarkup clear it. Results reach the UI through the delegate. Setters and point-adding
 * methods dereference the sketcher unchecked, so an init method must run first. The manager also
 * formats geodesic length and area text in the user's unit setting.
 */
package com.galrotra.xgps.markupsshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Toast;

import com.esri.core.geometry.AreaUnit;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmelio.sdk.Welmelio;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.GraphicsLayerSketchState;
import com.briritia.neotreksgrid.tsmarkups.MarkupSelectDialogItem;
import com.briritia.neotreksgrid.tsmarkups.MarkupsConstants.TSSketchLineType;
import com.briritia.neotreksgrid.tsmarkups.MarkupsConstants.TSSketchLineWidth;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupSketcher;
import com.briritia.neotreksgrid.tsmarkups.TSMeasurementDelegate;
import com.briritia.neotreksgrid.tsmarkups.TSSketchGraphicsLayer;
import com.briritia.utils.Log;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBIcon;
import com.galrotra.coredata.icontypes.ONXIcon;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import galrotra.xgps.R;

/**
 * Also acts as the sketcher's measurement delegate; initializeElement registers it on every
 * session's sketcher.
 */
public class ONXMarkupManager implements TSMeasurementDelegate {

    private static final String LOG_TAG = "ONXMarkupManager";
    /**
     * The single shared instance, created on the first getInstance call and never replaced.
     */
    private static ONXMarkupManager instance = null;
    /**
     * Units for the current sketch, read from the "kTSUnits" preference when a session starts.
     * Only the exact imperial id selects imperial; any other stored value, including an unknown
     * one, selects metric.
     */
    private TSUnits elementUnits;
    private SpatialReference mapSpatialReference;
    /**
     * Line color, style and width start as red, solid and normal width. resetManager does not
     * touch them, so the last values chosen carry over into every later new line or shape sketch.
     */
    private int lineColor = Color.RED;
    private int lineStyle = TSSketchLineType.Solid.getId();
    private int lineWeight = TSSketchLineWidth.NormalWidth.getWidth();
    /**
     * Receives session events (sketch mode entered, property updated, saved, failed, deleted,
     * cancelled). Many steps are skipped when it is null, including the success result of
     * initializeElement.
     */
    private ONXMarkupManagerDelegate delegate;
    private TSMarkupElement markupElement;
    /**
     * The context passed to the first getInstance call; it is used for preferences, toasts and
     * analytics for the instance's whole life.
     */
    private Context context;

    /**
     * Marker color, photo, text and text color are only stored here, except that setMarkerColor
     * also pushes its value to the sketcher.
     */
    private int markerColor;
    private Bitmap photo;
    private String text;
    private int textColor;
    private boolean displayMeasurements;

    /**
     * Session state: set by the init methods and cleared to null by resetManager or cancelMarkup.
     */
    private TSMarkupSketcher markupSketcher;
    private TSMapView mapView;
    private TSMarkup markup;

    /**
     * Display names of the dialog items that match the sketcher's current color, style and width.
     * They are set in initializeElement and keep their previous value when no item matches.
     */
    private String colorSymbolName;
    private String styleSymbolName;
    private String weightSymbolName;

    /**
     * True when the session edits an existing element. It stops new photo and waypoint sketches
     * from getting a point at the map center, and it stops a saved edit from updating the
     * remembered waypoint icon.
     */
    private boolean editingElement;

    /**
     * Set from outside while icons download; while it is true, a new waypoint sketch is refused.
     */
    private boolean iconsDownloading = false;

    private ONXMarkupManager(Context context) {
        this.context = context;
    }

    /**
     * Starts a new sketch of the given type and returns true only when initializeElement reached a
     * delegate. The sketcher comes from drawMarkupElement before the type-specific setup because
     * that setup configures it. A waypoint sketch can end the session early through cancelMarkup
     * and return false.
     */
    public boolean initNewElementInView(TSMapView view, TSMarkup markup, TSMarkupElementType type) {
        boolean result = false;
        if (instance != null) {

            UserDefaults ud = UserDefaults.getInstance(context);
            // Measurement visibility defaults to shown when the preference was never set.
            displayMeasurements = ud.getBoolean("ShowMarkupsMeasurements", true);

            mapView = view;
            editingElement = false;

            this.markup = markup;
            markupSketcher = mapView.drawMarkupElement(markup, type, displayMeasurements, true);
            switch (type) {
                case TSMarkupPolygon:
                case TSMarkupPolyline:
                    // With no stored "kTSUnits" the default is the imperial id, so the comparison
                    // yields imperial.
                    elementUnits = (ud.getInt("kTSUnits", TSUnits.TSUnitsImperial.getId()) == TSUnits.TSUnitsImperial.getId())
                            ? TSUnits.TSUnitsImperial
                            : TSUnits.TSUnitsMetric;
                    markupSketcher.setUnits(elementUnits);
                    break;

                case TSMarkupSymbol:
                    // A refused waypoint sketch is cancelled at once, so the map leaves sketch
                    // mode and the delegate gets didCancelMarkup.
                    if (iconsDownloading) {
                        if (context != null)  Toast.makeText(context, "Icons are Downloading", Toast.LENGTH_SHORT).show();
                        cancelMarkup();
                        return result;
                    }
                    
                    // Default the waypoint to the previous waypoint ID that was used in the user defaults.
                    int iconID = ud.getInt("PreviousWaypointID", context.getResources().getInteger(R.integer.default_waypoint_id));
                    ONXIcon icon = ONXDBIcon.getIconWithIconID(iconID, ONXDBHelper.getInstance());

                    // Check if the icon is ready to display.
                    if (icon != null && icon.getIconState() == ONXIcon.ONXIconState.Ready) {
                        getMarkupSketcher().setIconID(iconID);
                    } else if (!ONXDBIcon.anyIconsDownloaded(ONXDBHelper.getInstance())) {
                        // With no delegate, this branch does nothing and the sketch goes on
                        // without an icon ID set.
                        if (delegate != null) {
                            delegate.onNoIconsDownloaded();
                            cancelMarkup();
                            return result;
                        }
                    } else {
                        icon = ONXDBIcon.getFirstDownloadedIcon(ONXDBHelper.getInstance());
                        if (icon != null) {
                            getMarkupSketcher().setIconID(icon.getIconID());
                        }
                    }
                    break;
                case TSMarkupPhoto:
                    break;
            }
            // The spatial reference is stored before initializeElement, so getMapSpatialReference
            // is valid once the sketch is up.
            mapSpatialReference = mapView.getSpatialReference();
            result = initializeElement();

        }

        return result;
    }

    /**
     * Puts an existing element into edit mode on the map's current sketcher. The units, element
     * and spatial reference are set up, then initializeElement runs, then editMarkupElement is
     * called with the stored element. The init result is ignored here.
     */
    public void initExistingElementInView(Context context, TSMapView view, TSMarkup markup, TSMarkupElement element) {
        if (instance != null) {

            mapView = view;
            editingElement = true;

            this.markup = markup;
            
            UserDefaults ud = UserDefaults.getInstance(context);
            // The same units rule as for new sketches: the exact imperial id gives imperial, and
            // anything else gives metric.
            elementUnits = (ud.getInt("kTSUnits", TSUnits.TSUnitsImperial.getId()) == TSUnits.TSUnitsImperial.getId())
                    ? TSUnits.TSUnitsImperial
                    : TSUnits.TSUnitsMetric;

            markupSketcher = mapView.getSketcher();
            markupSketcher.setUnits(elementUnits);
            markupElement = element;
            mapSpatialReference = mapView.getSpatialReference();
            initializeElement();
            boolean showUnits = ud.getBoolean("ShowMarkupsMeasurements", true);
            mapView.editMarkupElement(markup, getMarkupElement(), showUnits);
        }
    }
    /**
     * Works like initExistingElementInView but never calls editMarkupElement, so the session state
     * points at the element while the map is not put into element edit mode.
     */
    public void initExistingElementWithoutEditMode(Context context, TSMapView view, TSMarkup markup, TSMarkupElement element) {
        if (instance != null) {

            mapView = view;
            editingElement = true;

            this.markup = markup;

            UserDefaults ud = UserDefaults.getInstance(context);
            elementUnits = (ud.getInt("kTSUnits", TSUnits.TSUnitsImperial.getId()) == TSUnits.TSUnitsImperial.getId())
                    ? TSUnits.TSUnitsImperial
                    : TSUnits.TSUnitsMetric;

            markupSketcher = mapView.getSketcher();
            markupSketcher.setUnits(elementUnits);
            markupElement = element;
            mapSpatialReference = mapView.getSpatialReference();
            initializeElement();
        }
    }

    /**
     * Sets up the sketcher for its sketch type: a starting point, stored styling and matching
     * dialog names. It then registers this manager for measurements, gives the element a
     * timestamped default name and tells the delegate that sketch mode began. It returns true only
     * if a delegate exists.
     */
    private boolean initializeElement() {
        boolean result = false;

        MarkupSelectDialogItem[] colors = ONXMarkupsProperties.COLORS;
        MarkupSelectDialogItem[] styles = ONXMarkupsProperties.STYLES;
        MarkupSelectDialogItem[] widths = ONXMarkupsProperties.WIDTHS;

        switch (markupSketcher.getSketchType()) {
            case TSMarkupPhoto:
                // Only new photo sketches get an initial point; an edited photo keeps its existing
                // geometry. The point is skipped when the map has no center.
                if (!editingElement) {
                    final Point point = mapView.getCenter();
                    if (point != null) {
                        markupSketcher.addPoint(point);
                    }
                }
                break;

            case TSMarkupText:
                // Initialize the text color
                Integer selectedColor = markupSketcher.getTextColor();
                // A text element with no color is matched as black, so colorSymbolName becomes the
                // black item's name if COLORS holds one.
                if (selectedColor == null) {
                    selectedColor = Color.BLACK;
                }

                for (MarkupSelectDialogItem color : colors) {
                    if (color.getValue() == selectedColor) {
                        colorSymbolName = color.getName();
                        break;
                    }
                }
                break;

            // A point keeps its own sketcher color; the stored lineColor is not applied. The loop
            // only looks up the matching display name.
            case TSMarkupPoint:
                markupSketcher.setUnits(elementUnits);

                // Initialize point color
                int color = markupSketcher.getLineColor();
                for (MarkupSelectDialogItem item : colors) {
                    if (item.getValue() == color) {
                        colorSymbolName = item.getName();
                        break;
                    }
                }
                break;

            case TSMarkupSymbol:
                if (!editingElement) {
                    // Initialize waypoint symbol
                    final Point point = mapView.getCenter();
                    if (point != null) {
                        markupSketcher.addPoint(point);
                    }
                    // A new waypoint gets an empty picture symbol; its image comes from the icon
                    // ID set before this call.
                    PictureMarkerSymbol pictureMarkerSymbol = new PictureMarkerSymbol();
                    markupSketcher.setPictureSymbol(pictureMarkerSymbol);
                }
                break;

            // Lines and shapes always take the manager's stored color, style and width, which
            // overwrites any styling an edited element had. The values are then read back so the
            // names match what the sketcher holds.
            case TSMarkupPolyline:
            case TSMarkupPolygon:
                markupSketcher.setUnits(elementUnits);

                markupSketcher.setLineColor(this.lineColor);
                markupSketcher.setLineType(TSSketchLineType.fromValue(this.lineStyle));
                markupSketcher.setWidth(TSSketchLineWidth.fromValue(this.lineWeight));

                color = markupSketcher.getLineColor();
                int style = markupSketcher.getLineType().getId();
                // Width is matched by the enum constant's width value, as stored in WIDTHS.
                int width = markupSketcher.getWidth().getWidth();

                for (MarkupSelectDialogItem item : colors) {
                    if (item.getValue() == color) {
                        colorSymbolName = item.getName();
                        break;
                    }
                }

                for (MarkupSelectDialogItem item : styles) {
                    if (item.getValue() == style) {
                        styleSymbolName = item.getName();
                        break;
                    }
                }

                for (MarkupSelectDialogItem item : widths) {
                    // For example, a lineWeight of NormalWidth's width value matches the WIDTHS
                    // item with that value and sets weightSymbolName to its name.
                    if (item.getValue() == width) {
                        weightSymbolName = item.getName();
                        break;
                    }
                }
                break;
        }

        markupSketcher.setMeasurementDelegate(this);

        // The default name depends on the sketch type set above, so it must follow the sketcher
        // being in place.
        markupSketcher.setElementName(getDefaultName());

        if (delegate != null) {

            delegate.didEnterSketchMode();

            result = true;
        }

        return result;
    }

    /**
     * Restores saved graphics-layer state only while a session is active; otherwise the call is
     * ignored.
     */
    public void restoreGraphicsLayerSketchState(GraphicsLayerSketchState state) {
        if (mapView != null && markupSketcher != null) {
            mapView.getGraphicsLayer().restoreState(state);
        }
    }

    /**
     * Cancels the sketch, leaves sketch mode, notifies the delegate and clears session state.
     * mapView is already null when resetManager runs here, so resetStyling is skipped on this
     * path.
     */
    public void cancelMarkup() {
        if (markupSketcher != null) {
            markupSketcher.cancel();
        }

        if (mapView != null) {
            mapView.leaveSketchMode();
        }

        mapView = null;

        markupSketcher = null;

        if (delegate != null) {
            delegate.didCancelMarkup();
        }

        resetManager();
    }

    /**
     * With no delegate to pick a replacement image, the whole session is cancelled.
     */
    public void changePhotoMarkupImage() {
        if (delegate != null) {
            delegate.onChangePhotoMarkupImage();
        } else {
            cancelMarkup();
        }
    }

    /**
     * Adds the map center as a sketch point; returns false without changes when the map has no
     * center. Needs an active session.
     */
    public boolean addPointAtCentroid() {
        boolean result = false;
        final Point centroidXY = mapView.getCenter();
        if (centroidXY != null) {
            markupSketcher.addPoint(centroidXY);
            result = true;
        }

        return result;
    }

    /**
     * Adds the current GPS position as a sketch point; returns false when no fix is available.
     * Needs an active session.
     */
    public boolean addPointAtCurrentLocation() {
        boolean result = false;

        final Point currentGPS = mapView.getCurrentGPSPosition();
        if (currentGPS != null) {
            markupSketcher.addPoint(currentGPS);
            result = true;
        }

        return result;
    }

    /**
     * Maps the sketch type to the user-facing label used in default names. Point, image and any
     * other type yield "Unknown", as does a missing sketcher.
     */
    public String getElementTypeName() {
        String elementTypeName = "Unknown";

        if (markupSketcher == null) {
            return elementTypeName;
        } else {
            switch (markupSketcher.getSketchType()) {
                case TSMarkupPolygon:
                    elementTypeName = "Shape";
                    break;
                case TSMarkupPolyline:
                    elementTypeName = "Line";
                    break;
                case TSMarkupPhoto:
                    elementTypeName = "Photo";
                    break;
                case TSMarkupSymbol:
                    elementTypeName = "Waypoint";
                    break;
                case TSMarkupText:
                    elementTypeName = "Text";
                    break;
            }
        }

        return elementTypeName;
    }

    /**
     * Builds the default element name as the upper-cased type label followed by the current time.
     * The time format is month without padding, two-digit day and year, then 12-hour time with an
     * AM/PM marker, always in US locale.
     */
    private String getDefaultName() {
        String markupType = getElementTypeName();

        SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd/yy, h:mm a", Locale.US);
        String name = String.format(Locale.US, "%s %s", markupType.toUpperCase(), dateFormat.format(new Date()));

        return name;
    }

    @Override
    public void measurementValueChanged(String value) {
        Log.d(LOG_TAG, "measurementValueChanged: " + value);
    }

    /**
     * Returns an empty string until the map is initialized and loaded. Polylines get a length
     * string, and every other type gets an area string.
     */
    public String getDimensionString(TSMarkupElement markupElement) {
        String result = "";

        if(mapView != null && mapView.isInitialized() && mapView.isLoaded()) {
            final boolean isLine = markupElement.getType() == TSMarkupElementType.TSMarkupPolyline;
            result = isLine ? getLengthString(markupElement.getGeometry()) : getAreaString(markupElement.getGeometry());
        }

        return result;
    }

    /**
     * Computes geodesic length in US miles for imperial or kilometers otherwise, to three
     * decimals. A length of 1.25 gives "Length: 1.250" followed by the unit abbreviation. Needs a
     * non-null mapView.
     */
    public String getLengthString(Geometry geometry) {
        UserDefaults ud = UserDefaults.getInstance(context);
        int unitID = ud.getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());

        // Esri linear unit codes for the imperial and metric settings
        final Unit units = unitID == TSUnits.TSUnitsImperial.getId()
                ? new LinearUnit(LinearUnit.Code.MILE_US)
                : new LinearUnit(LinearUnit.Code.KILOMETER);
        double length = GeometryEngine.geodesicLength(geometry, mapView.getSpatialReference(), (LinearUnit) units);

        // The unit abbreviation comes from the Esri unit, so the suffix follows the chosen unit.
        return String.format(Locale.US, "%s %.3f %s", "Length:", length, units.getAbbreviation());
    }

    /**
     * Computes geodesic area in the unit chosen from the preference and formats it like the length
     * string. When the geometry or spatial reference is null, it reports 0.000. mapView must be
     * non-null because it is read first.
     */
    public String getAreaString(Geometry geometry) {
        SpatialReference spatialReference = mapView.getSpatialReference();
        double area = 0.0;

        UserDefaults ud = UserDefaults.getInstance(context);
        int unitID = ud.getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());

        // Esri area unit codes for the imperial and metric settings
        final Unit units =  unitID == TSUnits.TSUnitsImperial.getId()
                ? new AreaUnit(109403)
                : new AreaUnit(109414);

        if (geometry != null && spatialReference != null && units != null) {
            area = GeometryEngine.geodesicArea(geometry, spatialReference, (AreaUnit)units);
        }

        return String.format(Locale.US, "%s %.3f %s", "Area:", area, units.getAbbreviation());
    }

    /**
     * Lazily creates the shared instance. The context passed on the first call is kept, and
     * contexts passed later are ignored.
     */
    public static ONXMarkupManager getInstance(Context context) {
        if (instance == null)
            instance = new ONXMarkupManager(context);

        return instance;
    }

    public SpatialReference getMapSpatialReference() {
        return mapSpatialReference;
    }

    public int getMarkerColor() {
        return markerColor;
    }

    /**
     * Stores the color and applies it as the sketcher's line color without notifying the delegate.
     * Needs an active session.
     */
    public void setMarkerColor(int markerColor) {
        this.markerColor = markerColor;

        markupSketcher.setLineColor(markerColor);
    }

    public int getLineColor() {
        return lineColor;
    }

    /**
     * Takes an index into COLORS, not a color value. The stored value persists for later sketches,
     * and the delegate is told of the change. An index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setLineColor(int colorIndex) {
        this.lineColor = ONXMarkupsProperties.COLORS[colorIndex].getValue();
        markupSketcher.setLineColor(this.lineColor);

        if (delegate != null) {
            delegate.didUpdateMarkupProperty();
        }
    }

    public int getLineStyle() {
        return lineStyle;
    }

    /**
     * Takes an index into STYLES, stores that item's value and applies it as the line type. Like
     * setLineColor, it needs an active session.
     */
    public void setLineStyle(int lineStyleIndex) {
        this.lineStyle = ONXMarkupsProperties.STYLES[lineStyleIndex].getValue();

        markupSketcher.setLineType(TSSketchLineType.fromValue(this.lineStyle));

        if (delegate != null) {
            delegate.didUpdateMarkupProperty();
        }
    }

    public int getLineWeight() {
        return lineWeight;
    }

    /**
     * Takes an index into WIDTHS and converts the item's value back to a width constant with
     * fromValue.
     */
    public void setLineWeight(int lineWeightIndex) {
        this.lineWeight = ONXMarkupsProperties.WIDTHS[lineWeightIndex].getValue();

        markupSketcher.setWidth(TSSketchLineWidth.fromValue(this.lineWeight));

        if (delegate != null) {
            delegate.didUpdateMarkupProperty();
        }
    }

    /**
     * Sets the waypoint icon on the current sketcher and notifies the delegate. Needs an active
     * session.
     */
    public void setWaypointID(int waypointID) {
        getMarkupSketcher().setIconID(waypointID);
        if (delegate != null) {
            delegate.didUpdateMarkupProperty();
        }
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Returns null when no session is active.
     */
    public TSSketchGraphicsLayer getSketchLayer() {
        return mapView != null ? mapView.getSketchGraphicsLayer() : null;
    }

    public boolean isDisplayMeasurements() {
        return displayMeasurements;
    }

    /**
     * Applies the new visibility to the sketcher at once, so an active session is required.
     */
    public void setDisplayMeasurements(boolean displayMeasurements) {
        this.displayMeasurements = displayMeasurements;
        markupSketcher.setUnitsVisible(displayMeasurements);
    }

    public TSUnits getElementUnits() {
        return elementUnits;
    }

    /**
     * Applies the units to the active sketcher; later length and area strings still read units
     * from the preference.
     */
    public void setElementUnits(TSUnits elementUnits) {
        this.elementUnits = elementUnits;
        markupSketcher.setUnits(elementUnits);
    }

    public ONXMarkupManagerDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ONXMarkupManagerDelegate delegate) {
        this.delegate = delegate;
    }

    public TSMarkup getMarkup() {
        return markup;
    }

    public void setMarkup(TSMarkup markup) {
        this.markup = markup;
    }

    public TSMarkupElement getMarkupElement() {
        return markupElement;
    }

    public void setMarkupElement(TSMarkupElement markupElement) {
        this.markupElement = markupElement;
    }

    public TSMarkupSketcher getMarkupSketcher() {
        return markupSketcher;
    }

    public void setMarkupSketcher(TSMarkupSketcher markupSketcher) {
        this.markupSketcher = markupSketcher;
    }

    public String getColorSymbolName() {
        return colorSymbolName;
    }

    public void setColorSymbolName(String colorSymbolName) {
        this.colorSymbolName = colorSymbolName;
    }

    public String getStyleSymbolName() {
        return styleSymbolName;
    }

    public void setStyleSymbolName(String styleSymbolName) {
        this.styleSymbolName = styleSymbolName;
    }

    public String getWeightSymbolName() {
        return weightSymbolName;
    }

    public void setWeightSymbolName(String weightSymbolName) {
        this.weightSymbolName = weightSymbolName;
    }

    public boolean isEditingElement() {
        return editingElement;
    }

    public void setEditingElement(boolean editingElement) {
        this.editingElement = editingElement;
    }

    /**
     * Unlike setLineColor, these take raw values, not indexes, and do not touch the sketcher. They
     * take effect at the next line or shape initialization. Null leaves the current value.
     */
    public void setElementLineColor(Integer color) {
        if (color != null) {
            lineColor = color;
        }
    }

    public void setElementLineStyle(Integer style) {
        if (style != null) {
            lineStyle = style;
        }
    }

    public void setElementLineWeight(Integer weight) {
        if (weight != null) {
            lineWeight = weight;
        }
    }

    public void setMapView(TSMapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Saves the current sketch under a "WAYPOINT" name with the current time. This format has no
     * comma after the date, unlike getDefaultName.
     */
    public void saveDropPoint() {
        SimpleDateFormat formatter = new SimpleDateFormat("M/dd/yy h:mm a", Locale.US);
        String name = String.format(Locale.US, "%s %s", "WAYPOINT", formatter.format(new Date()));
        saveElement(name);
    }

    /**
     * Saves only when a sketcher exists and its geometry is valid. A null or empty name falls back
     * to the default name. After a successful finish the delegate is notified before resetManager
     * clears the state; a failed finish cancels the session.
     */
    public void saveElement(String name) {
        if (markupSketcher != null && markupSketcher.validateGeometry()) {
            if ((name != null) && (!name.isEmpty())) {
                markupSketcher.setElementName(name);
            } else {
                markupSketcher.setElementName(getDefaultName());
            }

            boolean result = markupSketcher.finish();
            if (result) {
                // Only new waypoints update the remembered icon ID (used as the default for the
                // next waypoint) and send the analytics events.
                if (markupSketcher.getSketchType() == TSMarkupElementType.TSMarkupSymbol && !editingElement) {
                    UserDefaults.getInstance(context).setInt("PreviousWaypointID", markupSketcher.getIconID());
                    Welmelio.getInstance().trackEvent("Waypoint Saved");
                    sendGoogleAnalyticsEvent("event", "Waypoint Saved", "Waypoint Saved");
                }

                if (delegate != null) {
                    String elementName;
                    // When editing, the delegate gets the existing element's name rather than the
                    // sketcher's name.
                    if (markupElement != null) {
                        elementName = markupElement.getName();
                    } else {
                        elementName = markupSketcher.getElementName();
                    }

                    delegate.didSaveElement(elementName);
                }

                resetManager();
            } else {
                cancelMarkup();
            }
        } else {

            // Invalid or missing sketches produce a type-specific error for the delegate. The
            // session stays open, so the user can fix the geometry and save again.
            if (delegate != null) {
                String title;
                String message;

                if (markupSketcher == null) {
                    title = "Invalid Markup";
                    message = "Please try again";
                } else {
                    switch (markupSketcher.getSketchType()) {
                        case TSMarkupPhoto:
                            // Messages are read through mapView's context, which is non-null while
                            // a sketcher exists in a session.
                            title = mapView.getContext().getString(R.string.invalid_photo_title);
                            message = mapView.getContext().getString(R.string.invalid_point_message);
                            break;
                        case TSMarkupText:
                            title = mapView.getContext().getString(R.string.invalid_text_title);
                            message = mapView.getContext().getString(R.string.invalid_point_message);
                            break;
                        case TSMarkupPoint:
                            title = mapView.getContext().getString(R.string.invalid_point_title);
                            message = mapView.getContext().getString(R.string.invalid_point_message);
                            break;
                        /**
                         * Waypoint
                         */
                        case TSMarkupSymbol:
                        case TSMarkupImage:
                            title = mapView.getContext().getString(R.string.invalid_symbol_title);
                            message = mapView.getContext().getString(R.string.invalid_point_message);
                            break;
                        case TSMarkupPolygon:
                            title = mapView.getContext().getString(R.string.invalid_polygon_title);
                            message = mapView.getContext().getString(R.string.invalid_polygon_message);
                            break;
                        case TSMarkupPolyline:
                            title = mapView.getContext().getString(R.string.invalid_line_title);
                            message = mapView.getContext().getString(R.string.invalid_line_message);
                            break;
                        default:
                            title = "Invalid Markup";
                            message = "Please try again";
                            break;
                    }
                }

                ONXSaveMarkupError error = new ONXSaveMarkupError(title, message);

                delegate.didFailToSaveElement(error);
            }
        }
    }

    /**
     * Removes the element from the markup, saves the markup with the current time, notifies the
     * delegate, removes its graphic and leaves sketch mode. The session state is always reset
     * afterwards, even on failure. mapView must be set because it is read first.
     */
    public void deleteElement(TSMarkupElement element, TSMarkup markup) {
        // Any open sketch is cancelled first so it does not hold on to the element being deleted.
        if (mapView.isInSketchMode()) {
            this.cancelEditElement();
        }

        if (element != null) {
            List<TSMarkupElement> elementList = new ArrayList<>();
            elementList.add(element);
            markup.deleteElements(elementList, mapView);

            markup.save(true, new Date());

            if (delegate != null) {
                delegate.didDeleteElement(element);
            }

            mapView.removeMarkupElements(new int[] {element.getGraphicId()});

            mapView.leaveSketchMode();
        } else {
            if (delegate != null) {
                delegate.didFailToDeleteElement("Element cannot be null.");
            }
        }

        resetManager();
    }

    /**
     * Clears per-session state and resets the map sketcher's styling. Line color, style, weight,
     * units and symbol names are not cleared here.
     */
    private void resetManager() {
        if (mapView != null) {
            // This must run before mapView is nulled below, because it is reached through the map
            // view.
            mapView.getSketcher().resetStyling();
        }

        mapView = null;
        markupSketcher = null;
        markup = null;
        markupElement = null;
        editingElement = false;
    }

    /**
     * Decodes the icon file for a known icon ID. Otherwise it falls back to the current sketch
     * graphic's symbol as a bitmap. If getBitmap throws, the error is logged and null is returned.
     */
    public Bitmap getMarkImageForIconID(int iconID) {
        Bitmap bitmap = null;

        ONXIcon icon = ONXDBIcon.getIconWithIconID(iconID, ONXDBHelper.getInstance());
        if (icon != null) {
            bitmap = BitmapFactory.decodeFile(icon.iconPath(mapView.getContext()));
        } else {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) markupSketcher.getMarkupElement().getMarkupGraphic().getSymbol();

            try {
                bitmap = bitmapDrawable.getBitmap();
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        return bitmap;
    }

    /**
     * Cancels the sketch only; it does not leave sketch mode or clear state, which deleteElement
     * does afterwards.
     */
    private void cancelEditElement() {
        markupSketcher.cancel();
    }

    public boolean isIconsDownloading() {
        return iconsDownloading;
    }

    public void setIconsDownloading(boolean iconsDownloading) {
        this.iconsDownloading = iconsDownloading;
    }

    /**
     * Sends one analytics event hit with the given category, action and label through the
     * context's tracker.
     */
    private void sendGoogleAnalyticsEvent(String category, String action, String label) {
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(context);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
