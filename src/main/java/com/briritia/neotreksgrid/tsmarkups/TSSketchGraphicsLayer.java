/*
 * Keeps a single active sketch element on the map and routes user input to it. New sketches are
 * built from a markup type, while edits wrap an existing Graphic and are chosen by its geometry
 * type and symbol class. Move, click and click-up events, unit, measure, configuration and
 * delegate changes are all forwarded to that element, and each does nothing while no element
 * exists. The layer also holds one translucent background graphic that covers its extent, tracked
 * by index in backGround. clearLayer wipes all graphics and re-adds that background before each
 * new sketch.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;
import android.graphics.Color;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;

public class TSSketchGraphicsLayer extends GraphicsLayer implements ILazyInitiable {

	private Context context;
	/**
	 * Index of the background graphic in this layer, or -1 when none has been added yet;
	 * setBackGround adds a new graphic when it is negative and otherwise moves the existing one.
	 */
	private int backGround = -1;
	private ITSSketchGraphic element;
	private TSMarkupElementType type = TSMarkupElementType.TSMarkupPolyline;
	private SketchMode mode = SketchMode.LINE;
	private MapView mapView;
	//Pass to sketchText --> Dialog show by delegate and handled by external object.
	private ITSSketchTextDialogDelegate sketchTextDialogDelegate;

	private TSMeasurementDelegate measurementDelegate;

	/**
	 * Mirrors the last value passed to setVisible.
	 */
	boolean visible;

	public TSSketchGraphicsLayer(Context context, MapView mapView, OnStatusChangedListener listener) {
		// The false argument defers layer initialization; lazyInit runs initLayer later only if
		// the layer is not yet initialized.
		super(false);
		super.setUrl(getName());
		setOnStatusChangedListener(listener);
		this.mapView = mapView;
		this.context = context.getApplicationContext();
		// Goes through the overridden setVisible, so visible is recorded as false and no
		// background is drawn yet.
		this.setVisible(false);
	}

	public void clearLayer() {
		this.removeAll();
		// removeAll also dropped the background graphic, so its stale index is reset first;
		// otherwise setBackGround would try to update a graphic that no longer exists.
		backGround = -1;
		this.setBackGround();
		element = null;
	}


	public void CreateGraphic(TSMarkupElementType type, MarkupMenuDelegate markupMenuDelegate) {
		this.CreateGraphic(type,null, markupMenuDelegate);
	}

	/**
	 * Creates a fresh element after clearing the layer. It is drawn at once only when a start
	 * point was given; with a null point the element waits for the first click.
	 */
	public void CreateGraphic(TSMarkupElementType type, Point point, MarkupMenuDelegate markupMenuDelegate) {
		this.clearLayer();
		this.type = type;
		element = Create(type,point, markupMenuDelegate);
		if (point != null)
			element.updateGraphic();
	}

	public void EditGraphic(String graphicsLayerName, Graphic graphic,
			TSMarkupElementType type, TSMarkupElement markupObj, MarkupMenuDelegate markupMenuDelegate) {
		this.clearLayer();
		this.type = type;
		// Wraps the existing graphic so it can be edited; it may be null if the geometry and
		// symbol combination is not handled.
		element = Create(graphicsLayerName,graphic,type, markupObj,markupMenuDelegate);
	}
	
	/**
	 * The assignments to type below change the parameter, which shadows the field, so the layer
	 * keeps the type that EditGraphic stored.
	 */
	private ITSSketchGraphic Create(String graphicsLayerName, Graphic graphic, TSMarkupElementType type, TSMarkupElement markupObj, MarkupMenuDelegate markupMenuDelegate) {
		Geometry geometry = graphic.getGeometry();
		Symbol symbol = graphic.getSymbol();
		switch (geometry.getType()) {
		case POINT:
			if (symbol instanceof PictureMarkerSymbol) {
				if (type == TSMarkupElementType.TSMarkupPhoto){
					return new TSSketchPhoto(graphicsLayerName, mapView,this,(Point) geometry, (PictureMarkerSymbol)symbol, markupMenuDelegate);
				}
				else if (type == TSMarkupElementType.TSMarkupSymbol)
					return new TSSketchSymbol(graphicsLayerName, mapView,this,(Point) geometry, (PictureMarkerSymbol)symbol, markupMenuDelegate,(markupObj != null) ? markupObj.getIconID() : null);
				else if (type == TSMarkupElementType.TSMarkupImage)
					return new TSSketchImage(graphicsLayerName, mapView,this,(Point) geometry, (PictureMarkerSymbol)symbol);
				// A picture marker with any other markup type yields no element, so the input
				// forwarders below do nothing.
				return null;
			}
			else if (symbol instanceof TextSymbol) {
				TSSketchText sText = new TSSketchText(graphicsLayerName, mapView,this,(Point) geometry,(TextSymbol)symbol);
				sText.setTextDialogDelegate(this.sketchTextDialogDelegate);
				return sText;
			} else {
				type = TSMarkupElementType.TSMarkupPoint;
				return new TSSketchPoint(graphicsLayerName, mapView,this,(Point) geometry);
			}
		case POLYLINE:
			// A polyline drawn with the freehand style constant is treated as a freehand drawing,
			// and any other polyline becomes a measurable line.
			if (symbol instanceof SimpleLineSymbol && ((SimpleLineSymbol)symbol).getStyle() == TSSketchOwnDraw.LINE_STYLE ) {
				type = TSMarkupElementType.TSMarkupDraw;
				return new TSSketchOwnDraw(graphicsLayerName, mapView,this,(Polyline) geometry);
			} 
			else {
				type = TSMarkupElementType.TSMarkupPolyline;
				TSSketchLine sLine =  new TSSketchLine(graphicsLayerName, mapView,this,(Polyline) geometry);
				sLine.setMeasurementDelegate(this.measurementDelegate);
				return sLine;
			}

		case POLYGON:
			// Polygons leave the switch and are wrapped after it as a closed, measurable
			// TSSketchLine.
			break;
		default:
			return null;
		}

		type = TSMarkupElementType.TSMarkupPolygon;
		TSSketchLine sketch = new TSSketchLine(graphicsLayerName, mapView,this,(Polygon) geometry);
		sketch.setMeasurementDelegate(this.measurementDelegate);
		return sketch;
	}

	private ITSSketchGraphic Create(TSMarkupElementType type, Point point, MarkupMenuDelegate markupMenuDelegate) {
		// New elements take their name from the default sketch configuration; a type with no case
		// below returns null.
		String graphicsLayerName = SketchConfiguration.Default().getElementName();
		ITSSketchGraphic element = null;
		switch (type) {
		case TSMarkupDraw:
			element = new TSSketchOwnDraw(graphicsLayerName, mapView,this);
			break;
		case TSMarkupPolyline:
			TSSketchLine sLine = new TSSketchLine(graphicsLayerName, mapView, this,false);
			sLine.setMeasurementDelegate(this.measurementDelegate);
			element = sLine;
			break;
		case TSMarkupPoint:
			element = new TSSketchPoint(graphicsLayerName,mapView, this, point);
			break;
		case TSMarkupPolygon:
			TSSketchLine sketch = new TSSketchLine(graphicsLayerName, mapView, this, true);
			sketch.setMeasurementDelegate(this.measurementDelegate);
			element = sketch;
			break;
		case TSMarkupText:
			// The text element starts with placeholder text, and the dialog delegate is handed
			// over so editing it can open the external dialog.
			TSSketchText tsSketchText = new TSSketchText(mapView, this, graphicsLayerName, "type text here", point);
			tsSketchText.setTextDialogDelegate(this.sketchTextDialogDelegate);
			element = tsSketchText;
			break;
		case TSMarkupPhoto:
			element = new TSSketchPhoto(graphicsLayerName,mapView, this,"path", point, markupMenuDelegate);
			break;
		case TSMarkupSymbol:
			element = new TSSketchSymbol(graphicsLayerName,mapView, this,null, point, markupMenuDelegate);
			break;
		case TSMarkupImage:
			element = new TSSketchImage(graphicsLayerName,mapView, this, point);
			break;
		}
		return element;
	}

	public Graphic GetGraphic() {
		return (element != null) ? element.getGraphic() : null;
	}

	public void setVisible(boolean isVisible) {
		visible = isVisible; //Track if TSSketchGraphicLayer is visible or not.
		// The background is refreshed before the layer is shown, so it covers the current extent.
		if (isVisible) {
			setBackGround();
			super.setVisible(isVisible);
		} 
		else {
			super.setVisible(isVisible);
		}
	}

	public String getName() {
		return "Sketch";
	}

	public TSMarkupElementType getType() {
		return type;
	}

	public void setType(TSMarkupElementType type) {
		this.type = type;
	}

	public void setMode(SketchMode mode) {
		this.mode = mode;
		if (element != null)  {
			element.setDrawingMode(mode);
		}
	}

	public SketchMode getMode() {
		return mode;
	}

	private void setBackGround() {
		// The fill and outline are black at alpha 100 of 255, which darkens the map under the
		// sketch without hiding it.
		SimpleFillSymbol fillSymbol = new SimpleFillSymbol(Color.argb(100, 0, 0, 0), SimpleFillSymbol.STYLE.SOLID);
		fillSymbol.setOutline(new SimpleLineSymbol(Color.argb(100, 0, 0, 0), 1, SimpleLineSymbol.STYLE.SOLID));
		Geometry envelope = this.getExtent();
		if (backGround < 0) {
			backGround = addGraphic(new Graphic(envelope, fillSymbol));
		} 
		else {
			updateGraphic(backGround, envelope);
		}
	}

	/**
	 * Swaps the element without clearing the layer or passing delegates, unlike reassignElement.
	 */
	public void EditSymbol(ITSSketchGraphic element) {
		this.element = element;
	}

	public void OnMove(Point point) {
		if (element != null)
			if (mode == SketchMode.LINE) { 
				element.onMove(point);
			}
			else
				element.onClick(point);
	}

	public void OnClick(Point point) {
		if (element != null) {
			element.onClick(point);
		}
	}

	@Override
	public void lazyInit() {
		if (!isInitialized()) {
			initLayer();
		}
	}

	public void OnClickUp(Point point) {
		if (element != null)
			element.onClickUp(point);
	}

	public void setUnit(TSUnits unitType) {
		if (element != null) {
			element.setMeasureUnitType(unitType);
		}
	}


	public void showMeasure(boolean bShow) {
		if (element != null)
			element.setMeasureVisible(bShow);
	}

	public boolean isMeasureVisible() {
		return ( element != null ? element.isMeasureVisible() : false);
	}

	public void UpdateSketchConfiguration(SketchConfiguration configuration) {
		if (element != null)
			element.setSketchConfiguration(configuration);
	}

	public void UpdateCurrentSymbol(TSSymbolDialogCallBack callBack) {
		// Only a symbol element reacts; for any other element type the call is ignored.
		if (element == null ) return;
		if (element != null && element instanceof TSSketchSymbol) {
			((TSSketchSymbol)element).UpdateSymbol(callBack);
		}
	}

	public void updateIcon(Integer iconID ) {
		if (element == null ) return;
		if (element != null && element instanceof TSSketchSymbol) {
			((TSSketchSymbol)element).updateIconID(iconID);
		}
	}

	public void updateSketchText(String text) {
		if (element == null ) return;
		if (element != null && element instanceof TSSketchText) {
			((TSSketchText)element).setText(text);
		}
	}

	/**
	 * Places the element by simulating a click. It then recenters the map on the location at the
	 * current scale and shows the layer. The result is false when there is no element or no map
	 * view, though in the second case the click has already been applied.
	 */
	public boolean placeAtLocation(Point location) {
		boolean success = false;
		if (element != null){
			element.onClick(location);

			if (mapView != null) {
				mapView.zoomToScale(location, mapView.getScale());
				setVisible(true);
				success = true;
			}

		}

		return success;
	}

	/**
	 * Without an element there is nothing to validate, so the sketch counts as invalid.
	 */
	public boolean validate(IMessageBoxGenerator msgBoxGenerator, SketchConfiguration config) {
		if (element != null)
			return element.validate(msgBoxGenerator,config);

		return false;
	}

	public boolean validate(SketchConfiguration config) {
		if (element != null)
			return element.validate(config);

		return false;
	}

	public void setSketchTextDialogDelegate(
			ITSSketchTextDialogDelegate sketchTextDialogDelegate) {
		this.sketchTextDialogDelegate = sketchTextDialogDelegate;
	}


	public void setMapView(MapView mapView){
		this.mapView = mapView;
		// Only elements derived from TSSketchBase receive the new map view.
		if(element != null && element instanceof TSSketchBase){
			((TSSketchBase)element).setMapView(this.mapView);
		}
	}

	public ITSSketchGraphic getElement() {
		return element;
	}

	/**
	 * Moves an existing element onto this layer. Its old graphic ids pointed into another layer,
	 * so they are cleared before it re-registers and redraws; the current delegates are injected
	 * first so text editing and measurement keep working.
	 */
	public void reassignElement(ITSSketchGraphic element) {
		this.clearLayer();
		this.element = element;
		if (this.element !=null){
			this.element.clearMarkupIds();
			if (element instanceof TSSketchText) {
				((TSSketchText) element).setTextDialogDelegate(this.sketchTextDialogDelegate);
			}
			if (element instanceof TSSketchLine) {
				((TSSketchLine) element).setMeasurementDelegate(this.measurementDelegate);
			}
			this.element.reassignToLayer(this,mapView);
			this.element.updateGraphic();

		}
	}

	public void onFinishSketching() {
		// Only the reference is dropped; the element's graphics stay on the layer until clearLayer
		// runs.
		element = null;
	}

	public TSMeasurementDelegate getMeasurementDelegate() {
		return measurementDelegate;
	}

	public void setMeasurementDelegate(TSMeasurementDelegate measurementDelegate) {
		this.measurementDelegate = measurementDelegate;
		// Only a line element takes measurement callbacks, and it gets the new delegate at once.
		if (element != null && element instanceof TSSketchLine) {
			((TSSketchLine) element).setMeasurementDelegate(this.measurementDelegate);
		}
	}
	
	/**
	 * Returns true only when the current element is an image, the one type that accepts a picture
	 * symbol.
	 */
	public boolean setPictureSymbol(PictureMarkerSymbol symbol){
		boolean result = false;
		if(this.element != null && this.element instanceof TSSketchImage){
			((TSSketchImage)this.element).setPictureSymbol(symbol);
			result = true;
		}
		
		return result;
	}

}
