package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;

import com.esri.core.geometry.Point;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;

/**
 * The object handling sketching of the markup elements.
 */
public class TSMarkupSketcher {
    private TSMarkupsViewDelegate markupsViewDelegate;
    private TSGraphicsLayer graphicsLayer;

    /**
     * True from a completed initialize call until finish succeeds or cancel is called.
     */
    private boolean initialized;

    /**
     * Styling and content of the current sketch. It is replaced on edit, on reset and on creation
     * without stored styling, which drops earlier setter values.
     */
    private SketchConfiguration configuration;

    public TSMarkupSketcher(TSMarkupsViewDelegate markupsViewDelegate, TSGraphicsLayer graphicsLayer) {
        this.markupsViewDelegate = markupsViewDelegate;;
        this.graphicsLayer = graphicsLayer;
        // New sketchers start with the default styling.
        configuration = SketchConfiguration.Default();
        initialized = false;
    }

    /**
     * Edit an existing markup element
     * @param markupElement the element to be edited
     * @param currentMarkup the markup containing the element
     * @param displayMeasurements whether to display measurements
     * @param markupDelegate
     * @param appContext application context
     */
    public void initializeWithMarkupElement(TSMarkupElement markupElement,
                                            TSMarkup currentMarkup,
                                            boolean displayMeasurements,
                                            TSMarkupDelegate markupDelegate,
                                            Context appContext) {
        // The delegate is set on the markup before the sketch starts, so callbacks raised while
        // editing reach it.
        currentMarkup.setMarkupDelegate(markupDelegate);
        // Initialize the sketcher with the markup element
        initializeWithMarkupElement(markupElement, currentMarkup, displayMeasurements, appContext);
    }

    /**
     * Edit an existing markup element
     * @param markupElement the element to be edited
     * @param currentMarkup the markup containing the element
     * @param displayMeasurements whether to display measurements
     * @param appContext application context
     */
    public void initializeWithMarkupElement(TSMarkupElement markupElement,
                                            TSMarkup currentMarkup,
                                            boolean displayMeasurements,
                                            Context appContext) {
        // The returned sketch layer is ignored. Configuration continues even when no view delegate
        // is set.
        enterSketchMode();

        // Styling is taken from the edited graphic and replaces any previous configuration.
        configuration = SketchConfiguration.getSketchConfiguration(markupElement.getMarkupGraphic());
        configuration.setElementName(markupElement.getName());

        // Get image and icon of the markup element
        configuration.setImagePath(markupElement.getImage());
        // Image and icon are copied into the configuration so that saving the edit keeps them.
        configuration.setIconID(markupElement.getIconID());

        // Units come from the "kTSUnits" user default and fall back to the default unit id.
        TSUnits unit = TSUnits.fromValue(UserDefaults.getInstance(appContext).getInt("kTSUnits", TSUnits.getDefault().getId()));
        this.graphicsLayer.setUnit(unit);
        // Edit the markup element in sketch layer
        this.graphicsLayer.editMarkupElement(currentMarkup, markupElement);
        this.graphicsLayer.showUnit(displayMeasurements);
        initialized = true;
    }

    /**
     * Initialize sketching
     * @param elementType type of element to create
     * @param currentMarkup the markup to add the element to
     * @param displayMeasurements whether to display measurements
     * @param useStookedStyling Styling of previous elements will be used
     * @param currentLocationStartPoint whether the new element starts at the current location
     * @param startPoint a point, from which the new element will start.<br>
     *                  This point will be added as the first point
     * @param markupDelegate Markup delegate
     */
    private void initializeWithNewType(TSMarkupElementType elementType, TSMarkup currentMarkup,
                                       boolean displayMeasurements,
                                       boolean useStookedStyling,
                                       boolean currentLocationStartPoint,
                                       Point startPoint,
                                       TSMarkupDelegate markupDelegate, Context appContext) {
        // The delegate is set on the markup before the sketch is created, so callbacks reach it.
        currentMarkup.setMarkupDelegate(markupDelegate);

        initializeWithNewType(elementType, currentMarkup, displayMeasurements,
                useStookedStyling, currentLocationStartPoint, startPoint, appContext);
    }

