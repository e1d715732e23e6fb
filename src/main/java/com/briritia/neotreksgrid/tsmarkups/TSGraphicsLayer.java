/*
 * Displays a user's saved markups as graphics on a map layer and lets the user draw, edit, save,
 * cancel and delete markup elements through a separate sketch layer. Markups and linked user
 * contents load asynchronously from a local database, and online contents load only when the
 * network is available. The inner touch listener decides where each touch goes. While the sketch
 * layer is visible, raw touches go to it and map gestures are swallowed. Otherwise the map pans
 * and zooms, and a short tap runs a hit test that opens a callout. allMarkups, allContents,
 * currentMarkup, editedElementId and each element's graphic id are shared by all of these paths.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.esri.android.map.Callout;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsdummylayer.TSGRIDTileInfo;
import com.briritia.neotreksgrid.tsofflinelayer.AGSLOD;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants;
import com.briritia.neotreksgrid.tsservice.cms.TSContentsLoadDelegate;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;
import com.briritia.neotreksgrid.utilities.TSNetworkMonitor;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TSGraphicsLayer extends ITSGraphicsLayer implements TSGraphicsLayerListener {

    /**
     * Optional collaborator. When it is null, LoadOnlineContents does nothing.
     */
    private ITSGraphicsLayerOnlineContentLoader onlineContentLoader;
    /**
     * Optional collaborator. When it is null, ShowCallout does nothing and no callout is shown for
     * a tapped graphic.
     */
    private ITSGraphicsLayerCalloutShower calloutShower;

    public void setOnlineContentLoader(ITSGraphicsLayerOnlineContentLoader onlineContentLoader) {
        this.onlineContentLoader = onlineContentLoader;
    }

    public void setCalloutShower(ITSGraphicsLayerCalloutShower calloutShower) {
        this.calloutShower = calloutShower;
    }

    /**
     * Receives the layer's live markup and content lists, not copies, so an implementation can
     * change what the layer holds.
     */
    public interface ITSGraphicsLayerOnlineContentLoader {
        void loadOnlineContents(MarkupMenuDelegate markupMenuDelegete,
                List<TSUserContent> allContents, List<TSMarkup> allMarkups, Context context);
    }

    /**
     * Receives the map's shared Callout together with the tapped element, its markup and the map
     * point of the tap.
     */
    public interface ITSGraphicsLayerCalloutShower {
        void showCallout(TSGraphicsLayer gl, TSMapView mapView, TSMarkupElement editableElement,
                TSMarkup cmarkup, int id, Point point, boolean editable, boolean delay,
                Callout callout);
    }
    /**
     * Created once on the first registerAsMapTouchListener call and reused on later calls.
     */
    private SketchTouchListener listener;
    /**
     * The synchronized wrapper makes single add, remove and set calls atomic. The same list
     * instance is handed out by getMarkups and to the online loader.
     */
    private List<TSMarkup> allMarkups = Collections.synchronizedList(new ArrayList<TSMarkup>());
    /**
     * Holds -1 while a new element is being drawn. Otherwise it holds the database id of the
     * element being edited. onSave uses it to choose between the create and update branches, and
     * onCancel uses it to put the edited element's graphic back.
     */
    private int editedElementId = -1;

    @Override
    public String getName() {
        return "Markups";
    }


    @Override
    protected void initLayer() {
        super.initLayer();
        // Every first initialisation triggers a full reload. lazyInit reaches here only when the
        // layer is not yet initialised.
        reload();
    }

    class SketchTouchListener extends MapOnTouchListener {

        private MapView mapView;
        private MotionEvent moveFrom;
        private MotionEvent moveTo;
        private boolean isMoving;
        Runnable mCallOutRunnable;
        Handler mCallOutHandler = new Handler();
        /**
         * This is the diagonal of a square whose side is POINT_SIZE pixels. For example, a
         * POINT_SIZE of 10 gives sqrt(200), about 14.1 pixels. A finger that moves less than this
         * between down and up counts as a tap.
         */
        private final double sensity = Math
                .sqrt(TSSketchBaseLine.POINT_SIZE * TSSketchBaseLine.POINT_SIZE
                        + TSSketchBaseLine.POINT_SIZE * TSSketchBaseLine.POINT_SIZE);
        Point mCallOutPoint;
        Handler mMoveHandler;
        /**
         * Cancels any pending tap before posting the new one, so only the last tap within the
         * delay reaches FindGraphic. Both guarded fields are set in the constructor, so the guard
         * passes once construction is done.
         */
        private void delayedClick(final int delayMillis, Point point){
            if(mCallOutHandler != null && mCallOutRunnable != null){
                mCallOutHandler.removeCallbacks(mCallOutRunnable);
                mCallOutPoint = point;
                mCallOutHandler.postDelayed(mCallOutRunnable, delayMillis);
                Log.d("SketchTouchListener", "start post delay click ....");
            }
        }

        public SketchTouchListener(Context context, MapView view) {
            super(context, view);

            // Runs on the looper of the thread that created the listener, so the hit test happens
            // on that thread, not inside the touch callback.
            mCallOutRunnable = new Runnable() {
                @Override
                public void run() {
                    if(mCallOutPoint != null){

                        Log.d("SketchTouchListener", "end post delay click ....");
                        FindGraphic(mCallOutPoint,false);
                    }

                }
            };

            mapView = view;
            mMoveHandler = new Handler();
        }

        @Override
        public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
            Log.d("SketchTouchListener", "onFling");
            try {
            // Passes zero velocity, so the map does not keep gliding after a fling. Any exception
            // from the base handler is swallowed and the fling is reported as handled.
            return super.onFling(from, to, 0, 0);
            } catch (Exception ex) {
                return true;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // Converts screen pixels to map coordinates. A null or empty result means the touch
            // cannot be placed on the map, and the event is consumed without further action.
            Point p = mapView.toMapPoint(new Point(event.getX(), event.getY()));
            if (p == null || p.isEmpty()) {
                return true;
            }

            if (!isSketchVisible()) {
                if (action == MotionEvent.ACTION_MOVE) {
                    isMoving = true;

                } else if (action == MotionEvent.ACTION_DOWN) {
                    isMoving = false;
                    if (moveFrom != null) {
                        moveFrom.recycle();
                    }
                    // The system reuses MotionEvent objects, so a private copy is kept. The
                    // previous copy is recycled first so the copies do not pile up.
                    moveFrom = MotionEvent.obtain(event);
                    // lastPoint keeps screen pixels, not map coordinates, so the tap test below
                    // compares like with like.
                    if(lastPoint == null) {
                        lastPoint = new Point(event.getX(), event.getY());
                    } else {
                        lastPoint.setX(event.getX());
                        lastPoint.setY(event.getY());
                    }

                } else if (action == MotionEvent.ACTION_UP) {
                    if (isMoving) {
                        isMoving = false;
                        if (moveTo != null) {
                            moveTo.recycle();
                        }
                        moveTo = MotionEvent.obtain(event);

                    }

                    // If no down event was seen, lastPoint is created from the up position itself.
                    // The distance is then 0 and the release always counts as a tap.
                    if(lastPoint == null) {
                        lastPoint = new Point(event.getX(), event.getY());

                    }
                    double diffx = (lastPoint.getX()- event.getX());
                    double diffy = (lastPoint.getY() - event.getY());
                    // distSQ holds the plain Euclidean distance in pixels, not its square.
                    // Example: down at (100,100) and up at (108,106) gives sqrt(64+36) = 10. That
                    // is below a sensity of about 14.1, so a tap is scheduled.
                    double distSQ = Math.sqrt((diffx * diffx) + (diffy * diffy));
                    if (distSQ < sensity) {
                        // Schedules the hit test 10 ms later with the map point of the release.
                        delayedClick(10, p);
                    }
                }

                // Still handed to the base listener after the tap check, so panning and zooming
                // keep working while markups are shown.
                return super.onTouch(v, event);
            }

            Log.d("SketchTouchListener", "onTouch : action=" + event.getAction());
            Log.d("SketchTouchListener", "onTouch : point=" + String.format("[%f:%f]", p.getX(), p.getY()));

            // In sketch mode only down, move and up reach the sketch layer, as map points. Other
            // actions, such as a second pointer, are ignored. All events are consumed so the map
            // stays still under the drawing.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    sketchLayer.OnClick(p);
                    break;
                case MotionEvent.ACTION_MOVE:

                    sketchLayer.OnMove(p);
                    break;
                case MotionEvent.ACTION_UP:
                    sketchLayer.OnClickUp(p);
                    break;
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent point) {
            Log.d("SketchTouchListener", "onDoubleTap");
            // Every gesture override below follows the same rule. While sketching it returns true,
            // or skips the base call, so the map does not zoom or pan. Otherwise it defers to
            // MapOnTouchListener.
            if (isSketchVisible()) {
                return true;
            }

            return super.onDoubleTap(point);
        }

        @Override
        public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
            Log.d("SketchTouchListener", "onDragPointerMove");
            // Exceptions from the base drag handling are swallowed and the drag is reported as
            // handled.
            try {
                if(isSketchVisible()){
                    return true;
                }

                return super.onDragPointerMove(from, to);

            } catch (Exception ex) {
                return true;
            }
        }

        @Override
        public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
            Log.d("SketchTouchListener", "onDragPointerUp");
            if (isSketchVisible()) {
                return true;
            }

            return super.onDragPointerUp(from, to);
        }

        @Override
        public void onLongPress(MotionEvent point) {
            Log.d("SketchTouchListener", "onLongPress");
            if (!isSketchVisible()) {
                super.onLongPress(point);
            }
        }

        @Override
        public void onMultiPointersSingleTap(MotionEvent event) {
            Log.d("SketchTouchListener", "onMultiPointersSingleTap");
            if (!isSketchVisible()) {
                super.onMultiPointersSingleTap(event);
            }
        }

        @Override
        public boolean onPinchPointersDown(MotionEvent event) {
            Log.d("SketchTouchListener", "onPinchPointersDown");
            if (isSketchVisible()) {
                return true;
            }

            return super.onPinchPointersDown(event);
        }

        @Override
        public boolean onPinchPointersMove(MotionEvent event) {
            Log.d("SketchTouchListener", "onPinchPointersMove");
            if (isSketchVisible()) {
                return true;
            }

            return super.onPinchPointersMove(event);
        }

        @Override
        public boolean onPinchPointersUp(MotionEvent event) {
            Log.d("SketchTouchListener", "onPinchPointersUp");
            if (isSketchVisible()) {
                return true;
            }

            return super.onPinchPointersUp(event);
        }

        @Override
        public boolean onSingleTap(MotionEvent point) {
            Log.d("SketchTouchListener", "onSingleTap");
            if (isSketchVisible()) {
                return true;
            }

            return super.onSingleTap(point);
        }
    }

    private static final String TAG = TSGraphicsLayer.class.getSimpleName();
    private TSMarkup currentMarkup;
    private TSSketchGraphicsLayer sketchLayer;
    private TSUnits unit;
    private Point lastPoint;

    private List<TSUserContent> allContents = new ArrayList<>();
    protected List<TSUserContent> contents;
    protected List<TSUserContent> onlineContents;

    private TSMapView mapView;

    private MarkupMenuDelegate markupMenuDelegete;

    private IMessageBoxGenerator messageGenerator;

    private boolean isSketchVisible() {
        // A null sketch layer counts as not sketching, so touches then go to normal map
        // navigation.
        return sketchLayer != null && sketchLayer.isVisible();
    }

    public TSGraphicsLayer(
            TSSketchGraphicsLayer skLayer,
            TSMapView mapView,
            OnStatusChangedListener onStatusChangedListener,
            MarkupMenuDelegate markupMenuDelegete,
            IMessageBoxGenerator message,
            ITSGraphicsLayerOnlineContentLoader onlineContentLoader,
            ITSGraphicsLayerCalloutShower calloutShower) {
        super(false);
        // The layer's URL is set to its display name, "Markups".
        super.setUrl(this.getName());
        this.setOnStatusChangedListener(onStatusChangedListener);
        this.mapView = mapView;
        sketchLayer = skLayer;
        // The layer starts hidden. Update makes it visible after markups arrive, unless the sketch
        // layer is showing.
        this.setVisible(false);
        this.markupMenuDelegete = markupMenuDelegete;
        this.messageGenerator = message;
        this.onlineContentLoader = onlineContentLoader;
        this.calloutShower = calloutShower;
    }

    public TSGraphicsLayer(
            TSSketchGraphicsLayer skLayer,
            TSMapView mapView,
            OnStatusChangedListener onStatusChangedListener,
            MarkupMenuDelegate markupMenuDelegete,
            IMessageBoxGenerator message) {
        // Leaves both collaborators null. They can be supplied later through the two setters.
        this(skLayer, mapView, onStatusChangedListener, markupMenuDelegete, message, null, null);
    }

    @Override
    public void registerAsMapTouchListener() {
        if (listener == null) {
            listener = new SketchTouchListener(mapView.getContext(), mapView);
        }
        // Replaces whatever touch listener the map had, so map navigation now goes through
        // SketchTouchListener.
        mapView.setOnTouchListener(listener);
    }

    private TSMarkupsLoadDelegate markupsLoadDelegate;

    /**
     * Loads the current user's markups in the background. The callback hands them to Update, which
     * replaces allMarkups and their graphics.
     */
    private void loadMarkups() {
        markupsLoadDelegate = new TSMarkupsLoadDelegate() {
            @Override
            public void MarkupsLoaded(List<? extends ITSMarkup> markups) {
                TSGraphicsLayer.this.Update(markups);
            }
        };

        TSMarkup.getMarkupsFromDBAsync(markupMenuDelegete.getUserId(), markupsLoadDelegate, mapView.getContext());
    }

    /**
     * The user id comes from the stored setting kTSSettingsCurrentUserID, with -1 when it is
     * absent. On load, allContents is refilled in place, so callers holding the list from
     * getContentsMoreArray see the new entries.
     */
    private void LoadContents(){
        TSUserContent.getContentsFromDBAsync(new TSContentsLoadDelegate() {
            @Override
            public void ContentsLoaded(List<TSUserContent> contents) {
                allContents.clear();
                allContents.addAll(contents);
                if(!TSUtils.isNetworkAvailable(mapView.getContext()))
                    return;
                LoadOnlineContents();
            }
        },  UserDefaults.getInstance(mapView.getContext()).getInt("kTSSettingsCurrentUserID", -1));
    }

    private void LoadOnlineContents() {
        // Reads the field once, so a concurrent setter call cannot turn it null between the check
        // and the call.
        ITSGraphicsLayerOnlineContentLoader onlineLoader = this.onlineContentLoader;
        if (onlineLoader != null) {
            onlineLoader.loadOnlineContents(this.markupMenuDelegete, allContents, allMarkups, this.mapView.getContext());
        }
    }

    @Override
    public void removeAll() {
        // The layer is hidden while its graphics are removed one by one. It is shown again
        // afterwards only if it was visible before.
        boolean viz = isVisible();
        if (viz) {
            setVisible(false);
        }
        int[] ids = getGraphicIDs();
        if (ids != null) {
            for (int gid : ids) {
                removeGraphic(gid);
            }
        }
        if (viz) {
            setVisible(true);
        }
    }

    public void removeMarkup(TSMarkup markup) {
        // Does nothing for a markup the layer does not hold. Otherwise it drops the markup from
        // the list and removes the graphics of its elements.
        if (allMarkups.contains(markup)) {
            allMarkups.remove(markup);
            removeGraphic(markup);
        }
    }

    @Override
    public void reload() {
        // Old graphics are cleared first. The two loads that follow are asynchronous, so
        // markupMenuDelegete.Reload runs before their results arrive.
        removeAll();
        loadMarkups();
        LoadContents();
        markupMenuDelegete.Reload();

    }

    private void Update(List<? extends ITSMarkup> retMarkup) {
        if (retMarkup == null)
            return;

        // Results that arrive before the layer is initialised are dropped. The next initLayer
        // calls reload again.
        if (!super.isInitialized())
            return;

        // The graphics of the old markups are removed before the list is replaced. Otherwise their
        // graphic ids would be lost and those graphics would stay on the layer.
        for (TSMarkup mark : allMarkups) {
            removeGraphic(mark);
        }

        allMarkups.clear();
        for (ITSMarkup mark : retMarkup) {
            // Each loaded item must be a TSMarkup. Any other ITSMarkup implementation would cause
            // a ClassCastException here.
            allMarkups.add((TSMarkup) mark);
        }

        for (TSMarkup mark : allMarkups) {
            addGraphic(mark);
        }
        // Keeps the layer hidden while a sketch is in progress.
        if (!sketchLayer.isVisible()) {
            setVisible(true);
        }
    }


    /**
     * The element's id is reset before the graphic is removed. A negative id always means "not on
     * this layer", which UpdateEdited and the edit and delete methods rely on.
     */
    private void removeGraphic(TSMarkup markup) {
        for (TSMarkupElement element : markup.getElements()) {
            int graphicId = element.getGraphicId();
            element.setGraphicId(-1);
            if (graphicId >= 0) {
                removeGraphic(graphicId);
            }
        }
    }

    /**
     * Only selected elements get a graphic. Unselected elements keep whatever id they had, which
     * is -1 after removeGraphic.
     */
    private void addGraphic(TSMarkup markup) {
        for (TSMarkupElement element : markup.getElements()) {
            if (element.isSelected()) {
                int newId = addGraphic(element.getMarkupGraphic());
                element.setGraphicId(newId);
            }
        }
    }

    /**
     * Starts the display manager if needed and stops it afterwards only if it was started here. Returns null
     * when there is no fix. A fix is WGS84 (4326) longitude/latitude, projected to the map's
     * spatial reference.
     */
    private Point GetCurrentLocation() {
        LocationDisplayManager service = mapView
                .getLocationDisplayManager();
        boolean wasStarted = service.isStarted();
        if (!wasStarted) {
            service.start();
        }

        // The accuracy circle is switched on each time a location is requested.
        service.setAccuracyCircleOn(true);
        Location loc = service.getLocation();
        if (!wasStarted) {
            service.stop();
        }

        if (loc == null)
            return null;
        Point currPos = new Point(loc.getLongitude(), loc.getLatitude());
        // Location fixes are longitude and latitude in WGS84, wkid 4326, so they are projected
        // before being used as map points.
        SpatialReference egs = SpatialReference.create(4326);
        Point pts = (Point) GeometryEngine.project(currPos, egs, mapView.getSpatialReference());
        return pts;
    }

    private void ShowCallout(TSMarkupElement editableElement, TSMarkup cmarkup, int id, Point point, boolean editable, boolean delay) {
        // Every callout goes through the external shower. Without one, a tapped graphic opens
        // nothing.
        final Callout callout = mapView.getCallout();
        if (this.calloutShower != null) {
            this.calloutShower.showCallout(this, this.mapView,
                    editableElement, cmarkup, id, point, editable, delay, callout);
        }
    }

    private TSMarkupElement getEditableElementByGraphicId(int id) {
        for (TSMarkup m : allMarkups) {
            for (TSMarkupElement element : m.getElements()) {
                if (element.getGraphicId() == id) {
                    return element;
                }
            }
        }
        return null;
    }

    private TSMarkupElement getEditableElementByDBId(int id) {
        for (TSMarkup m : allMarkups) {
            for (TSMarkupElement element : m.getElements()) {
                if (element.getDbID() == id) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Picks the grid level whose resolution is closest to the map's current resolution. Example:
     * levels 15 and 16 at 4.77 and 2.39 with the map at 3.0 give differences of 1.77 and 0.61, so
     * the result is level 16.
     */
    private int getMapZoomLevel() {
        double mapResolution = this.mapView.getResolution();
        double diff = Double.MAX_VALUE;
        int level = 0;
        for (AGSLOD tileInfo : TSGRIDTileInfo
                .getGRIDTileInfo().getLods()) {
            double cDiff = Math.abs(mapResolution - tileInfo.resolution);
            if (cDiff < diff) {
                diff = cDiff;
                level = tileInfo.level;
            }
        }
        return level;
    }

    /**
     * Hit-tests graphics near a map point and shows a callout for the best match. Otherwise the
     * callout is hidden. The nearest non-polygon graphic wins. A polygon that contains the point
     * is used only when nothing else is near.
     */
    private void FindGraphic(Point point, boolean delay) {

        // Starting minimum distance in map units. A graphic farther away than this is never chosen
        // as nearest.
        final double nearEps = 500000;

        try {
            mapView.getSpatialReference();
            Point pointer = mapView.toScreenPoint(point);
            // A point that cannot be placed on the screen hides the callout and stops the search.
            if (pointer == null) {
                final Callout callout = mapView.getCallout();
                callout.hide();
                return;
            }
            int uid = -1;
            double mindinstance = nearEps;
            int[] ids;
            int minDinstanceId = -1;
            int pdDinstanceId = -1;
            // The pixel tolerance grows with zoom level. For example, level 16 gives a radius of
            // 21 pixels. At most 20 graphic ids are returned.
            int radius = getMapZoomLevel() + 5;
            ids = getGraphicIDs((float) pointer.getX(), (float) pointer.getY(), radius, 20);

            if (ids == null) {
                final Callout callout = mapView.getCallout();
                callout.hide();
                return;
            }
            if (ids.length == 0) {
                final Callout callout = mapView.getCallout();
                callout.hide();

                return;
            }

            // search near some distant

            for (int graphicUid : ids) {

                Graphic gr = getGraphic(graphicUid);
                Geometry geom = gr.getGeometry();
                boolean isPolygon = geom instanceof Polygon;
                double distance = GeometryEngine.distance(gr.getGeometry(),
                        point, this.getSpatialReference());

                // A polygon at distance 0 contains the point. It is kept only as a fallback and
                // does not lower the minimum, so a nearby line or point still wins. When several
                // polygons contain the point, the last one examined is kept.
                if (Math.abs(mindinstance) > Math.abs(distance)) {
                    if (distance == 0 && isPolygon) {
                        pdDinstanceId = graphicUid;
                    } else {
                        mindinstance = distance;
                        minDinstanceId = graphicUid;
                    }
                }
            }
            uid = minDinstanceId;
            // Falls back to the containing polygon only when no other graphic came within nearEps.
            if (uid < 0) {
                uid = pdDinstanceId;
            }

            // setup callout
            boolean found = false;
            // uid already takes pdDinstanceId as its fallback, so this check holds exactly when
            // uid is non-negative.
            if (uid >= 0 || pdDinstanceId >= 0) {

                Graphic gr = getGraphic(uid);
                int graphicId = gr.getUid();

                TSMarkupElement editableElement = null;
                TSMarkup cmarkup = null;
                // Maps the layer graphic back to its element and markup through the stored graphic
                // id. Only the first match opens a callout, always as editable and with id -1.
                outer:
                for (TSMarkup markup : allMarkups) {
                    for (TSMarkupElement element : markup.getElements()) {
                        if (element.getGraphicId() == graphicId) {
                            editableElement = element;
                            cmarkup = markup;
                            ShowCallout(editableElement, cmarkup, -1, point, true, delay);
                            found = true;
                            break outer;
                        }
                    }
                }
            }

            if (!found) {
                final Callout callout = mapView.getCallout();
                callout.hide();
            }
        } catch (Exception ex) {
            // Any failure during the hit test is only logged, and the callout is left as it was.
            Log.e("Graphic", ex.toString());
        }
    }

    @Override
    public void setUnit(TSUnits unit) {
        this.unit = unit;
        // The unit is kept here for later sketches and is also passed to the current sketch layer.
        sketchLayer.setUnit(unit);
    }

    @Override
    public TSUnits getUnit() {
        return unit;
    }

    @Override
    public void showUnit(boolean show) {
        sketchLayer.showMeasure(show);
    }

    @Override
    public boolean areUnitsVisible() {
        return sketchLayer.isMeasureVisible();
    }

    @Override
    public void lazyInit() {
        if (!isInitialized()) {
            initLayer();
        }
    }

    @Override
    public void onFreeHand() {
        // free hand
        if (sketchLayer.getMode() == SketchMode.LINE) {
            // Toggles between LINE and DRAW. Any mode other than LINE switches to LINE.
            sketchLayer.setMode(SketchMode.DRAW);
        } else {
            sketchLayer.setMode(SketchMode.LINE);
        }
    }

    @Override
    public List<TSMarkup> getMarkups() {
        // Returns the live list, so changes made by callers affect this layer directly.
        return this.allMarkups;
    }

    public void markupUpdated(TSMarkup markup) {
        if (markup != null) {
            // Finds the entry by equals and stores the given object at that index. Markups that
            // are not in the list are ignored, and failures are only logged.
            int markupIndex = this.allMarkups.indexOf(markup);
            if (markupIndex > -1) {
                try {
                    allMarkups.set(markupIndex, markup);
                } catch (Exception ex) {
                    Log.w(TAG, "Cannot update markup: " + markup.getName());
                }
            }
        }
    }


    @Override
    public List<TSUserContent> getContentsMoreArray() {
        return allContents;
    }

    @Override
    public void zoomToPoint(Point moveMapPoint, Point clickedPoint) {
        if (moveMapPoint == null || moveMapPoint.isEmpty()) {
            return;
        }

        // Zooming to the current scale only moves the map to centre on the point.
        mapView.zoomToScale(moveMapPoint, mapView.getScale());

        if (clickedPoint != null) {
            // Passes delay as true to the callout shower when a clicked point is given.
            FindGraphic(clickedPoint, true);
        }

        markupMenuDelegete.rootMenu();
    }

    @Override
    public void UpdateCurrentSymbol(TSSymbolDialogCallBack retval) {
        if (sketchLayer != null && isSketchVisible()) {
            sketchLayer.UpdateCurrentSymbol(retval);
        }
    }

    boolean contains(int[] arr, int id) {
        boolean ret = false;
        // Linear scan that stops at the first match. It returns false for an empty array.
        for (int i : arr)
            if (i == id) {
                ret = true;
                break;
            }
        return ret;
    }

    @Override
    public void RefreshOnlineContents() {
        // Online contents are refreshed only when the network monitor reports a connection.
        if (TSNetworkMonitor.isOnline()) {
            LoadOnlineContents();
        }
    }

    @Override
    public void ResetDeleted() {
        // Clears the delete flags on every element and every content, so pending deletions are
        // dropped.
        for (TSMarkup markup : allMarkups) {
            for (TSMarkupElement element : markup.getElements()) {
                element.setToDelete(false);
            }
        }
        for (TSUserContent cont : allContents) {
            cont.setToDelete(false);
        }
    }

    /**
     * Brings the layer's graphics and the stored markups in line with the current selection and
     * delete flags. When removeAll is true, flagged elements are deleted permanently. Otherwise
     * their flags are cleared. Markups whose linked content is flagged for deletion are deleted at
     * the end.
     */
    @Override
    public void UpdateEdited(boolean removeAll) {

        // Snapshot of the graphics on the layer before any change. canAdd below is judged against
        // it.
        int[] ids = getGraphicIDs();
        List<TSMarkup> markupToRemove = new ArrayList<>();
        for (TSMarkup markup : allMarkups) {
            boolean removeM = false;
            int contentId = markup.getContentId();
            if (contentId >= 0) {
                for (TSUserContent cont : allContents) {
                    if (cont.getDbID() == contentId) {
                        // A markup linked to a content takes the content's selection state. Only
                        // the first content with a matching id is used.
                        markup.setSelected(cont.isSelected());
                        if (cont.isToDelete()) {
                            markupToRemove.add(markup);
                            cont.setStatus(TSContentConstants.TSUserContentStatus.TSUSerContentStatusNotImported);
                            removeM = true;
                        }
                        break;
                    }
                }
            }

            ArrayList<TSMarkupElement> elementsToRemove = new ArrayList<>();
            for (TSMarkupElement element : markup.getElements()) {
                int uid = element.getGraphicId();
                // canAdd is true when the element's graphic is not on the layer. Example: with ids
                // {3,7}, a uid of 7 gives false, because it is already shown. A uid of -1 gives
                // true.
                boolean canAdd = !((ids != null) && (uid >= 0) && contains(ids, uid));

                // Shown when both the markup and the element are selected, the graphic is absent,
                // and the markup is not being deleted.
                if (!removeM && markup.isSelected() && element.isSelected() && canAdd) {
                    uid = addGraphic(element.getMarkupGraphic());
                    element.setGraphicId(uid);

                } else if ((!element.isSelected() || !markup.isSelected()) && !canAdd) {
                    removeGraphic(uid);
                    element.setGraphicId(-1);
                }

                // Uses uid and canAdd from before the branches above. An element just hidden above
                // can still be deleted here if it is flagged.
                if (removeAll && element.isToDelete() && !canAdd) {
                    removeGraphic(uid);
                    element.setGraphicId(-1);
                    element.delete();

                    elementsToRemove.add(element);
                } else if (!removeAll && element.isToDelete()) {
                    // removeAll is false on this path, so this clears the flag.
                    element.setToDelete(removeAll);
                } else if (!canAdd && removeM) {
                    removeGraphic(uid);
                }
            }


            // Removed after the loop, because removing elements while iterating would break the
            // iteration.
            for (TSMarkupElement toBeRemoved : elementsToRemove) {
                markup.getElements().remove(toBeRemoved);
            }

            // Each markup is saved even when none of its elements changed.
            markup.save();
        }

        // Deleted after the main loop for the same reason.
        for (TSMarkup mark : markupToRemove) {
            mark.delete(null);
            allMarkups.remove(mark);
        }
    }


    // sketchLayer
    @Override
    public boolean placeOnLoaction() {
        boolean result = false;
        // Placement works only while sketching. Otherwise the result is false.
        if (isSketchVisible()) {
            Point point = GetCurrentLocation();
            result = sketchLayer.placeAtLocation(point);
        }

        return result;
    }

    public void setMapView(TSMapView mapView) {
        this.mapView = mapView;
        // The sketch layer gets the same map view.
        sketchLayer.setMapView(mapView);
    }

    @Override
    public void restoreState(GraphicsLayerSketchState state) {
        // The order of restoration is unit, then sketch type and mode, then the element. Image
        // graphics and the menu delegate for photos and symbols are attached to the element
        // afterwards.
        editedElementId = state.editedElementId;
        setUnit(state.units);
        ITSSketchGraphic element = state.getElement();
        sketchLayer.setType(state.type);
        sketchLayer.setMode(state.mode);
        sketchLayer.reassignElement(element);

        if (element != null && element instanceof TSSketchImage) {
            Graphic graphic = state.getGraphic();
            if (graphic != null) {
                ((TSSketchImage) element).setGraphic(graphic);
            }
        }

        if (element != null) {
            if (element instanceof TSSketchPhoto) {
                ((TSSketchPhoto) element).setMenuDelegate(markupMenuDelegete);
            }

            if (element instanceof TSSketchSymbol) {
                ((TSSketchSymbol) element).setMenuDelegate(markupMenuDelegete);
            }
        }

        // restore sketch configuration
        mapView.getSketcher().setConfiguration(state.sketchConfiguration);

        // restore current markup Id
        if (state.markupId != null) {
            // A null markupId leaves currentMarkup as it was. -1 means the markup was never saved,
            // so it comes from the state object itself and needs the context set again.
            if (state.markupId != -1) {
                currentMarkup = TSMarkup.getMarkupFromDB(state.markupId, mapView.getContext());
            } else {
                currentMarkup = state.getMarkup();
                currentMarkup.setContext(mapView.getContext());
            }
        }

        // The map's sketch mode is restored last, after the element and configuration are in
        // place.
        if (state.inSketchMode) {
            mapView.enterSketchMode();
        } else {
            mapView.leaveSketchMode();
        }

    }

    @Override
    public GraphicsLayerSketchState getState() {
        // Mirrors restoreState. Image graphics are stored with the map's spatial reference.
        GraphicsLayerSketchState state = new GraphicsLayerSketchState();
        state.editedElementId = editedElementId;
        state.units = unit;
        state.type = sketchLayer.getType();
        state.mode = sketchLayer.getMode();
        state.setElement(sketchLayer.getElement());

        if (sketchLayer.getElement() != null && sketchLayer.getElement() instanceof TSSketchImage) {
            state.setGraphic(sketchLayer.getElement().getGraphic(), mapView.getSpatialReference());
        }

        state.inSketchMode = mapView.isInSketchMode();

        state.sketchConfiguration = mapView.getSketcher()
                .getConfiguration();

        if (currentMarkup != null) {
            state.markupId = currentMarkup.getDbID();
            // A markup without a database id can only be restored from the full object, so the
            // object is stored in the state.
            if (state.markupId == -1) {
                state.setMarkup(currentMarkup);
            }
        } else {
            state.markupId = null;
        }

        return state;
    }


    @Override
    public TSMarkupElementType getSketchType() {
        // Returns null when there is no sketch layer.
        return sketchLayer != null ? sketchLayer.getType() : null;
    }

    @Override
    public ITSSketchGraphic getSketchElement() {
        return sketchLayer != null ? sketchLayer.getElement() : null;
    }

    public void createNew(TSMarkup markup, TSMarkupElementType type) {
        // Every createNew overload ends in the four-argument version.
        createNew(markup, type, false, null);
    }

    @Override
    public void createNew(TSMarkup markup, TSMarkupElementType type, boolean currentLocation) {
        createNew(markup, type, currentLocation, null);
    }

    public void createNew(TSMarkup markup, TSMarkupElementType type, Point startPoint) {
        createNew(markup, type, false, startPoint);
    }

    /**
     * Starts drawing a new element in the given markup. The current location takes precedence over
     * startPoint. When no location fix is available, the sketch starts with no first point.
     */
    public void createNew(TSMarkup markup, TSMarkupElementType type, boolean currentLocation, Point startPoint) {
        if (sketchLayer == null) {
            return;
        }
        currentMarkup = markup;

        Callout callout = mapView.getCallout();
        // Any open callout is closed before a new sketch starts.
        callout.hide();

        Point p = null;

        if (currentLocation) {
            p = GetCurrentLocation();
            if (p != null) {
                mapView.zoomToScale(p, mapView.getScale());
            }
        } else {
            p = startPoint;
        }

        // The graphic is created before the unit is set and before the first point is added.
        sketchLayer.CreateGraphic(type, markupMenuDelegete);
        sketchLayer.setUnit(unit);

        if (p != null) {
            sketchLayer.OnClick(p);
        }
    }

    public void editMarkupElement(TSMarkup markup, TSMarkupElement element) {
        // Elements flagged for deletion are deleted instead of opened for editing.
        if (element.isToDelete()) {
            deleteMarkupElement(element);
            return;
        }

        currentMarkup = markup;
        int graphicId = element.getGraphicId();

        // The element's graphic is taken off this layer, so it is shown only in the sketch layer
        // while edited. onSave or onCancel adds it back.
        if (graphicId >= 0) {
            removeGraphic(graphicId);
        }

        Graphic graphic = element.getMarkupGraphic();

        // From here on onSave updates this element instead of creating a new one.
        editedElementId = element.getDbID();
        sketchLayer.EditGraphic(element.getName(), graphic, element.getType(), element, markupMenuDelegete);
        markupMenuDelegete.showMenuBySketchType(sketchLayer.getType());
        sketchLayer.setUnit(unit);
    }

    // sketch layer delegate

    @Override
    public void onCancel() {
        // Closes the sketch, puts the edited element's graphic back from its stored graphic, and
        // forgets the current markup. Nothing happens without a sketch layer.
        if (sketchLayer != null) {
            sketchLayer.onFinishSketching();

            // refresh edited element
            if (editedElementId != -1) {
                TSMarkupElement element = getEditableElementByDBId(editedElementId);
                if (element != null) {
                    Graphic grap = element.getMarkupGraphic();
                    int uid = addGraphic(grap);
                    element.setGraphicId(uid);
                }
                editedElementId = -1;
            }

            currentMarkup = null;
        }
    }

    @Override
    public boolean onSave(SketchConfiguration config) {
        // Validation failure returns false and leaves the sketch open, with editedElementId and
        // currentMarkup unchanged.
        if (sketchLayer == null || !sketchLayer.validate(config))
            return false;

        TSMarkupElementType type = sketchLayer.getType();

        sketchLayer.UpdateSketchConfiguration(config);

        if (sketchLayer.GetGraphic() == null || sketchLayer.GetGraphic().getGeometry() == null)
            return false;

        // The sketch graphic is restyled from the configuration. A null result aborts the save.
        Graphic grap = SketchConfiguration.getStyledGraphic(config, sketchLayer.GetGraphic(), type);
        if (grap == null)
            return false;

        TSMarkupElement element = null;

        if (editedElementId == -1) {
            element = new TSMarkupElement(
                    config.getElementName(),
                    grap,
                    true,
                    type, config.getImagePath(),
                    config.getIconID(),
                    mapView.getSpatialReference(),
                    mapView.getContext());

            // A markup with database id -1 has never been saved. It is added to the layer's list
            // and saved with its first element.
            boolean isNewMarkup = currentMarkup.getDbID() == -1;
            if (isNewMarkup) {
                allMarkups.add(currentMarkup);
                currentMarkup.addMarkupElement(element);
                currentMarkup.save();
            } else {

                // For a saved markup, the element goes to the instance held in allMarkups, found
                // by id. When no markup has that id, the save is aborted before any graphic is
                // added.
                TSMarkup markup = getMarkupById(currentMarkup.getDbID());
                if (markup == null)
                    return false;
                markup.addMarkupElement(element);
                markup.save();
            }


            int uid = addGraphic(grap);
            element.setGraphicId(uid);

            int[] graphics = getGraphicIDs();
            boolean issingle = graphics != null && graphics.length == 1;
            // When the new graphic is the only one on the layer, it is updated through
            // updateGraphic before being read back.
            if(issingle){
                updateGraphic(element.getGraphicId(), 1);
            }

            // The element keeps the graphic as read back from the layer, not the styled copy
            // passed in.
            element.setMarkupGraphic(getGraphic(element.getGraphicId()));
        } else {
            // update Editing element , and current markup
            element = getEditableElementByDBId(editedElementId);
            // The edited element is found by database id and gets the new graphic, name, image and
            // icon. Its markup, looked up by id, is then saved.
            element.setMarkupGraphic(grap);
            element.setName(config.getElementName());
            element.setImage(config.getImagePath());
            element.setIconID(config.getIconID());

            TSMarkup markup = getMarkupById(currentMarkup.getDbID());
            if (markup == null)
                return false;

            markup.save();

            // Puts the edited graphic back on the layer, which editMarkupElement had cleared.
            int uid = addGraphic(grap);
            element.setGraphicId(uid);

            editedElementId = -1;
        }
        // Reached only on success. The sketch is closed and the current markup cleared for both
        // the create and the update path.
        sketchLayer.onFinishSketching();
        currentMarkup = null;
        return true;
    }

    private void temporaryArcGISFontSizeBugFix(Graphic old, Graphic newGraphic) {
        if (old.getSymbol() instanceof TextSymbol) {
            ((TextSymbol) newGraphic.getSymbol()).setSize(TSSketchText.DEFAULT_TEXT_SIZE);
        }
    }

    /**
     * Returns the first markup with this database id, or null if none matches.
     */
    TSMarkup getMarkupById(int id) {
        for (TSMarkup m : allMarkups) {
            if (m.getDbID() == id) {
                return m;
            }
        }
        return null;
    }

    public void deleteMarkupElement(TSMarkupElement element) {
        // The graphic is removed and the element deleted first. The element is then dropped from
        // the first markup that holds an element with the same database id, and that markup is
        // saved with the current time.
        int graphicId = element.getGraphicId();

        if (graphicId >= 0) {
            removeGraphic(graphicId);
        }

        element.delete();

        outer:
        for (TSMarkup markup : allMarkups) {
            Iterator<TSMarkupElement> iterator = markup.getElements().iterator();
            while (iterator.hasNext()) {
                TSMarkupElement e = iterator.next();
                if (e.getDbID() == element.getDbID()) {
                    iterator.remove();
                    markup.save(false, new Date());
                    break outer;
                }
            }
        }
    }

    public TSMarkup getCurrentMarkup() {
        return currentMarkup;
    }

    public TSMarkupElement getEditedElement() {
        // Looks the element up by database id each time. It returns null when no edit is in
        // progress.
        return editedElementId == -1 ? null : getEditableElementByDBId(editedElementId);
    }

    public void addPoint(Point point) {
        // Null or empty points and a missing sketch layer are ignored.
        if (point != null && !point.isEmpty() && sketchLayer != null) {
            sketchLayer.OnClick(point);
        }
    }

    public TSMeasurementDelegate getMeasurementDelegate() {
        // This method and those that follow pass the call to the sketch layer. Without one, they
        // return null or false, or do nothing.
        return sketchLayer == null ? null : sketchLayer.getMeasurementDelegate();
    }

    public void setMeasurementDelegate(TSMeasurementDelegate measurementDelegate) {
        if (sketchLayer != null) {
            sketchLayer.setMeasurementDelegate(measurementDelegate);
        }
    }

    public void updateIcon(Integer iconID) {
        if (sketchLayer != null) {
            sketchLayer.updateIcon(iconID);
        }
    }

    public void updateSketchText(String s) {
        if (sketchLayer != null) {
            sketchLayer.updateSketchText(s);
        }
    }

    public boolean setPictureSymbol(PictureMarkerSymbol pictureMarkerSymbol) {
        return sketchLayer == null ? false : sketchLayer.setPictureSymbol(pictureMarkerSymbol);
    }
}
