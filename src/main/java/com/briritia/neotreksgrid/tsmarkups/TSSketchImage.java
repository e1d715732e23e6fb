/*
 * A point markup drawn with a picture marker symbol. Its graphic exists only once a symbol is
 * supplied, through the symbol constructor, setPictureSymbol or setGraphic, and a negative graphic
 * id means none is on the layer. Clicks and moves reposition the point, while the mode and
 * measurement methods do nothing.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;

public class TSSketchImage extends TSSketchBase implements ITSSketchGraphic  {
	
	private Point point = null;
	
	public TSSketchImage(String graphicName, MapView mapView, GraphicsLayer layer,
			Point point, PictureMarkerSymbol symbol) {
		super(graphicName, layer,mapView);
		this.point = point;
		// The graphic is added at once and its index stored, so later moves update it in place.
		int index = super.getLayer().addGraphic(new Graphic(point,symbol));
		super.setGraphicId(index);		
	}
	
	/**
	 * Adds no graphic; the image stays undrawn until a symbol or graphic is supplied.
	 */
	public TSSketchImage(String graphicName, MapView mapView, GraphicsLayer layer, Point startPoint) {
		super(graphicName, layer,mapView);
		if (startPoint != null) {
			this.point = startPoint;
		}
	}

	@Override
	public void onClick(Point point) {
		this.point = point;
		Update();
	}
	
	@Override
	public void onClickUp(Point movePoint) {
	}
		
	@Override
	public void onMove(Point point) {
		this.point = point;
		Update();	
	}
	
	
	public void updateGraphic(){
		update(false);
	}
	
	
	public void Update() {
		update(false);
	}
	
	
	@Override
	public Graphic getGraphic() {
		return (super.getGraphicId() >= 0) ? super.getLayer().getGraphic(super.getGraphicId()) : null;
	}
	
	
	@Override
	public void setDrawingMode(SketchMode sketchMode) {
		
	}

	
	@Override
	public void setMeasureVisible(boolean bShow) {
		
	}
	
	
	@Override
	public boolean isMeasureVisible(){
		
		return false;
	}
	

	@Override
	public void setMeasureUnitType(TSUnits unitType) {
		
	}
	
	@Override
	public void setSketchConfiguration(SketchConfiguration configuration) {
	}

	@Override
	public boolean validate(IMessageBoxGenerator msgBoxGenerator,SketchConfiguration config) {
		// Geometry is checked before the symbol, so a missing point is reported first.
		boolean isValid = false;
		if(this.point == null){
			msgBoxGenerator.displayMessageDialog("Missing geometry", "Geometry of the markup is required, tap on the map to draw the geometry",0);
		}
		else if(this.getGraphicId() < 0){
			msgBoxGenerator.displayMessageDialog("Missing picture symbol", "Marker symbol is missing.",0);			
		}
		else{
			isValid = true;
		}
		return isValid;
	}

	@Override
	public boolean validate(SketchConfiguration config) {
		return (this.point != null && this.getGraphicId() >= 0);
	}

	@Override
	public void clearMarkupIds() {
		this.setGraphicId(-1);
	}

	@Override
	public void reassignToLayer(GraphicsLayer layer, MapView mapView) {
		reassign(layer,mapView);
	}

	/**
	 * Both callers here pass false, so only the branch that moves the existing graphic to the
	 * current point runs.
	 */
	private void update(boolean isDeleted){		
		if(isDeleted && this.getGraphicId() >= 0){
			this.getLayer().removeGraphic(this.getGraphicId());
			this.setGraphicId(-1);
		}		
		if(!isDeleted && this.getGraphicId() >= 0){
			super.getLayer().updateGraphic(super.getGraphicId(), this.point);         
		}
	}

	public void setPictureSymbol(PictureMarkerSymbol pictureMarkerSymbol) {
		
		// With no graphic yet, one is added at the current point. Otherwise the symbol is swapped
		// and the geometry refreshed on the same graphic.
		if(this.getGraphicId() < 0){
			int index = super.getLayer().addGraphic(new Graphic(this.point,pictureMarkerSymbol));
			super.setGraphicId(index);
		}
		else{
			this.getLayer().updateGraphic(this.getGraphicId(),pictureMarkerSymbol);
			this.getLayer().updateGraphic(this.getGraphicId(), this.point);
		}
	}

	/**
	 * This method can be used to set an graphic from outside object.
	 */
	public void setGraphic(Graphic graphic) {
		
		// Removes any earlier graphic first, so the element owns one graphic; the point field
		// keeps its old value.
		if(this.getGraphicId() >= 0){
			this.getLayer().removeGraphic(this.getGraphicId());
			this.setGraphicId(-1);
		}
		
		int index = this.getLayer().addGraphic(graphic);
		this.setGraphicId(index);
	}
}
