/*
 * Holds one markup element (its graphic, type, selection, image and icon) and persists it. save()
 * inserts or updates a row in the MarkupElements table, then writes the graphic and image to cache
 * files through TSMarkupElementStore, keyed by the markup ID and this element's database ID.
 * Mutators raise a changed flag, which save() uses to skip stored elements that were not modified.
 * Equality and hashing both use the database ID.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.ContentValues;
import android.content.Context;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.Symbol;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One element of the markup
 */
public class TSMarkupElement implements TSMarkupMoreInfo {

    private String name; //============================== name of the markup element (not of the graphic representing the element)
    private Graphic markupGraphic; //==================== graphic representing the element
    private TSMarkupElementType type; //================= type of the element
    private SpatialReference reference; // ============== spatial reference
    private String image;
    private Integer iconID;

    /**
     * Stays -1 until setGraphicId assigns an ID.
     */
    private int graphicId = -1;
    private AtomicBoolean selected = new AtomicBoolean(false); //============== selection state of the element
    /**
     * A value of -1 means the element is not stored yet; save() inserts it and then stores the
     * returned row ID here.
     */
    private int dbID = -1; //============================ ID in the markup element table in the DB
    /**
     * Set by setSelected(boolean), setImage, setMarkupGraphic, setName, and by setIconID only when
     * the value actually differs.
     */
    private boolean changed = false;
    private String typeName;
    private AtomicBoolean toDelete = new AtomicBoolean(false); //============== Elements marked to be deleted

    private Context appContext;

