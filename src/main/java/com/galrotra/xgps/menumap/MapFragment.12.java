package com.galrotra.xgps.menumap;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsmarkups.MarkupsConstants;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupSketcher;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSCacheHistory;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBIcon;
import com.galrotra.coredata.icontypes.ONXIcon;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.tracks.ONXTrack;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.xgps.coredataloader.CoreDataLoaderDelegate;
import com.galrotra.xgps.dialogs.CheckableOptionDialogFragment;
import com.galrotra.xgps.dialogs.ConversionDecisionDialog;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.dialogs.EnterTextDialogFragment;
import com.galrotra.xgps.dialogs.ExpiredPurchasableDialogFragment;
import com.galrotra.xgps.dialogs.ExpiringTrialDialogFragment;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.dialogs.OverlayDialogFragment;
import com.galrotra.xgps.dialogs.ReportErrorDialog;
import com.galrotra.xgps.dialogs.SelectStateDialogFragment;
import com.galrotra.xgps.dialogs.SelectTrialDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.markupsshare.ONXMarkupManager;
import com.galrotra.xgps.markupsshare.ShareUtils;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.trek.ONXTrackService;
import com.galrotra.xgps.tsmarkups.TSGraphicsLayerCalloutShower;
import com.galrotra.xgps.utilities.TSScalebar;
import com.galrotra.xgps.utils.GPSButtonController;
import com.galrotra.xgps.utils.Utils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import galrotra.xgps.R;

/**
 * Support-library fragment that owns the TSMapView and receives callbacks for it, for the map SDK,
 * for purchase and track helpers and for every dialog it opens. Most methods use the map field
 * directly, so they expect it to be set before they are called.
 */
