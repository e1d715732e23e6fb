/*
 * Line-sketch contract with the same style, mode, pointer and measurement hooks as
 * ITSSketchGraphic, but with capitalized event names and no graphic access or validation.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.core.geometry.Point;
import com.briritia.neotreksgrid.TSUnits;

public interface ITSSketchLine  {
    void setSketchConfiguration(SketchConfiguration configuration);
    void setDrawingMode(SketchMode mode);
    void OnClick(Point mapPoint);
    void OnClickUp(Point mapPoint);
    void OnMove(Point point);
    void UpdateGraphic();
    void setMeasureUnitType(TSUnits type);
    void setMeasureVisible(boolean isVisible);
}