    /**
     * Constructor for an element with a known database ID. It keeps the application-wide context
     * so the element holds no reference to the caller's own context.
     */
    public TSMarkupElement(String name, Graphic graphic, boolean selected, TSMarkupElementType type, String image, Integer iconID, SpatialReference reference, int dbID, Context appContext) {
        this.name = name;
        this.markupGraphic = graphic;
        this.selected.set(selected);
        this.type = type;
        this.reference = reference;
        this.dbID = dbID;
        this.image = image;
        this.iconID = iconID;
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Leaves dbID at -1, so the first save() takes the insert branch. A null iconID leaves the
     * field at its default of null.
     */
    public TSMarkupElement(String name, Graphic graphic, boolean selected, TSMarkupElementType type, String image, Integer iconID, SpatialReference reference, Context appContext) {
        this.name = name;
        this.markupGraphic = graphic;
        this.selected.set(selected);
        this.type = type;
        this.reference = reference;
        this.image = image;
        if (iconID != null) {
            this.iconID = iconID;
        }
        this.appContext = appContext.getApplicationContext();
    }

    @Override
    public String getName() {
        return name;
    }

    public TSMarkupElementType getType() {
        return type;
    }

    public int getGraphicId() {
        return graphicId;
    }

    public void setGraphicId(int id) {
        graphicId = id;
    }

    @Override
    public boolean isSelected() {
        return selected.get();
    }

    @Override
    public void setSelected(boolean isSelected) {
        selected.set(isSelected);
        changed = true;
    }

    public void setImage(String image) {
        this.image = image;
        changed = true;
    }

    public String getImage() {
        return image;
    }

    public void setIconID(Integer value) {
        // Null-safe comparison: null to 5 or 5 to null marks the element changed, while 5 to 5 or
        // null to null does not.
        if (this.iconID == null ? value != null : !this.iconID.equals(value)) {
            changed = true;
        }
        this.iconID = value;
    }

    public Integer getIconID() {
        return iconID;
    }

    /**
     * Save the markup element to the database and the cache.
     * @param markupID
     */
    public void save(int markupID) {

        // If the element is in DB and has not beed changed, do nothing
        if(getDbID() > 0 && !changed) {
            Log.d("Save markup element", "Markup: " + markupID + " Element: " + getDbID() + "not changed");
            return;
        }

        // A dbID of 0 is neither above nor below zero, so it reaches the update branch even when
        // unchanged. A dbID of -1 is always inserted.
        ContentValues cv = new ContentValues();

        cv.put("Name", name);
        cv.put("Type", type.getId());
        cv.put("Selected", selected.get());
        // The Data and Image columns only hold the marker "cache"; the actual geometry and image
        // bytes go to the files written by SaveToDisk.
        cv.put("Data", "cache");

        // Stores "cache" whenever any image path is set, even before the copy in SaveImageToDisk
        // has run.
        String imagePath = (image != null)? "cache" : null;

        cv.put("Image", imagePath);

        // The icon ID is stored as text, or as null when unset.
        String iconIDStr = (this.iconID == null)? null : this.iconID.toString();

        cv.put("IconGuid", iconIDStr);

        // If the markup element's ID in DB is negative, the markup element probably did not exist in the DB
        if(getDbID() < 0) {
            // MarkupID is written only on insert. dbID must be assigned from the insert result
            // before SaveToDisk, because the cache file paths include it.
            cv.put("MarkupID", markupID);
            // Insert the markup element to the DB
            long ID = DatabaseHelper
                    .getMainDatabaseHelper()
                    .insert("MarkupElements", null, cv);
            // Set the ID from the DB
            dbID = (int) ID;

            // Save markup graphic (geometry) and image to the cache
            SaveToDisk(markupID, appContext);
        } else {
            // Update the markup element
            DatabaseHelper.getMainDatabaseHelper().update("MarkupElements", cv, "ID = ?", new String[] { Integer.toString(getDbID()) });

            // Save markup graphic (geometry) and image to the cache
            SaveToDisk(markupID, appContext);
        }
    }

    /**
     * Save markup element selection
     */
    public void setSelected() {
        // Writes only the Selected column for the row with the current dbID, without checking the
        // changed flag and without touching the cache files.
        ContentValues cv = new ContentValues();
        cv.put("Selected", selected.get());

        DatabaseHelper.getMainDatabaseHelper().update("MarkupElements", cv, "ID = ?", new String[] { Integer.toString(getDbID()) });
    }

    /**
     * TSMarkupUnknown, TSMarkupImage and TSMarkupDraw have no case here and return an empty
     * string.
     */
    public static String elementTypeName(TSMarkupElementType markupElementType) {
        switch(markupElementType) {
            case TSMarkupPoint:
                return "Point";
            case TSMarkupPolyline:
                return "Polyline";
            case TSMarkupPolygon:
                return "Polygon";
            case TSMarkupText:
                return "Text";
            case TSMarkupPhoto:
                return "Photo";
            case TSMarkupSymbol:
                return "Symbol";
            default:
                return "";
        }
    }

    public static TSMarkupElementType elementTypeFromGraphic(Graphic graphic) {
        Geometry geo = graphic.getGeometry();
        Symbol sym = graphic.getSymbol();
        TSMarkupElementType type;

        // Only Photo, Point, Polygon, Draw or Unknown can come out of this switch; Text, Symbol
        // and Image are never derived from a graphic.
        switch (geo.getType()) {
            case POINT:
                if(sym instanceof PictureMarkerSymbol) {
                    type = TSMarkupElementType.TSMarkupPhoto;
                } else {
                    type = TSMarkupElementType.TSMarkupPoint;
                }
                break;
            case POLYGON:
                type = TSMarkupElementType.TSMarkupPolygon;
                break;
            case POLYLINE:
                // A polyline counts as a freehand drawing only when its SimpleLineSymbol style
                // equals ITSSketchOwnDraw.LINE_STYLE; any other polyline is a plain polyline.
                if(sym instanceof SimpleLineSymbol && ((SimpleLineSymbol) sym).getStyle() == ITSSketchOwnDraw.LINE_STYLE) {
                    type = TSMarkupElementType.TSMarkupDraw;
                } else {
                    type = TSMarkupElementType.TSMarkupPolyline;
                }
                break;
            default:
                type = TSMarkupElementType.TSMarkupUnknown;
        }

        return type;
    }

    public Graphic getMarkupGraphic() {
        return markupGraphic;
    }

    public int getDbID() {
        return dbID;
    }

    /**
     * Set markup graphic (geometry)
     * @param markupGraphic
     */
    public void setMarkupGraphic(Graphic markupGraphic) {
        this.markupGraphic = markupGraphic;
        changed = true;
    }

    public SpatialReference getReference() {
        return reference;
    }

    @Override
    public boolean isToDelete() {
        return toDelete.get();
    }

    @Override
    public void setToDelete(boolean toDelete) {
        // Unlike the other setters, this does not set the changed flag.
        this.toDelete.set(toDelete);
    }

    /**
     * Set markup element name
     * @param name markup element name
     */
    public void setName(String name)
    {
        this.name = name;
        changed = true;
    }

    @Override
    public com.esri.core.geometry.Geometry getGeometry() {
        // Throws NullPointerException when no graphic is set.
        return getMarkupGraphic().getGeometry();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TSMarkupElement{");
        sb.append("dbID=").append(dbID);
        sb.append(", name='").append(name).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Method for deleting TSMarkupElement in the database
     */
    public void delete() {
        // Only the database row is removed. dbID keeps its value, so a later save() on this object
        // would take the update branch.
        if(getDbID() >= 0) {
            DatabaseHelper.getMainDatabaseHelper().delete("MarkupElements", "ID = ?", new String[] { Integer.toString(getDbID()) });
            // The cached image is not removed here
            if(image != null) {
            }
        }
    }

    /**
     * The graphic is written first. SaveImageToDisk may call setImage("cache"), which sets the
     * changed flag again.
     */
    private void SaveToDisk(int markupId, Context appContext) {
        TSMarkupElementStore.SaveGraphicToDisk(this, markupId, appContext);
        TSMarkupElementStore.SaveImageToDisk(this, markupId, appContext);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TSMarkupElement)) return false;

        TSMarkupElement that = (TSMarkupElement) o;

        // Two unsaved elements are equal only when they are the same instance, although all of
        // them share hash code -1.
        if (this.getDbID() == -1 && that.getDbID() == -1) {
            return false;
        }

        return this.getDbID() == that.getDbID();

    }

    @Override
    public int hashCode() {
        return getDbID();
    }
}
