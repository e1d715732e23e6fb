/*
 * Shared view of a markup item: its name, its geometry, and its selection and deletion flags.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.core.geometry.Geometry;

public interface TSMarkupMoreInfo {
    String getName();

    Geometry getGeometry();

    boolean isSelected();

    void setSelected(boolean selected);

    boolean isToDelete();

    void setToDelete(boolean delete);
}