public class MapFragment extends Fragment
        implements
        TSMapView.ITSMapViewListener,
        MessageDialogFragment.MessageDialogListener,
        ONXRequestDelegate,
        ONXRegionsDelegate,
        CoreDataLoaderDelegate,
        SelectTrialDialogFragment.SelectTrialDialogListener,
        EditableRetryDialog.EditableRetryDialogListener,
        ITSCacheGeneratorDelegate,
        OnStatusChangedListener,
        OnPanListener,
        ONXTrackHelper.TrackHelperInteractionListener,
        ONXPurchaseHelper.ONXPurchaseHelperInitializedListener,
        SearchTypeController.SearchTypeControllerListener,
        EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener,
        ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener,
        PurchaseController.PurchaseControllerListener,
        SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
        ConversionDecisionDialog.ConversionDecisionInteractionListener,
        ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener,
        OverlayDialogFragment.OverlayDialogInteractionListener,
        ImageDialogFragment.ImageDialogListener,
        ImageSourceDialogFragment.ImageSourceDialogListener,
        ReportErrorDialog.OnReportErrorDialogInteractionListener,
        CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
        SelectStateDialogFragment.SelectStateDialogListener
        {

    @Override
    public void onServiceStatusChanged(boolean started) {
        if(started) {
            Log.d("MapFragment", "serviceStarted");
            getActivity().startService(new Intent(getActivity(), ONXTrackService.class));
        }
        else {
            Log.d("MapFragment", "serviceStopped");
            getActivity().stopService(new Intent(getActivity(), ONXTrackService.class));
        }
    }

    private TextView coordText;
    private TSMapView map;

    private TSScalebar scalebar;

    private int userID;

    private ONXTrackHelper trackHelper;
    private int previousMapMode;

    /**
     * Recenters only when the location display has a fix. Without a fix previousMapMode keeps its
     * last value, or 0 if no track has run, and onStopTrack restores from that. The analytics
     * event is sent either way.
     */
    @Override
    public void onStartNewTrack() {
        Log.d("MapFragment", "onStartNewTrack");

        Point currentLocation = map.getLocationDisplayManager().getPoint();

        if (currentLocation != null) {
            // Center on the current location and remember the auto pan mode to restore it later
            map.zoomTo(currentLocation, 0.0f);
            map.setScale(3000.0);
            // Read before setGPSButtonState so the stored mode is the one in effect when the track
            // started, not the one the button switches to.
            previousMapMode = map.getLocationDisplayManager().getAutoPanMode().getValue();
            setGPSButtonState(GPSButtonController.GPSButtonState.MyLocation);
        }

        // Send Google Analytics Track
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("event")
                .setAction("Track Started")
                .setLabel("Track Started")
                .build());
    }

    /**
     * Only COMPASS is restored. Every other stored mode, including the default left when the track
     * started without a fix, ends as OFF.
     */
    @Override
    public void onStopTrack() {
        // Restore the navigation type that was active before the track started
        if (previousMapMode == LocationDisplayManager.AutoPanMode.COMPASS.getValue()) {
            map.changeNavigationType(GridConstants.NavigationType.COMPASS);
        } else {
            map.changeNavigationType(GridConstants.NavigationType.OFF);
        }
    }

    @Override
    public void onRedrawActiveTrack(ONXTrack track) {
        zoomToTrack(track);
    }

    private TSCacheHistory activeCache;

    /**
     * Keeps a single basemap. A layer with the same layer ID returns early, so it is neither
     * reinserted nor saved again. A different one first unloads the current basemap, then inserts
     * the new one at position 0.
     */
    public void changeBasemap(ONXLayer layerToInsert) {

        if (this.basemapLayer != null) {

            if (this.basemapLayer.getLayerID() == layerToInsert.getLayerID()) {
                // Same basemap does not need change
                return;
            }

            // Unload the old basemap
            map.unloadGRIDLayer(this.basemapLayer);
        }

        // Validation
        if (layerToInsert == null) {
            Log.e("MapFragment", "changeBasemap(), Basemap is null");
        }
        else {

            // Ensure that basemap is active
            if (layerToInsert.isCustomSelected() == false) {
                // Marks the layer as selected before it is inserted, so the map gets an active
                // layer.
                layerToInsert.setCustomSelected(true, getActivity(), true);
            }

            this.basemapLayer = layerToInsert;

            // Insert the new basemap
            map.insertGRIDLayer(this.basemapLayer, getCurrentUserId(), this, 0);

            // Stores the chosen basemap ID in UserDefaults under "BasemapIDKey".
            UserDefaults.getInstance(getActivity()).setInt("BasemapIDKey", this.basemapLayer.getLayerID());
        }

    }

    private ONXLayer basemapLayer;

    public Bitmap getMapBitmap(){
        return ShareUtils.takeScreenShot(map);
    }

    public Point getMapCenter() {
        return map.getCenter();
    }

    /**
     * Clears icon, image and text so the next markup does not carry over the previous one's
     * content. Line type and width are left as they are.
     */
    public void resetSketcher() {

        getSketcher().setIconID(null);
        getSketcher().setImagePath(null);
        getSketcher().setText(null);
    }

    /**
     * The sketcher belongs to the ONXMarkupManager singleton, so changes made here are seen by
     * everything else that uses the manager.
     */
    public TSMarkupSketcher getSketcher() {
        return ONXMarkupManager.getInstance(getActivity()).getMarkupSketcher();
    }

    public TSMarkupSketcher drawMarkupElement(TSMarkup markupObject, TSMarkupElementType elementType, boolean drawMidpointKnot, boolean clearKnotSketch) {
        return map.drawMarkupElement(markupObject, elementType, drawMidpointKnot, clearKnotSketch);
    }

    public TSMarkupSketcher drawMarkupElement(TSMarkup markupObject, TSMarkupElementType elementType, boolean drawMidpointKnot, boolean clearKnotSketch, boolean isCurrentLocation) {
        return map.drawMarkupElement(markupObject, elementType, drawMidpointKnot, clearKnotSketch, isCurrentLocation);
    }

    public TSMarkupSketcher drawMarkupElement(TSMarkup markupObject, TSMarkupElementType elementType, boolean drawMidpointKnot, boolean clearKnotSketch, Point initialLocation) {
        return map.drawMarkupElement(markupObject, elementType, drawMidpointKnot, clearKnotSketch, initialLocation);
    }

    public TSMarkupSketcher editMarkupElement(TSMarkup markupObject, TSMarkupElement markupElement, boolean drawMidpointKnot) {
        return map.editMarkupElement(markupObject, markupElement, drawMidpointKnot);
    }

    public boolean isInSketchMode(){
        return map.isInSketchMode();
    }

    ////////////////////// Track helpers
    public Map<Integer, ONXTrack> getTracks(boolean doNotIncludeActiveTrack){
        return trackHelper.getTrackMap();
    }

    /**
     * Returns a new list, so callers can add or remove entries without changing the map's own
     * list. The markup objects themselves are shared. Returns null while map is unset.
     */
    public List<TSMarkup> getMarkups(boolean returnOnlyMarkupsWithElements) {
        if (map != null) {

            List<TSMarkup> allMarkups = new ArrayList<>();
            allMarkups.addAll(map.getMarkups());

            // With false, the result always contains a markup named R.string.main_markup_name. One
            // created here is added only to the returned list, not to the map.
            if (!returnOnlyMarkupsWithElements) {
                // Make sure the main markup is in the list
                boolean mainMarkupExists = false;
                for(TSMarkup markup : allMarkups){
                    if(markup.getName().equals(getResources().getString(R.string.main_markup_name))){
                        mainMarkupExists = true;
                        break;
                    }
                }

                if (!mainMarkupExists) {
                    // Main Markup is missing, create a new one
                    allMarkups.add(new TSMarkup(getResources().getString(R.string.main_markup_name), true, userID, getActivity()));
                }

                return allMarkups;
            } else {
                List<TSMarkup> markupsWithElements = new ArrayList<>();

                for (TSMarkup markup : allMarkups) {
                    // Markups with no elements are left out.
                    if (markup.getElements().size() > 0) {
                        markupsWithElements.add(markup);
                    }
                }

                return markupsWithElements;
            }
        } else {
            return null;
        }
    }

    public void reloadMarkups() {
        map.loadMarkups();
    }

    /**
     * The callout is shown only when shouldShowCallout is set and a main markup is found. Because
     * getMarkups(false) always supplies a markup with the main name, one is found whenever map is
     * set. The first match by name or by stored content type wins.
     */
    public void zoomToMarkup(TSMarkupElement elementToZoom, boolean shouldShowCallout) {

        Log.d("MapFragment", "zoomToMarkup");

        map.setExtent(elementToZoom.getGeometry(), 400, true);

        TSGraphicsLayerCalloutShower calloutShower = new TSGraphicsLayerCalloutShower(TSUtils.isTablet(getActivity()));

        // Find our generic markup name
        String markupGenericName = getResources().getString(R.string.main_markup_name);

        TSMarkup markupToUse = null;

        for (TSMarkup markup : getMarkups(false)) {

            // Is it a hunt layer?
            if (markup.getName().equals(markupGenericName)) {
                markupToUse = markup;
                break;
            } else {

                // Otherwise check whether its stored content is the main markup
                if (markup.getContentId() > 0) {
                    TSUserContent uc = TSUserContent.getContentFromDB(markup.getContentId(), markup.getUserID());

                    if (uc.getContentType() == TSContentConstants.TSUserContentType.TSUserContentMainMarkup) {
                        markupToUse = markup;
                        break;
                    }
                }
            }
        }

        if (markupToUse != null && shouldShowCallout) {

            // The callout is placed at the map center read after setExtent has moved the view to
            // the element.
            calloutShower.showCallout(map.getGraphicsLayer(), map, elementToZoom, markupToUse, elementToZoom.getGraphicId(), map.getCenter(), true, false, map.getCallout());

            return;
        }
    }

    /**
     * A line type other than Dashed or Dotted is written back to the sketcher as Solid, so this
     * changes sketcher state as well as the icon.
     */
    private void setMarkupLineStyleBackground(ImageView lineStyle) {

        if (lineStyle != null) {
            // Update the styling icon
            if (getSketcher().getLineType() == MarkupsConstants.TSSketchLineType.Dashed) {
                lineStyle.setImageResource(R.drawable.picker_value_dashed);
            } else if (getSketcher().getLineType() == MarkupsConstants.TSSketchLineType.Dotted) {
                lineStyle.setImageResource(R.drawable.picker_value_dotted);
            } else {
                // Default is solid
                getSketcher().setLineType(MarkupsConstants.TSSketchLineType.Solid);
                lineStyle.setImageResource(R.drawable.picker_value_solid);
            }
        }
    }

    /**
     * A width outside the six known values is written back to the sketcher as NormalWidth, so this
     * also changes sketcher state.
     */
    private void setMarkupLineWidthBackground(ImageView lineWidth) {

        if (lineWidth != null) {
            // Update the styling icon
            if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.Thinnest) {
                lineWidth.setImageResource(R.drawable.picker_value_thinnest);
            } else if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.Thin) {
                lineWidth.setImageResource(R.drawable.picker_value_thin);
            } else if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.NormalWidth) {
                lineWidth.setImageResource(R.drawable.picker_value_normal_width);
            } else if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.Thick) {
                lineWidth.setImageResource(R.drawable.picker_value_thick);
            } else if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.Thicker) {
                lineWidth.setImageResource(R.drawable.picker_value_thicker);
            } else if (getSketcher().getWidth() == MarkupsConstants.TSSketchLineWidth.Thickest) {
                lineWidth.setImageResource(R.drawable.picker_value_thickest);
            } else {
                // Default is normal
                getSketcher().setWidth(MarkupsConstants.TSSketchLineWidth.NormalWidth);
                lineWidth.setImageResource(R.drawable.picker_value_normal_width);
            }
        }

    }

    private void configurePropertyButtons() {
    }

    /**
     * Only text markups need setup. The dialog opens only while showTextMarkupDialog is true, and
     * it shows the sketcher's text, or an empty string when that is null.
     */
    private void configurePropertyButtons(TSMarkupElementType thisType) {
        // Retrieve the current Sketcher Tool
        TSMarkupSketcher sketcher = getSketcher();

        Log.d("MapFragment", "configurePropertyButtons: " + thisType.toString());

        switch (thisType) {
            case TSMarkupText:
                // Only show the text dialog if it is enabled
                if (showTextMarkupDialog == true) {

                    // Pull up a dialog to prompt text entry
                    // Text entered on OK will be associated with newly created graphic
                    String markupText = sketcher.getText();
                    if (markupText == null) {
                        markupText = "";
                    }

                    EnterTextDialogFragment dialog = EnterTextDialogFragment.newInstance(1, "Enter Text", markupText, false);
                    // The dialog cannot be cancelled, so the user has to respond to it before the
                    // text element is finished.
                    dialog.setCancelable(false);

                    dialog.show(getChildFragmentManager(), "TextMarkup");
                }
                break;
            // We don't really need to configure anything else yet
            default:
                break;

        }
    }

    /**
     * A null layer is ignored. Some layer types throw InvalidLayerViewStatusException when their
     * visibility is set. For those the layer is marked selected directly, so the insert still
     * happens.
     */
    private void insertLayer(ONXLayer layerToInsert, int position) {
        Log.d("MapFragment", "insertLayer");

        if (layerToInsert != null) {
            try {
                // Ensure layer is visible
                setLayerVisibility(layerToInsert, null, true);
            } catch (TSLayerView.InvalidLayerViewStatusException e) {
                // Certain layer types throw this exception
                // Force unhide the layer.
                layerToInsert.setCustomSelected(true, getActivity(), true);
            }

            map.insertGRIDLayer(layerToInsert, userID, this, position);
        }
    }

    private void showTooManyMarkups() {
        String title = getString(R.string.markup_limit_title);
        String message = getString(R.string.markup_limit_message);
        showMessageDialog(title, message, "Ok");
    }

    private void showTooManyTiles() {
        String title = getString(R.string.tile_limit_title);
        String message = getString(R.string.tile_limit_message);
        showMessageDialog(title, message, "Ok");
    }


    private boolean showTextMarkupDialog = true;

    /**
     * Drops a waypoint at the current location. This needs markup to be allowed, the location
     * display to be started, a current markup and a drop-point icon in the Ready state. If any of
     * these is missing, no element is created.
     */
    public void onAccessMarkClicked() {
        Log.d("MapFragment", "onAccessMarkClicked");

        // Is markup allowed?
        boolean shouldAllowMarkup = shouldAllowMarkup();

        if (shouldAllowMarkup) {


            if (map.getLocationDisplayManager().isStarted() == false) {

                // Let them know they can't do that
                String title = "No Location";
                String message = "Location must be enabled on your device to use this feature.";
                showMessageDialog(title, message, "OK");

            } else {

                int measureType = UserDefaults.getInstance(getActivity()).getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());

                if (measureType == TSUnits.TSUnitsImperial.getId()) {
                }


                TSMarkup currentMarkup = getMarkup();

                if (currentMarkup != null) {

                    TSMarkupElementType elementType = TSMarkupElementType.TSMarkupSymbol;

                    // The icon ID comes from "DropPointID" and falls back to
                    // R.integer.default_waypoint_id.
                    int dropPointID = UserDefaults.getInstance(getActivity()).getInt("DropPointID", getResources().getInteger(R.integer.default_waypoint_id));

                    // Verify that Icon exists in the local DB and is downloaded and ready
                    boolean iconIsDownloadedAndReady = false;
                    ONXIcon dropPointIcon = ONXDBIcon.getIconWithIconID(dropPointID, ONXDBHelper.getInstance());
                    if (dropPointIcon != null && dropPointIcon.getIconState() == ONXIcon.ONXIconState.Ready) {
                        // Yes it is ready
                        iconIsDownloadedAndReady = true;
                    }

                    // If the icon is not ready, present message about what to do
                    if (iconIsDownloadedAndReady == false) {
                        // Show dialog offering ability to download drop point
                        boolean allUnavailable = !ONXDBIcon.anyIconsDownloaded(ONXDBHelper.getInstance());
                        showAttemptIconDownloadDialog(allUnavailable);
                    } else {


                        ONXMarkupManager manager = ONXMarkupManager.getInstance(getActivity());

                        // The element has to be started on the map before the waypoint ID is set,
                        // the point is added and the result is saved, in that order.
                        manager.initNewElementInView(
                                map,
                                currentMarkup,
                                elementType
                        );

                        manager.setWaypointID(dropPointID);
                        manager.addPointAtCurrentLocation();
                        manager.saveDropPoint();

                    }
                }
            }
        }
    }


    /**
     * A null extent does nothing. Otherwise the GPS button is turned off before the view moves to
     * the saved map.
     */
    public void zoomToSavedMap(Envelope fullExtent) {
        if (fullExtent != null) {
            setGPSButtonState(GPSButtonController.GPSButtonState.Off);
            map.setExtent(fullExtent, 200, true);
        }
    }

    public void changeUnits(int unitsID) {
        Log.d("MapFragment", "changeUnits");

        TSUnits units;

        // Any ID other than the imperial one is treated as metric.
        if (unitsID == TSUnits.TSUnitsImperial.getId()) {
            units = TSUnits.TSUnitsImperial;
        } else {
            units = TSUnits.TSUnitsMetric;
        }

        // Sync scalebar units
        boolean scaleBarEnabled = UserDefaults.getInstance(getActivity()).getBoolean("ScaleBarEnabled", true);
        if (scaleBarEnabled == true) {
            scalebar.setUnits(units);
            scalebar.updateScale(map);
        }

        // Update display units feet vs meters
        map.getGraphicsLayer().setUnit(units);
    }

    public void updatedCoords() {
        if (coordText != null) {
            coordText.setText(Utils.getCoordString(map, true));
        }
    }

    public void updateScalebar(final boolean visible){

        if (visible) {
            scalebar.setScalebarVisibility(true);
            scalebar.updateScale(map);
        } else {
            scalebar.setScalebarVisibility(false);
        }

    }

    /**
     * Set when field mode changes while map is null, and cleared once the change reaches the map.
     * A later caller can use it to apply the missed update.
     */
    boolean missedFieldModeUpdate = false;

    private void toggleFieldMode() {
        Log.d("MapFragment", "toggleFieldMode");

        if (map != null) {
            map.fieldModeChanged();

            // Update it with the status
            boolean fieldModeOn = UserDefaults.getInstance(getActivity()).getBoolean("kTSFieldModeEnabled");

            missedFieldModeUpdate = false;

            // Send Google Analytics Track
            Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("event")
                    .setAction("Field Mode Changed")
                    .setLabel(fieldModeOn ? "ON" : "OFF")
                    .build());
        } else {
            missedFieldModeUpdate = true;
        }

    }

    @Override
    public void onStatusChanged(Object o, STATUS status) {
        Log.d("MapFragment", "onStatusChanged");
        Log.d("MapFragment", status.toString());
    }

    public void showCurrentLocation() {
        boolean visible = UserDefaults.getInstance(getActivity()).getBoolean("ShowCurrentLocation", true);
        if (visible == true) {
            coordText.setVisibility(View.VISIBLE);
        } else {
            coordText.setVisibility(View.GONE);
        }
    }

    public void deleteMarkupElement(TSMarkup currentMarkup, TSMarkupElement markupElement) {
        Log.d("MapFragment", "deleteMarkup");

        List<TSMarkupElement> elementsToDelete = new ArrayList<>();

        elementsToDelete.add(markupElement);

        currentMarkup.deleteElements(elementsToDelete, map);
        currentMarkup.save(true, new Date());

        map.markupUpdated(currentMarkup);
    }

    /**
     * Does nothing unless caching is allowed. The selection delegate is set before the grid is
     * shown, so the first tile taps already reach this fragment.
     */
    public void selectCacheTiles() {
        if (shouldAllowCache()) {

            // Make sure grid is choosing from tiles
            map.getGRID().setTileSelectionDelegate(this);

            // Show GRID
            map.showGrid();

            // Force execute load dynamic layers
            executeDynamicLayersLoad();
        }
    }

    public void setActiveCache(TSCacheHistory activeCache) {
        this.activeCache = activeCache;
    }

    public void resumeTilesConversion() {
        if (checkTilesConversion()) {
            convertSavedMaps();
        }
    }

    /**
     * Reads the "kTilesNeedConversion" flag. resumeTilesConversion starts conversion only while
     * this flag is true.
     */
    public boolean checkTilesConversion() {
        return UserDefaults.getInstance(getContext()).getBoolean("kTilesNeedConversion");
    }

    /**
     * The grid is updated with the new tiles while it is still present, then hidden. Dynamic
     * layers are reloaded before the display returns to Full. Selected tiles are cleared last,
     * after activeCache has been released.
     */
    public void finishedCaching() {
        Log.d("MapFragment", "finishedCaching");

        // Update GRID and redraw the new tiles, hide GRID
        map.getGRID().updateGrid(true);
        map.hideGrid();

        executeDynamicLayersLoad();
        setMapDisplayState(MapDisplayState.Full);

        activeCache = null;

        // Clears all selected tiles
        map.getGRID().clearSelectedTiles();
    }
}