    /**
     * Initialize sketching
     * @param elementType type of element to create
     * @param currentMarkup the markup to add the element to
     * @param displayMeasurements whether to display measurements
     * @param useStookedStyling Styling of previous elements will be used
     * @param currentLocationStartPoint whether the new element starts at the current location
     * @param startPoint a point, from which the new element will start.<br>
     *                  This point will be added as the first point
     * @param appContext application Context
     */
    private void initializeWithNewType(TSMarkupElementType elementType, TSMarkup currentMarkup,
                                       boolean displayMeasurements,
                                       boolean useStookedStyling,
                                       boolean currentLocationStartPoint,
                                       Point startPoint,
                                       Context appContext) {
        enterSketchMode();

        // If using stored styling is not required, set default styling
        if(!useStookedStyling) {
            // When stored styling is used, the configuration from the previous sketch carries
            // over.
            configuration = SketchConfiguration.Default();
        }

        // The name is always reset to the default, even when the styling is kept.
        configuration.setElementName(SketchConfiguration.getDefaultElementName());
        TSUnits unit = TSUnits.fromValue(UserDefaults.getInstance(appContext).getInt("kTSUnits", TSUnits.getDefault().getId()));
        this.graphicsLayer.setUnit(unit);
        // Create the new element in sketch layer
        this.graphicsLayer.createNew(currentMarkup, elementType, currentLocationStartPoint, startPoint);
        this.graphicsLayer.showUnit(displayMeasurements);
        initialized = true;
    }

    /**
     * Initialize sketching
     * @param elementType type of element to create
     * @param currentMarkup the markup to add the element to
     * @param displayMeasurements whether to display measurements
     * @param useStookedStyling Styling of previous elements will be used
     * @param currentLocationStartPoint whether the new element starts at the current location
     * @param appContext application Context
     */
    public void initializeWithNewType(TSMarkupElementType elementType, TSMarkup currentMarkup,
                                       boolean displayMeasurements,
                                       boolean useStookedStyling,
                                       boolean currentLocationStartPoint,
                                       Context appContext) {
        // A null start point means no explicit first point.
        initializeWithNewType(elementType, currentMarkup, displayMeasurements, useStookedStyling, currentLocationStartPoint, (Point)null, appContext);
    }


    /**
     * Initialize sketching
     * @param elementType type of element to create
     * @param currentMarkup the markup to add the element to
     * @param displayMeasurements whether to display measurements
     * @param useStookedStyling Styling of previous elements will be used
     * @param startPoint a point, from which the new element will start.<br>
     *                  This point will be added as the first point
     * @param appContext Application context
     */
    public void initializeWithNewType(TSMarkupElementType elementType, TSMarkup currentMarkup,
                                      boolean displayMeasurements,
                                      boolean useStookedStyling,
                                      Point startPoint, Context appContext) {
        // An explicit start point always excludes starting at the current location.
        initializeWithNewType(elementType, currentMarkup, displayMeasurements, useStookedStyling, false, startPoint, appContext);
    }

    /**
     * Initialize sketching
     * @param elementType type of element to create
     * @param currentMarkup the markup to add the element to
     * @param displayMeasurements whether to display measurements
     * @param useStookedStyling Styling of previous elements will be used
     * @param appContext Application context
     */
    public void initializeWithNewType(TSMarkupElementType elementType, TSMarkup currentMarkup,
                                      boolean displayMeasurements,
                                      boolean useStookedStyling, Context appContext) {
        // Starts with neither the current location nor an explicit point.
        initializeWithNewType(elementType, currentMarkup, displayMeasurements, useStookedStyling, false, appContext);
    }

    /**
     * Initialize sketching
     * @param elementType type of element to create
     * @param currentMarkup the markup to add the element to
     * @param displayMeasurements whether to display measurements
     * @param useStookedStyling Styling of previous elements will be used
     * @param currentLocationStartPoint whether the new element starts at the current location
     * @param markupDelegate Markup delegate
     * @param appContext application context
     */
    public void initializeWithNewType(TSMarkupElementType elementType, TSMarkup currentMarkup,
                                      boolean displayMeasurements,
                                      boolean useStookedStyling,
                                      boolean currentLocationStartPoint,
                                      TSMarkupDelegate markupDelegate,
                                      Context appContext) {
        // A null start point means no explicit first point.
        initializeWithNewType(elementType, currentMarkup, displayMeasurements, useStookedStyling, currentLocationStartPoint, (Point)null, markupDelegate, appContext);
    }

    /**
     * Initialize sketching
     * @param elementType type of element to create
     * @param currentMarkup the markup to add the element to
     * @param displayMeasurements whether to display measurements
     * @param useStookedStyling Styling of previous elements will be used
     * @param startPoint a point, from which the new element will start.<br>
     *                  This point will be added as the first point
     * @param markupDelegate Markup delegate used
     * @param appContext application context
     */
    public void initializeWithNewType(TSMarkupElementType elementType, TSMarkup currentMarkup,
                                      boolean displayMeasurements,
                                      boolean useStookedStyling,
                                      Point startPoint,
                                      TSMarkupDelegate markupDelegate,
                                      Context appContext) {
        // An explicit start point always excludes starting at the current location.
        initializeWithNewType(elementType, currentMarkup, displayMeasurements, useStookedStyling, false, startPoint, markupDelegate, appContext);
    }

