package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.briritia.neotreksgrid.R;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.utilities.IMessageBoxGenerator;

/**
 * Photo markup using image from camera or photo library
 */
public class TSSketchPhoto extends TSSketchBase implements ITSSketchGraphic {
    private Point point;
    private String path;
    /**
     * Transient, so it is not serialized and must be set again through setMenuDelegate.
     */
    private transient MarkupMenuDelegate menuDelegate;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            The name of the markup.
	 * @param map
	 *            The map where the markup will be shown.
	 * @param layer
	 *            The layer where all the markups are stored.
	 * @param imagePath
	 *            Path to the image to be shown in the markup.
	 * @param points
	 *            Start point of the markup.
	 */
	public TSSketchPhoto(String name, MapView map, GraphicsLayer layer,
                         String imagePath, Point points, MarkupMenuDelegate delegate) {

		super(name, layer, map);
		
		path = imagePath;
        menuDelegate = delegate;
		// When no point is given, nothing is drawn until the first click or move places the photo.
		if(points != null)
			point = points;
			
	}

    /**
     * Constructor
     *
     * @param name
     *            The name of the markup.
     * @param map
     *            The map where the markup will be shown.
     * @param layer
     *            The layer where all the markups are stored.
     * @param point
     *            Start point of the markup.
     */
	public TSSketchPhoto(String name, MapView map, GraphicsLayer layer,
                         Point point, PictureMarkerSymbol symbol, MarkupMenuDelegate delegate) {
		
		super(name, layer, map);
		
        this.point = point;
        menuDelegate = delegate;

        Graphic item = new Graphic(point, symbol);
        // The graphic is added right away with the given symbol, unlike the other constructor.
        super.setGraphicId(super.getLayer().addGraphic(item));
	}

	@Override
	public void onClick(Point point) {
        // Only the first placement, while there is no point yet, asks the delegate to show the
        // image dialog.
        if (this.point == null) {
            MarkupMenuDelegate delegate = menuDelegate;
            if (delegate != null) {
                delegate.showImageDialog(getName());
            }
        }
        this.point = point;
		Update();
	}

	@Override
	public void onMove(Point point) {
		this.point = point;
	    Update();
	}

	@Override
	public void updateGraphic() {
		update(false);
	}

	@Override
	public void onClickUp(Point point) {
        // no code
	}

    private PictureMarkerSymbol getSymbol() {
        MapView map = getMapView();
        // Returns null when the sketch has no map view to get a context from.
        return ( map == null ) ? null : createSymbol(map.getContext());
    }

	/**
	 * To add the markup symbol to layer or to move if already added.
	 */
	public void Update() {
		update(false);
	}

    private void update(boolean forceRecreate ){

        if (forceRecreate) {
            int graphicId = getGraphicId();
            // Removing the old graphic first makes the code below add a new graphic with a fresh
            // symbol.
            if (graphicId >= 0 ) {
                getLayer().removeGraphic(graphicId);
                setGraphicId(-1);
            }
        }

        int graphicId = getGraphicId();
		if (graphicId < 0) {
            Graphic item = new Graphic(point, getSymbol());
            super.setGraphicId(super.getLayer().addGraphic(item));
        }
		else {
            // An existing graphic only moves; its symbol is kept.
            super.getLayer().updateGraphic(super.getGraphicId(), point);
        }
	}

    @Override
    public Graphic getGraphic() {
        int graphicId = super.getGraphicId();
        return ( graphicId >= 0 ) ? getLayer().getGraphic(graphicId) : null;
    }

    @Override
    public void setDrawingMode(SketchMode mode) {
        //no mode setup here
    }

    @Override
    public void setMeasureVisible(boolean show) {
        //no measure for this type of sketch
    }

    @Override
    public boolean isMeasureVisible() {
        //no measure for this type of sketch
        return false;
    }

    @Override
    public void setMeasureUnitType(TSUnits unit) {
        //no measure for this type of sketch
    }

    @Override
    public void setSketchConfiguration(SketchConfiguration configuration) {
        //not to be used here
    }

    @Override
    public boolean validate(IMessageBoxGenerator msg, SketchConfiguration conf) {
        boolean retVal = false;
        if (point == null) {
            msg.displayMessageDialog("Missing geometry", "Geometry of the markup is required, tap on the map to draw the geometry", Integer.valueOf(0));
        }
        else if (conf.getImagePath() == null) {
            msg.displayMessageDialog("Missing image", "Image of the markup is required, tap on Pick photo or Take photo", Integer.valueOf(0));
        }
        else {
            retVal = true;
        }

        return retVal;
    }

    @Override
    public boolean validate(SketchConfiguration conf) {
        return  point == null || conf.getImagePath() == null ? false : true;
    }

    @Override
    public void clearMarkupIds() {
        setGraphicId(-1);
    }

    @Override
    public void reassignToLayer(GraphicsLayer layer, MapView map) {
        reassign(layer, map);
    }

    public void setMenuDelegate(MarkupMenuDelegate menuDelegate) {
        this.menuDelegate = menuDelegate;
    }


    public static PictureMarkerSymbol createSymbol(Context c) {
        BitmapDrawable icon = SymbolHelper.getInstance().getIcon(Integer.valueOf(R.drawable.grid_sketch_image_photo_mark), c);
        PictureMarkerSymbol symbol = new PictureMarkerSymbol(c, icon);
        // Shifts the icon up by half its height, so its bottom edge rather than its centre sits on
        // the location.
        symbol.setOffsetY(symbol.getHeight() / 2);
        return symbol;
    }
}
