/*
 * Keeps one shared instance that loads the user's saved tracks, draws them as line graphics on a
 * tracks layer, and records a live track from incoming location points. initialize starts the
 * load, and onTrackLoadComplete fills trackMap, draws every track and only then marks the helper
 * initialized. startNewTrack, receivedLocationPoint and then stopTrack or cancelActiveTrack form
 * the recording cycle: each point is saved, drawn as a circle, added to running distance and gain,
 * and passed to observers. Appearance edits work on managedTrack: the update methods swap the
 * layer graphic, and saveManagedTrack keeps the change while cancelManageTrack restores the stored
 * graphic.
 */
package com.galrotra.coredata.tracks;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.tracks.TSTracksLayer;
import com.briritia.utils.Log;
import com.galrotra.coredata.utils.ONXUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class starts the LoadTrackTask to load the map of tracks and draws them on the map when needed.
 */
public class ONXTrackHelper implements ITrackLoadListener, ITrackObservable {

	private static final String TAG = "ONXTrackHelper";

    /**
     * Stays false until onTrackLoadComplete runs, and reDrawTracks refuses to draw before then.
     */
    private boolean initialized;
	
    private TSTracksLayer tracksLayer;
    
	/**
	 * True from startNewTrack until stopTrack or cancelActiveTrack; location points are only
	 * recorded while it is set.
	 */
	private boolean currentlyTracking;

	/**
	 * Set by the update methods so cancelManageTrack knows it must put the stored graphic back.
	 */
	private boolean appearanceChanged = false;

	/**
	 * Last colour, style code and width applied through the update methods or the setters.
	 */
	private int currentTrackColor;
	private int currentTrackStyle;
	private int currentTrackWeight;

	/**
	 * Created only in onTrackLoadComplete, so methods that read it need the initial load to have
	 * finished.
	 */
	private Map<Integer, ONXTrack> trackMap;

	private TrackHelperInteractionListener interactionListener;

	// Maps track IDs to the IDs of their line graphics on the tracks layer.
	private HashMap<Integer, Integer> loadedTracks = new HashMap<>();

	// Keeps the list of graphic IDs for the circles drawn representing the current locations.
	private List<Integer> trackPointGraphicIDs;
	
	// Keeps track of the length of the current track.
	private double trackMiles;

	/**
	 * Altitude of the latest point minus the first point of the active track, so it is a net
	 * change.
	 */
	private double trackGainMeters;

	/**
	 * activeTrack is the track being recorded; managedTrack is the track whose appearance is being
	 * edited, and the update methods take its ID.
	 */
	private ONXTrack activeTrack;
	private ONXTrack managedTrack;
	
	// Keeps a reference to the last track point location so that we can calculate the track length.
	private ONXTrackPoint previousLocation;
	
	/**
	 * The list taken from activeTrack in createTrack; its size tells receivedLocationPoint whether
	 * a point is the first one.
	 */
	private List<ONXTrackPoint> trackPoints;
	
	/**
	 * Created on the first addObserver call, so it stays null until then.
	 */
	private List<ITrackObserver> trackObservers;
	
	/**
	 * Raised by startNewTrack, lowered by stopTrack, and also settable from outside.
	 */
	private boolean serviceRunning;
	
	/**
	 * Only pauseTrack and resumeTrack use it; it does not stop receivedLocationPoint from
	 * recording.
	 */
	private boolean trackPaused;

	/**
	 * A SystemClock.elapsedRealtime value, so it only compares with other readings from that
	 * clock; zero when not recording.
	 */
	private long trackStartMillis;

	
	private static ONXTrackHelper instance;
	