    /**
     * Initialize sketching
     * @param elementType type of element to create
     * @param currentMarkup the markup to add the element to
     * @param displayMeasurements whether to display measurements
     * @param useStookedStyling Styling of previous elements will be used
     * @param markupDelegate Markup delegate used
     * @param appContext application context
     */
    public void initializeWithNewType(TSMarkupElementType elementType, TSMarkup currentMarkup,
                                      boolean displayMeasurements,
                                      boolean useStookedStyling,
                                      TSMarkupDelegate markupDelegate,
                                      Context appContext) {
        // Starts with neither the current location nor an explicit point.
        initializeWithNewType(elementType, currentMarkup, displayMeasurements, useStookedStyling, false, null, markupDelegate, appContext);
    }


    /**
     * Finish sketching.<br>
     * Uses validateGeometry() method.
     * If it returns true, the element is saved and sketch mode is left.
     * @return whether the element was created
     */
    public boolean finish() {
        boolean success = false;

        // If validation or saving fails, sketch mode and initialized stay as they are, so the user
        // can keep editing.
        if(validateGeometry()) {
            success = this.graphicsLayer.onSave(this.configuration);
            if(success) {
                // Sketch mode is left only after onSave reports success.
                leaveSketchMode();
                this.initialized = false;
            }
        }

        return success;
    }

    /**
     * Cancel sketching.<br>
     *
     * This will delete the current drawing and leave sketch mode.
     */
    public void cancel() {
        // Cancel never validates: the drawing is discarded and sketch mode left unconditionally.
        this.graphicsLayer.onCancel();
        leaveSketchMode();
        initialized = false;
    }


    /**
     * Returns whether the markup element can be added to the markup or not
     * @return whether the markup can be added or not
     */
    public boolean validateGeometry() {

        boolean valid = false;

        // Entering sketch mode is how the sketch layer is obtained. Without a view delegate the
        // result is false.
        TSSketchGraphicsLayer sketchLayer = enterSketchMode();
        if (sketchLayer != null) {
            valid = sketchLayer.validate(configuration);
        }

        return valid;
    }

    /**
     * Add a point to the graphic sketched
     * @param mapPoint new point to add to the sketch
     */
    public void addPoint(Point mapPoint) {
        // Null or empty points are ignored, as are all points when there is no layer.
        if(mapPoint != null && !mapPoint.isEmpty()) {
            if(graphicsLayer != null) {
                this.graphicsLayer.addPoint(mapPoint);
            }
        }
    }

    /**
     * Enter the sketch mode
     * @return the sketch layer, or null when there is no view delegate
     */
    private synchronized TSSketchGraphicsLayer enterSketchMode() {
        // Synchronized with setMarkupsViewDelegate so the delegate is not swapped during the call.
        TSSketchGraphicsLayer sketchLayer = null;

        if(markupsViewDelegate != null) {
            sketchLayer = markupsViewDelegate.enterSketchMode();
        }

        return sketchLayer;
    }

    /**
     * Leave sketch mode
     */
    private synchronized void leaveSketchMode() {
        if(markupsViewDelegate != null) {
            markupsViewDelegate.leaveSketchMode();
        }
    }

    /**
     * @return markup element's outline color
     */
    public Integer getLineColor() {
        // The styling accessors below change only the configuration, which finish passes to
        // onSave.
        return configuration.getLineColor();
    }

    /**
     * @param lineColor set outline color
     */
    public void setLineColor(Integer lineColor) {
        configuration.setLineColor(lineColor);
    }

    /**
     *
     * @return markup element's fill color
     */
    public Integer getFillColor() {
        return configuration.getFillColor();
    }

    /**
     * @param fillColor set fill color
     */
    public void setFillColor(Integer fillColor) {
        configuration.setFillColor(fillColor);
    }

    /**
     *
     * @return markup element's width
     */
    public MarkupsConstants.TSSketchLineWidth getWidth() {
        return configuration.getWidth();
    }

    /**
     * Set markup element's outline width
     * @param width
     */
    public void setWidth(MarkupsConstants.TSSketchLineWidth width) {
        configuration.setWidth(width);
    }

    /**
     * @return markup element's outline type
     */
    public MarkupsConstants.TSSketchLineType getLineType() {
        return configuration.getLineType();
    }

