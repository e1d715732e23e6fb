/*
 * Declares the operations behind markup sketching: reading the markup list and unit visibility,
 * saving and restoring sketch state, getting the current sketch type and element, listing and
 * refreshing online contents, tracking deletions and edits, and creating, saving, cancelling,
 * freehand-drawing, placing, zooming and restyling sketches.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.core.geometry.Point;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;

import java.util.List;

public interface TSGraphicsLayerListener {
	
	List<TSMarkup> getMarkups();
	boolean areUnitsVisible();
	GraphicsLayerSketchState getState();
	void restoreState(GraphicsLayerSketchState state);
	TSMarkupElementType getSketchType();
	ITSSketchGraphic getSketchElement();
	
	List<TSUserContent> getContentsMoreArray();
	void RefreshOnlineContents();
	
	void ResetDeleted();
	void UpdateEdited(boolean isEdited);
	
	void showUnit(boolean fl);
	
	void createNew(TSMarkup markup, TSMarkupElementType type, boolean setIsVisible);
	boolean onSave(SketchConfiguration markConf);
	void onCancel();
	void onFreeHand();
	boolean placeOnLoaction();
	
	void zoomToPoint(Point mapPoint, Point inPoint);
	
	void UpdateCurrentSymbol(TSSymbolDialogCallBack callBack);
}