	private ONXTrackHelper() {
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ONXTrackHelper getInstance() {
		if (instance == null) {
			instance = new ONXTrackHelper();
		}
		return instance;
	}


	/**
	 * Resets the counters and clears initialized before the load task starts, and sets the layer,
	 * listener and circle ID list before execute, because the load callback draws onto that layer.
	 */
	public void initialize(Context context,
                           TrackHelperInteractionListener interactionListener, TSTracksLayer tracksLayer, int userID) {
    	this.tracksLayer = tracksLayer;
    	trackMiles = 0;
    	trackGainMeters = 0;
    	currentlyTracking = false;
		initialized = false;

    	// Load the map of tracks, which will be used all over the app
		LoadTrackTask initialTrackLoadingTask = new LoadTrackTask(context, null, this, userID);
		this.interactionListener = interactionListener;
    	trackPointGraphicIDs = new ArrayList<Integer>();
    	    	
    	initialTrackLoadingTask.execute();
	}
	
	/**
	 * Ignores the point unless a recording is running with an active track. Otherwise it saves the
	 * point, adds it to the track, updates distance and gain, draws a circle, and notifies
	 * observers in that order.
	 */
	public void receivedLocationPoint(ONXLocationPoint locationPoint) {
		double latitude = locationPoint.getLatitude();
		double longitude = locationPoint.getLongitude();
		double height = locationPoint.getAltitude();
		
		if (currentlyTracking && (activeTrack != null)) {
			Log.d(TAG, "receivedTrackPoint");
			
			ONXTrackPoint newLocation = new ONXTrackPoint();
			newLocation.setTrackID(activeTrack.getId());
			newLocation.setLatitude(latitude);
			newLocation.setLongitude(longitude);
			newLocation.setAltitude(height);			
			newLocation.save();
			
			Point mercatorPoint = ONXUtils.convertToMercator(latitude, longitude);
			
			trackPoints.add(newLocation);
			// The segment distance is asked for in imperial units, so trackMiles adds up imperial
			// lengths while setTrackDistanceAndGain stores metric ones.
			int unitTypeId = TSUnits.TSUnitsImperial.getId();
			
			// The first point has no predecessor, so distance and gain restart at zero instead of
			// measuring a segment.
			if (trackPoints.size() == 1) {
				// Happens when we are first starting the tracking process.
				Log.d(TAG, "First Track Point");
				trackMiles = 0;
				trackGainMeters = 0;
			} else {
				Point previousLocationPoint = ONXUtils.convertToMercator(previousLocation.getLatitude(), previousLocation.getLongitude());				
				// Calculates the distance between track points to keep track of activeTrack total length.
				double segmentDistance = ONXUtils.getDistanceBetweenPoints(mercatorPoint, previousLocationPoint, unitTypeId);

				trackMiles += segmentDistance;

				// Gain is recomputed against the first point, not added up: altitudes 100, 150,
				// 120 give 50 and then 20.
				trackGainMeters = height - trackPoints.get(0).getAltitude();
			}

            drawTrackPoint(mercatorPoint);

            // Sets the last trackPoint for the next call when previousLocation is already set.
            previousLocation = newLocation;

			notifyObserversOfNewTrackpoint(newLocation);
		}
	}

	
	public void setTracksLayer(TSTracksLayer tracksLayer) {
		this.tracksLayer = null;
		this.tracksLayer = tracksLayer;
	}
	
	/**
	 * Tracks with an ID of zero or less are ignored. A new ID is stored and drawn, while a known
	 * ID replaces the stored track and has its line redrawn. Both paths recompute distance and
	 * gain first, and trackMap must already exist.
	 */
	public void addTrack(ONXTrack myTrack) {
		if (myTrack.getId() > 0) {
			if (!trackMap.containsKey(myTrack.getId())) {
				setTrackDistanceAndGain(myTrack);
				trackMap.put(myTrack.getId(), myTrack);
				drawTrack(myTrack);
			} else {
				setTrackDistanceAndGain(myTrack);
				trackMap.put(myTrack.getId(), myTrack);
				redrawTrack(myTrack);
			}
		}
	}
	
	/**
	 * Only acts when the track already has a line on the layer, so a track with fewer than two
	 * points is not drawn here.
	 */
	public void redrawTrack(ONXTrack myTrack) {
    	if (loadedTracks.containsKey(myTrack.getId())) {
			int graphicID = loadedTracks.get(myTrack.getId());
			tracksLayer.removeGraphic(graphicID);
			loadedTracks.remove(myTrack.getId());
			drawTrack(myTrack);
    	}
	}
	
	/**
	 * Clears the layer completely, circles included, then draws every stored track again. During a
	 * recording it redraws a circle for each active point and tells the listener so it can redraw
	 * its own view of the active track.
	 */
	public void reDrawTracks() {
		if (!initialized) {
			Log.e(TAG, "TrackHelper not initialized");
		} else {
			loadedTracks.clear();	
			tracksLayer.removeAll();
			if (trackMap != null) {
				for (ONXTrack myTrack : trackMap.values()) {
					drawTrack(myTrack);
				}
			}
			if (currentlyTracking && activeTrack != null) {
				for (int index = 0; index < activeTrack.getTrackPoints().size(); index++) {
					ONXTrackPoint myPoint = activeTrack.getTrackPoints().get(index);

					Point mercatorPoint = ONXUtils.convertToMercator(myPoint.getLatitude(), myPoint.getLongitude());
					drawTrackPoint(mercatorPoint);
				}
				interactionListener.onRedrawActiveTrack(activeTrack);
			}
		}
	}
	
	/**
	 * Draws a cyan circle of size 6 and keeps its ID so stopTrack and cancelActiveTrack can remove
	 * the circles later.
	 */
	private void drawTrackPoint(Point position) {
		Log.d(TAG, "addTrackPoint");
        
		// Adds a graphic for the location.
        SimpleMarkerSymbol pointSymbol = new SimpleMarkerSymbol(Color.CYAN, 6, 
     		   SimpleMarkerSymbol.STYLE.CIRCLE);
        Graphic graphic = new Graphic(position, pointSymbol);	
        
		// Saves the ID of the graphic to later remove it from the list of graphics.
		int graphicID = tracksLayer.addGraphic(graphic);		
        Log.i("Added Graphic", "Graphic ID: " + graphicID);
        trackPointGraphicIDs.add(graphicID);
	}
	
	/**
	 * The tracking and service flags and the listener calls happen even when saving the new track
	 * fails; only the return value reports that result.
	 */
	public boolean startNewTrack(String trackName, int userID) {
		Log.d(TAG, "pressedOk");

		// Sets the state of the Track Helper class so that we know we have started the tracking process.
		currentlyTracking = true;
		
        // Creates and saves the activeTrack that the track points are added to.
		boolean success = createTrack(trackName, userID);
		
		interactionListener.onStartNewTrack();
		
		serviceRunning = true;
		interactionListener.onServiceStatusChanged(true);
		
		return success;
	}
	
    /**
     * Creates a activeTrack so we have data to add points to.
     */
	private boolean createTrack(String trackName, int userID) {
		Log.d(TAG, "createTrack");
		activeTrack = new ONXTrack();
		activeTrack.setName(trackName);
		trackPoints = activeTrack.getTrackPoints();
		activeTrack.setUserID(userID);
		// Taken before the save, so the elapsed time covers the whole recording.
		trackStartMillis = SystemClock.elapsedRealtime();
		return activeTrack.save();
	}
    
    /**
     * Stops the recording of the activeTrack.
     */
	public void stopTrack() {
		Log.d(TAG, "stopTrack");
		currentlyTracking = false;
		serviceRunning = false;
		interactionListener.onServiceStatusChanged(false);

		// Only add the activeTrack if there is more than one Track Point. Otherwise delete it.
		if (activeTrack.getTrackPoints().size() > 1) {
			setTrackDistanceAndGain(activeTrack);
			addTrack(activeTrack);
		} else {
			deleteTrack(activeTrack);
			activeTrack.delete();
		}
		
		// Removes all the track point circles.
		for (Integer id : trackPointGraphicIDs) {
			tracksLayer.removeGraphic(id);
		}

        // Sets previous track point to null to set up for next tracking activity.
        previousLocation = null;
		
		interactionListener.onStopTrack();
		trackPointGraphicIDs.clear();
		trackMiles = 0;
		trackStartMillis = 0;
	}
	
	/**
	 * Only raises the flag and reports the service as stopped; currentlyTracking stays true.
	 */
	public void pauseTrack() {
		trackPaused = true;
		interactionListener.onServiceStatusChanged(false);
	}
	
	/**
	 * Returns false and does nothing when the track was not paused.
	 */
	public boolean resumeTrack() {
		boolean success;
		if (trackPaused) {
			interactionListener.onServiceStatusChanged(true);
			trackPaused = false;
			success = true;
		} else {
			success = false;
		}
		return success;
	}
	
    /**
     * Cancels the recording of the activeTrack.
     */
	public void cancelActiveTrack() {
		Log.d(TAG, "cancelActiveTrack()");
		currentlyTracking = false;
		interactionListener.onServiceStatusChanged(false);
		if (activeTrack != null) {
			deleteTrack(activeTrack);
			activeTrack.delete();
		}
		// Removes all the track point circles.
		if (trackPointGraphicIDs != null) {
			for (Integer id : trackPointGraphicIDs) {
				tracksLayer.removeGraphic(id);
			}
		}
        // Sets previous track point to null to set up for next activeTrack-ing activity.
        previousLocation = null;
			
		interactionListener.onStopTrack();
		trackPointGraphicIDs.clear();
		trackMiles = 0;
		trackStartMillis = 0;
	}    
	
    /**
     * Tracks with fewer than two points get no graphic and no entry in loadedTracks. On the first
     * draw the default graphic is built, stored on the track and saved, so later draws reuse it.
     * The line's visibility follows the track's selected state.
     */
    private void drawTrack(ONXTrack myTrack) {
        Log.d(TAG, "drawTrack");

        if (myTrack.getTrackPoints().size() > 1) {
            Graphic lineGraphic = myTrack.getTrackGraphic();
            if (lineGraphic == null) {
                lineGraphic = getDefaultGraphic(myTrack.getTrackPoints());
                myTrack.setTrackGraphic(lineGraphic);
                myTrack.save();
            }
            int graphicId = tracksLayer.addGraphic(lineGraphic);
            tracksLayer.setGraphicVisible(graphicId, myTrack.isSelected());

            loadedTracks.put(myTrack.getId(), graphicId);
        }
    }

    /**
     * Includes the following 3 methods that are used to simplify track activeTrack so that there are less
     * track points on the final activeTrack, using the Douglas-Peucker algorithm.
     */
    private List<ONXTrackPoint> reducePoints(List<ONXTrackPoint> tempList, int startIndex, int endIndex) {
        // Compared with perpendicularDistance results, which are in the units of the projected
        // point coordinates.
        double epsilon = .0005;
        double distmax = 0;
        int index = startIndex;

        Point lineStart = getWGS84Point(tempList.get(startIndex));
        Point lineEnd = getWGS84Point(tempList.get(endIndex));

        for (int i = index + 1; i < endIndex; i++) {
            Point p = getWGS84Point(tempList.get(i));
            double d = perpendicularDistance(p, lineStart, lineEnd);

            if (d > distmax) {
                index = i;
                distmax = d;
            }
        }

        List<ONXTrackPoint> resultList;
        if (distmax > epsilon) {
            List<ONXTrackPoint> recResults1 = reducePoints(tempList, startIndex, index);
            List<ONXTrackPoint> recResults2 = reducePoints(tempList, index, endIndex);

            resultList = new ArrayList<ONXTrackPoint>();
            // The last point of the first half is the split point, which also starts the second
            // half, so it is skipped to avoid a duplicate. A split of 0..4 at 2 gives [0,2] and
            // [2,4], joined as [0,2,4].
            for (int i = 0; i < recResults1.size() - 1; i++) {
                resultList.add(recResults1.get(i));
            }
            for (int i = 0; i < recResults2.size(); i++) {
                resultList.add(recResults2.get(i));
            }

        } else {
            resultList = new ArrayList<ONXTrackPoint>();
            resultList.add(tempList.get(startIndex));
            resultList.add(tempList.get(endIndex));
        }

        return resultList;
    }

    private Point getWGS84Point(ONXTrackPoint myPoint) {
        SpatialReference srFrom = SpatialReference.create(SpatialReference.WKID_WGS84);
        Point absolutePoint = GeometryEngine.project(myPoint.getLatitude(), myPoint.getLongitude(), srFrom);
        return absolutePoint;
    }

    /**
     * Distance from a point to the infinite line through two points: the absolute cross product
     * divided by the segment length. For the line (0,0)–(2,0) and the point (1,1), the numerator
     * is 2 and the denominator 2, giving 1. When both line points coincide the denominator is
     * zero.
     */
    private double perpendicularDistance(Point point, Point lineStart, Point lineEnd) {
        double distance;
        double numerator;
        double denominator;

        double k1 = (lineEnd.getY() - lineStart.getY());
        double k2 = (lineEnd.getX() - lineStart.getX());
        numerator = point.getX() * k1 - point.getY() * k2 + lineEnd.getX() * lineStart.getY() - lineEnd.getY()
                * lineStart.getX();
        numerator = Math.abs(numerator);

        double k3 = Math.pow((lineEnd.getY() - lineStart.getY()), 2);
        double k4 = Math.pow((lineEnd.getX() - lineStart.getX()), 2);
        denominator = k3 + k4;
        denominator = Math.sqrt(denominator);
        distance = numerator / denominator;

        return distance;
    }

    /**
     * The graphic ID comes from managedTrack while the geometry comes from myTrack, so
     * setManagedTrack must be called for the same track first. It falls back to the stored graphic
     * when the layer has none and keeps the width and style. It replaces the graphic on the layer
     * but leaves the stored one until saveManagedTrack.
     */
    public void updateTrackColor(ONXTrack myTrack, int trackColor) {
    	int trackID = managedTrack.getId();	
		// Old graphic that will be recolored
		Graphic myGraphic = tracksLayer.getGraphic(loadedTracks.get(trackID));
		if (myGraphic == null) {
			myGraphic = myTrack.getTrackGraphic();
		}
		SimpleLineSymbol lineSymbol = (SimpleLineSymbol) myGraphic.getSymbol();
		// Adds a modified graphic.
		lineSymbol = new SimpleLineSymbol(trackColor, lineSymbol.getWidth(), lineSymbol.getStyle());	
		myGraphic = new TrackGraphic(myTrack.getTrackGraphic().getGeometry(), lineSymbol);
		tracksLayer.removeGraphic(loadedTracks.get(trackID));
		int graphicID = tracksLayer.addGraphic(myGraphic);
		loadedTracks.put(trackID, graphicID);
		currentTrackColor = trackColor;

		appearanceChanged = true;
	}

	/**
	 * Turns the numeric style into ONXTrackSketchStyle, then into a line style through its JSON
	 * value. It keeps the colour and width, and swaps the graphic the same way as
	 * updateTrackColor.
	 */
	public void updateTrackStyle(ONXTrack myTrack, int trackStyle) {
		int trackID = managedTrack.getId();
		// Old graphic that will be restyled
		Graphic myGraphic = tracksLayer.getGraphic(loadedTracks.get(trackID));
		if (myGraphic == null) {
			myGraphic = myTrack.getTrackGraphic();
		}
		SimpleLineSymbol lineSymbol = (SimpleLineSymbol) myGraphic.getSymbol();
		// Adds a modified graphic.
		ONXTrackSketchStyle style = ONXTrackSketchStyle.fromValue(trackStyle);
		lineSymbol = new SimpleLineSymbol(lineSymbol.getColor(), lineSymbol.getWidth(), SimpleLineSymbol.STYLE.fromString(style.getGraphicJsonValue()));
		myGraphic = new TrackGraphic(myTrack.getTrackGraphic().getGeometry(), lineSymbol);
		tracksLayer.removeGraphic(loadedTracks.get(trackID));
		int graphicID = tracksLayer.addGraphic(myGraphic);
		loadedTracks.put(trackID, graphicID);
		currentTrackStyle = trackStyle;

		appearanceChanged = true;
	}

	/**
	 * Replaces only the line width and keeps the colour and style. The graphic swap works as in
	 * updateTrackColor.
	 */
	public void updateTrackWeight(ONXTrack myTrack, int trackWeight) {
		int trackID = managedTrack.getId();
		// Old graphic that will be resized
		Graphic myGraphic = tracksLayer.getGraphic(loadedTracks.get(trackID));
		if (myGraphic == null) {
			myGraphic = myTrack.getTrackGraphic();
		}
		SimpleLineSymbol lineSymbol = (SimpleLineSymbol) myGraphic.getSymbol();
		// Adds a modified graphic.
		lineSymbol = new SimpleLineSymbol(lineSymbol.getColor(), trackWeight, lineSymbol.getStyle());
		myGraphic = new TrackGraphic(myTrack.getTrackGraphic().getGeometry(), lineSymbol);
		tracksLayer.removeGraphic(loadedTracks.get(trackID));
		int graphicID = tracksLayer.addGraphic(myGraphic);
		loadedTracks.put(trackID, graphicID);
		currentTrackWeight = trackWeight;

		appearanceChanged = true;
	}

    /**
     * Builds a cyan dotted polyline of normal width through the points in Mercator coordinates. It
     * returns null for fewer than two points.
     */
    private Graphic getDefaultGraphic(List<ONXTrackPoint> trackPoints) {
		List<Point> myGraphicPoints = new ArrayList<Point>();
		for (int index = 0; index < trackPoints.size(); index++) {
			Point mercatorPoint = ONXUtils.convertToMercator(trackPoints.get(index).getLatitude(), trackPoints.get(index).getLongitude());
			myGraphicPoints.add(mercatorPoint);
		}
		Graphic lineGraphic = null;
		if (myGraphicPoints.size() > 1) {
			SimpleLineSymbol lineSymbol = new SimpleLineSymbol(Color.CYAN, ONXTrackSketchWidth.Normal.getWidth(),
					SimpleLineSymbol.STYLE.DOT);
			Polyline lineGeometry = new Polyline();
			lineGeometry.startPath(myGraphicPoints.get(0));
			for (int index = 1; index < myGraphicPoints.size(); index++) {
				lineGeometry.lineTo(myGraphicPoints.get(index));
			}
			lineGraphic = new TrackGraphic(lineGeometry, lineSymbol);
		} else {
			Log.e(TAG, "Empty activeTrack!");
		}
		return lineGraphic;
	}
    
	/**
	 * The colour array is read as alpha, red, green, blue, so it needs four entries. Any style
	 * other than Dash, Dot or Solid is drawn dotted, and fewer than two points give null.
	 */
	public static Graphic getStyledGraphic(List<ONXTrackPoint> trackPoints, int[] trackColor, ONXTrackSketchStyle trackStyle,
                                           ONXTrackSketchWidth trackWidth) {
		SimpleLineSymbol.STYLE sympolLineStyle;
		switch(trackStyle) {
		case Dash:
			sympolLineStyle = SimpleLineSymbol.STYLE.DASH;
			break;
		case Dot:
			sympolLineStyle = SimpleLineSymbol.STYLE.DOT;
			break;
		case Solid:
			sympolLineStyle = SimpleLineSymbol.STYLE.SOLID;
			break;
		default:
			sympolLineStyle = SimpleLineSymbol.STYLE.DOT;
			break;
		}
			
		List<Point> myGraphicPoints = new ArrayList<Point>();
		for (int index = 0; index < trackPoints.size(); index++) {
			Point mercatorPoint = ONXUtils.convertToMercator(trackPoints.get(index).getLatitude(), trackPoints.get(index).getLongitude());
			myGraphicPoints.add(mercatorPoint);
		}
		Graphic lineGraphic = null;
		if (myGraphicPoints.size() > 1) {
			int myColor = Color.argb(trackColor[0], trackColor[1], trackColor[2], trackColor[3]);
			SimpleLineSymbol lineSymbol = new SimpleLineSymbol(myColor, trackWidth.getWidth(),
					sympolLineStyle);
			Polyline lineGeometry = new Polyline();
			lineGeometry.startPath(myGraphicPoints.get(0));
			for (int index = 1; index < myGraphicPoints.size(); index++) {
				lineGeometry.lineTo(myGraphicPoints.get(index));
			}
			lineGraphic = new TrackGraphic(lineGeometry, lineSymbol);
		} else {
			Log.e(TAG, "Empty Track!");
		}
		return lineGraphic;
	}
	
	/**
	 * Copies the graphic now on the layer into the track before saving, so edits made by the
	 * update methods persist. It then ends the edit session, and returns false when no track is
	 * being managed.
	 */
	public boolean saveManagedTrack() {
		boolean success;
		
		if (managedTrack == null) {
			success = false;
		} else {
			// Save the track's new line graphic.
			Graphic myGraphic = tracksLayer.getGraphic(loadedTracks.get(managedTrack.getId()));
			if (myGraphic != null) {
				managedTrack.setTrackGraphic(myGraphic);
			}
			success = managedTrack.save();
			
			managedTrack = null;
			appearanceChanged = false;
		}
		return success;
	}
	
	/**
	 * Puts the track's stored graphic back only if an update method changed the layer.
	 * managedTrack must be set whenever appearanceChanged is true.
	 */
	public void cancelManageTrack() {		
		if (appearanceChanged) {
			tracksLayer.removeGraphic(loadedTracks.get(managedTrack.getId()));
			int graphicID = tracksLayer.addGraphic(managedTrack.getTrackGraphic());
			loadedTracks.put(managedTrack.getId(), graphicID);
		}
		managedTrack = null;
		appearanceChanged = false;		
	}
	
	
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Removes the track's line and map entry but not its saved record; stopTrack and
	 * cancelActiveTrack call delete themselves.
	 */
	public void deleteTrack(ONXTrack myTrack) {
    	if (loadedTracks.containsKey(myTrack.getId())) {
			int graphicID = loadedTracks.get(myTrack.getId());
			tracksLayer.removeGraphic(graphicID);
			loadedTracks.remove(myTrack.getId());			
    	}
		trackMap.remove(myTrack.getId());
	}

	public boolean isCurrentlyTracking() {
		return currentlyTracking;
	}

	public boolean isServiceRunning() {
		return serviceRunning;
	}
	
	public void setServiceRunning(boolean isServiceRunning) {
		serviceRunning = isServiceRunning;
	}

	public double getTrackMiles() {
		return trackMiles;
	}
	
	public double getTrackGainMeters() {
		return trackGainMeters;
	}

	public Map<Integer, ONXTrack> getTrackMap() {
		return trackMap;
	}

	public ONXTrackPoint getPreviousLocation() {
		return previousLocation;
	}

    /**
     * trackID must have a drawn line in loadedTracks, because the lookup result is passed straight
     * to the layer.
     */
    public void handleTrackSelection(int trackID, boolean trackSelected) {
		Log.d(TAG, "handleTrackSelection");
    	tracksLayer.setGraphicVisible(loadedTracks.get(trackID), trackSelected);
    }

	@Override
	public void onTrackLoadComplete(List<ONXTrack> trackList) {
		trackMap = new HashMap<Integer, ONXTrack>();
		for (ONXTrack myTrack : trackList) {
			trackMap.put(myTrack.getId(), myTrack);
		}
		for (ONXTrack myTrack : trackMap.values()) {
			drawTrack(myTrack);
		}
		initialized = true;
	}
	
	/**
	 * The stored distance is metric; for other units it is multiplied by 0.62137, so 10 becomes
	 * 6.2137.
	 */
	public double getDistance(ONXTrack myTrack, int unitTypeId) {
		double trackDistance;
		if (unitTypeId == TSUnits.TSUnitsMetric.getId()) {
			trackDistance = myTrack.getTrackDistance();
		} else {
			trackDistance = myTrack.getTrackDistance() * .62137;
		}
		return trackDistance;
	}
	
	/**
	 * The stored change is in metres; for non-metric units it is multiplied by 3.28084, so 100
	 * becomes 328.084.
	 */
	public double getGain(ONXTrack myTrack, int unitTypeId) {
		double trackGain;
		if (unitTypeId == TSUnits.TSUnitsMetric.getId()) {
			trackGain = myTrack.getTrackElevationChange();
		} else {
			trackGain = myTrack.getTrackElevationChange() * 3.28084;
		}
		return trackGain;
	}
	
	/**
	 * Uses the creation times of the first and last points, so pauses in between still count; zero
	 * or one point formats as zero.
	 */
	public String getTime(ONXTrack myTrack) {
		long trackTimeMillis;
		String trackTimeMinutes;
		
		List<ONXTrackPoint> trackPoint = myTrack.getTrackPoints();

		if (trackPoint.size() <= 1) {
			trackTimeMillis = 0;
			trackTimeMinutes = ONXUtils.formatTime(trackTimeMillis);
		} else {
			trackTimeMillis = trackPoint.get(trackPoint.size() - 1).getCreated().getTime() - trackPoint.get(0).getCreated().getTime();
			trackTimeMinutes = ONXUtils.formatTime(trackTimeMillis);
		}
		return trackTimeMinutes;
	}
	
	public long getTrackStartMillis()  {
		return trackStartMillis;
	}
	
	private void clearTrackPoints() {
		for (Integer id : trackPointGraphicIDs) {
			tracksLayer.removeGraphic(id);
		}
	}
	
	public int getCurrentTrackColor() {
		return currentTrackColor;
	}

	public void setCurrentTrackColor(int currentTrackColor) {
		this.currentTrackColor = currentTrackColor;
	}

	public int getCurrentTrackStyle() {
		return currentTrackStyle;
	}

	public void setCurrentTrackStyle(int currentTrackStyle) {
		this.currentTrackStyle = currentTrackStyle;
	}

	public int getCurrentTrackWeight() {
		return currentTrackWeight;
	}

	public void setCurrentTrackWeight(int currentTrackWeight) {
		this.currentTrackWeight = currentTrackWeight;
	}

	public ONXTrack getActiveTrack() {
		return activeTrack;
	}

	public ONXTrack getManagedTrack() {
		return managedTrack;
	}

	public void setManagedTrack(ONXTrack managedTrack) {
		this.managedTrack = managedTrack;
	}

	/**
	 * A static helper that sums metric segment lengths between consecutive Mercator points. Gain
	 * is the last altitude minus the first: 100, 150, 120 gives 20. Empty or single-point tracks
	 * get zero for both.
	 */
	public static void setTrackDistanceAndGain(ONXTrack track) {
		List<ONXTrackPoint> trackPoints = track.getTrackPoints();
		double distanceKm = 0;
		List<Point> tempPointList = new ArrayList<Point>();
		double tempGainMeter = 0;
		
		// Converts original track points to Mercator.
		for (int index = 0; index < trackPoints.size(); index++) {
			double lat = trackPoints.get(index).getLatitude();
			double lng = trackPoints.get(index).getLongitude();
			tempGainMeter = trackPoints.get(index).getAltitude() - trackPoints.get(0).getAltitude();
			
			Point mercPoint = ONXUtils.convertToMercator(lat, lng);
			tempPointList.add(mercPoint);
		}
		
		// Measures the track length in metric units.
		for (int index = 1; index < trackPoints.size(); index++) {					
			distanceKm += ONXUtils.getDistanceBetweenPoints(tempPointList.get(index), tempPointList.get(index - 1),
					TSUnits.TSUnitsMetric.getId());
		}

		track.setTrackDistance(distanceKm);
		track.setTrackElevationChange(tempGainMeter);
	}

	/**
	 * Removes every drawn line when the map and layer exist, but always clears trackMap, so the
	 * initial load must have finished.
	 */
	public void removeAllTracks() {
		if ((loadedTracks != null) && (tracksLayer != null)) {
			for (Integer myInt : loadedTracks.values()) {
				tracksLayer.removeGraphic(myInt);
			}
			loadedTracks.clear();
		}

		trackMap.clear();
	}
	/**
	 * Callbacks the helper uses to report recording start, stop, service state and redraws of the
	 * active track.
	 */
	public interface TrackHelperInteractionListener {
		public void onStartNewTrack();
		public void onServiceStatusChanged(boolean isServiceRunning);
		public void onStopTrack();
		public void onRedrawActiveTrack(ONXTrack activeTrack);
	}
	
	@Override
	public void addObserver(ITrackObserver observer) {
		if (trackObservers == null) {
			trackObservers = new ArrayList<ITrackObserver>();
		}
		trackObservers.add(observer);
	}
	
	@Override
	public void removeObserver(ITrackObserver observer) {
		trackObservers.remove(observer);

	}
	
	@Override
	public void notifyObserversOfNewTrackpoint(ONXTrackPoint trackPoint) {
		if (trackObservers != null) {
			for (ITrackObserver observer : trackObservers) {
				observer.createdTrackPoint(trackPoint);
			}
		}
	}
}
