/*
 * Touch listener for the map that turns taps on a grid overlay into tile selections and passes
 * every gesture on to the map so panning and zooming still work. onSingleTap asks the grid for the
 * tile under the tapped screen point and hands it to the delegate, and long presses take the same
 * path. Pinches and drags over 25 pixels set a shared flag to false, and the next single tap sets
 * it back to true. The class also offers eight shared fill symbols: selected, unselected,
 * existing-selected and existing-unselected, each in a second set with a red outline.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.briritia.utils.Log;

@SuppressWarnings("Convert2Lambda")
public class TSGridTouchHandler extends MapOnTouchListener {

	private boolean handleSingleTap = true;

	/**
	 * Arguments are fill ARGB then outline ARGB, so this fill is green at alpha 153 of 255, about
	 * 60% opaque.
	 */
	public final static SimpleFillSymbol gridSelectedStyle = createSymbolWithOutline(153, 102, 255, 102, 153, 127, 255, 127);
	public final static SimpleFillSymbol gridUnselectedStyle = createSymbolWithOutline(153, 178, 178, 178, 153, 127, 255, 127);
	public final static SimpleFillSymbol gridSelectedExistingStyle = createSymbolWithOutline(204, 255, 255, 0, 153, 127, 255, 127);
	/**
	 * Fill alpha is 0, so only the outline of this tile is drawn.
	 */
	public final static SimpleFillSymbol gridUnselectedExistingStyle = createSymbolWithOutline(0, 0, 0, 0, 153, 127, 255, 127);
	public final static SimpleFillSymbol gridSelectedStyleHLG = createSymbolWithOutline(153, 255, 0, 0, 153, 255, 0, 0);
	public final static SimpleFillSymbol gridUnselectedStyleHLG = createSymbolWithOutline(153, 178, 178, 178, 153, 255, 0, 0);
	public final static SimpleFillSymbol gridSelectedExistingStyleHLG = createSymbolWithOutline(204, 255, 255, 0, 153, 255, 0, 0);
	/**
	 * Same as the style above but with a red outline at alpha 200, so only the red border shows.
	 */
	public final static SimpleFillSymbol gridUnselectedExistingStyleHLG = createSymbolWithOutline(0, 0, 0, 0, 200, 255, 0, 0);

	private TSGridTouchDelegate gridTouchDelegate;

	private TSGrid grid;

	/**
	 * Copies of the last down and up events, replaced on each new down or up.
	 */
	MotionEvent moveFrom;
	MotionEvent moveTo;

	Handler mUpdateHandler = new Handler();

	@Override
	public boolean onDoubleTap(MotionEvent point) {
		Log.d("TSGridTouchHandler", "onDoubleTap");
		return super.onDoubleTap(point);
	}

	@Override
	public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
		Log.d("TSGridTouchHandler", "onDragPointerMove");

		return super.onDragPointerMove(from, to);
	}

	@Override
	public boolean onFling(MotionEvent from, MotionEvent to,
			float velocityX, float velocityY) {

		Log.d("TSGridTouchHandler", "onFling");

			boolean result = true;
			try {
				// Both velocities are passed as zero. Any exception from the map's handling is
				// dropped, and true is returned in that case.
				result = super.onFling(from, to, 0, 0);
			} catch (Exception e) {
				//swallow
			}
			return result;
	}

	@Override
	public void onMultiPointersSingleTap(MotionEvent event){
		Log.d("TSGridTouchHandler", "onMultiPointersSingleTap");
		super.onMultiPointersSingleTap(event);
	}


	@Override
	public boolean onPinchPointersMove(MotionEvent event) {
		Log.d("TSGridTouchHandler", "onPinchPointersMove");
		return super.onPinchPointersMove(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("TSGridTouchHandler", "onTouch");
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Log.d("onTouch", "onTouch DOWN");
				if (moveFrom != null) {
					// The previous copy goes back to the event pool before a new one is taken.
					moveFrom.recycle();
				}
				// A copy is kept because the framework may reuse the event object after this call
				// returns.
				moveFrom = MotionEvent.obtain(event);

				break;
			case MotionEvent.ACTION_UP:
				Log.d("onTouch", "onTouch UP");

				if (moveTo != null) {
					moveTo.recycle();
				}
				moveTo = MotionEvent.obtain(event);

				break;
			default :
				Log.d("onTouch", "onTouch %d", event.getAction());
				break;
		}

		//Making map work (for panning, ...)
		return super.onTouch(v, event);
	}

	/**
	 * The grid is queried and the delegate is notified on the single-tap path.
	 */
	public TSGridTouchHandler(Context context, MapView mapView, TSGrid grid, TSGridTouchDelegate gridTouchDelegate) {
		super(context, mapView);

		this.grid = grid;
		this.gridTouchDelegate = gridTouchDelegate;

		Log.d("TSGridTouchHandler", "create ....");
	}

    /**
     * Builds a solid fill with a solid outline 1 unit wide; each colour part runs from 0 to 255.
     */
    private static SimpleFillSymbol createSymbolWithOutline(int aFill, int rFill, int gFill, int bFill, int aBorder, int rBorder, int gBorder, int bBorder) {
        SimpleFillSymbol fs = new SimpleFillSymbol(Color.argb(aFill, rFill, gFill,  bFill), SimpleFillSymbol.STYLE.SOLID);
        SimpleLineSymbol sls = new SimpleLineSymbol(Color.argb(aBorder , rBorder, gBorder, bBorder), 1, SimpleLineSymbol.STYLE.SOLID);
        fs.setOutline(sls);
        return fs;
    }

	@Override
	public boolean onPinchPointersUp(MotionEvent evt) {

		// Both pinch events set the flag to false, so a pinch counts as a gesture rather than a
		// tap.
		this.handleSingleTap = false;
		Log.d("TSGridTouchHandler", "onPinchPointersUp");

		return super.onPinchPointersUp(evt);
	}

	@Override
	public boolean onPinchPointersDown(MotionEvent event) {
		Log.d("TSGridTouchHandler", "onPinchPointersDown");
		this.handleSingleTap = false;
		return super.onPinchPointersDown(event);
	}

	@Override
	public void onLongPress(MotionEvent point) {
		Log.d("TSGridTouchHandler", "onLongPress");

		// A long press selects a tile just like a single tap.
		onSingleTap(point);

		return;
	}

	@Override
	public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
		Log.d("TSGridTouchHandler", "onDragPointerUp");
		//Check if the closes last (marked as handleSingleTap == true)
		if (Math.abs(from.getX() - to.getX()) > 25 || Math.abs(from.getY() - to.getY()) > 25) {
			this.handleSingleTap = false;
		}
		return super.onDragPointerUp(from, to);
	}

	@Override
	public boolean onSingleTap(MotionEvent point) {

		Log.d("TSGridTouchHandler", "onSingleTap");

		// The flag is set back to true here for the next gesture, and tile selection below does
		// not depend on it.
		if (!handleSingleTap) {
			handleSingleTap = true;
		}

		boolean result = false;

		// When the grid is hidden, neither the delegate nor the map's own tap handling runs, and
		// false is returned.
		if (grid.isVisible()) {

			// Screen pixel coordinates are passed as they are; the grid resolves them to a tile.
			TSGrid.TSGridTile gridTile = grid.findGraphicOnPoint(point.getX(), point.getY());
			if (gridTile != null) {
				// The delegate is called only when a tile was found under the point.
				gridTouchDelegate.didSelectTile(gridTile);
			}

			result = super.onSingleTap(point);
		}

		return result;
	}
}