    /**
     * Set markup element's outline type
     * @param lineType
     */
    public void setLineType(MarkupsConstants.TSSketchLineType lineType) {
        configuration.setLineType(lineType);
    }

    /**
     * @return markup element's point size
     */
    public MarkupsConstants.TSSketchPointWidth getPointWidth() {
        return configuration.getPointWidth();
    }

    /**
     * Set markup element's point size
     * @param pointWidth
     */
    public void setPointWidth(MarkupsConstants.TSSketchPointWidth pointWidth) {
        configuration.setPointWidth(pointWidth);
    }

    public String getElementName() {
        return configuration.getElementName();
    }

    public void setElementName(String elementName) {
        configuration.setElementName(elementName);
    }

    public void setTextSize(Float size) {
        configuration.setTextSize(size);
    }

    public Float getTextSize() {
        return configuration.getTextSize();
    }

    public void setTextColor(Integer textColor) {
        configuration.setTextColor(textColor);
    }

    public Integer getTextColor() {
        return configuration.getTextColor();
    }

    public Float getTextAngle() {
        return configuration.getTextAngle();
    }

    public void setTextAngle(Float textAngle) {
        configuration.setTextAngle(textAngle);
    }

    public String getImagePath() {
        return configuration.getImagePath();
    }

    public void setImagePath(String imagePath) {
        configuration.setImagePath(imagePath);
    }

    public void setIconID(Integer value) {
        configuration.setIconID(value);
        // The icon is also pushed to the layer so the sketch shows it immediately.
        graphicsLayer.updateIcon(value);
    }

    public Integer getIconID() {
        return configuration.getIconID();
    }

    public void setText(String text) {

        configuration.setText(text);
        // The text is also pushed to the layer so the sketch shows it immediately.
        graphicsLayer.updateSketchText(text);
    }

    public String getText() {

        return configuration.getText();
    }

    public void setUnits(TSUnits value) {

        // Units live on the layer, not in the configuration, so resetStyling does not affect them.
        graphicsLayer.setUnit(value);
    }

    public TSUnits getUnits() {

        return graphicsLayer.getUnit();
    }

    public boolean areUnitsVisible() {
        return graphicsLayer.areUnitsVisible();
    }

    public void setUnitsVisible(boolean areVisible) {
        this.graphicsLayer.showUnit(areVisible);
    }

    public TSMarkupElementType getSketchType() {

        return graphicsLayer.getSketchType();
    }

    /**
     * Returns the markup currently edited by the sketcher
     *
     * @return the current markup
     */
    public TSMarkup getMarkup() {

        return graphicsLayer.getCurrentMarkup();
    }

    /**
     * Return the markup element currently edited by the sketcher
     *
     * @return The markup element currently edited.
     */
    public TSMarkupElement getMarkupElement() {
        return graphicsLayer.getEditedElement();
    }

    /**
     * Returns if the markup being edited is a new markup
     *
     * @return whether the markup being edited is new
     */
    public boolean isNewMarkup() {

        // -1 means the markup has no database row yet. A current markup must exist.
        return graphicsLayer.getCurrentMarkup().getDbID() == -1;
    }

    public void setGraphicsLayer(TSGraphicsLayer layer) {
        graphicsLayer = layer;
    }

    public synchronized void setMarkupsViewDelegate(TSMarkupsViewDelegate markupsViewDelegate) {
        this.markupsViewDelegate = markupsViewDelegate;
    }

    /**
     * Reset the element styling to default
     */
    public void resetStyling() {
        // Replaces the whole configuration, so name, text, image and icon set earlier are lost as
        // well.
        configuration = SketchConfiguration.Default();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Set sketch configuration
     * @param configuration
     */
    void setConfiguration(SketchConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Sketch configuration
     * @return the current sketch configuration
     */
    SketchConfiguration getConfiguration() {
        return configuration;
    }

    public TSMeasurementDelegate getMeasurementDelegate() {
        // Null when no layer is set.
        if (graphicsLayer == null) {
            return null;
        }
        return graphicsLayer.getMeasurementDelegate();
    }

    public void setMeasurementDelegate(TSMeasurementDelegate measurementDelegate) {
        if (graphicsLayer != null) {
            graphicsLayer.setMeasurementDelegate(measurementDelegate);
        }
    }

    /**
     * Returns false when no layer is set.
     */
    public boolean setPictureSymbol(PictureMarkerSymbol pictureSymbol) {
        boolean result = false;
        if (graphicsLayer != null) {
            result = graphicsLayer.setPictureSymbol(pictureSymbol);
        }
        return result;
    }
}
