/*
 * Custom layout that shows, as text, the ground distance covered by the scale bar's pixel width at
 * the map's current resolution. The constructor inflates the bar layout and stores its text and
 * bar views in a holder set as the view tag. It then applies the saved unit and visibility
 * settings. Callers pass a MapView to updateScale, which measures a horizontal line from the
 * extent's center and formats its geodesic length in kilometres or miles, dropping to metres or
 * feet below one unit.
 */
package com.galrotra.xgps.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.xgps.utils.Utils;

import java.util.Locale;

import galrotra.xgps.R;

public class TSScalebar extends RelativeLayout {

    /**
     * Bar width in pixels, read from the scalebar_width dimension resource.
     */
    private final int ScalebarHDPIWidth;

    private Context context;

    /**
     * 0 means not yet resolved; getScalebarWidth fills it on first use.
     */
    private int scalebarWidth = 0;

    private TSUnits measureUnitType = TSUnits.getDefault();

    private Utils.TSCoordinateMetrics coordinateMetrics = Utils.TSCoordinateMetrics.getDefault();

    public TSScalebar(Context context, AttributeSet attrs) {
        super(context, attrs);

        ScalebarHDPIWidth = (int) this.getResources().getDimension(R.dimen.scalebar_width);

        this.context = context;

        View scalebar = LayoutInflater.from(context).inflate(R.layout.scalebar, this);

        TSScalebarViewHolder viewHolder = new TSScalebarViewHolder();
        viewHolder.scaleText = (TextView) scalebar.findViewById(R.id.scalebar_scale);
        viewHolder.scalebar = (RelativeLayout) scalebar.findViewById(R.id.scalebar_layout);

        // The holder is kept as the view tag so setScalebarVisibility and updateScale reach the
        // child views without looking them up again.
        this.setTag(viewHolder);

        UserDefaults settings = UserDefaults.getInstance(context);

        final int units = settings.getInt("kTSUnits", TSUnits.getDefault().getId());
        this.setUnits(TSUnits.fromValue(units));

        final boolean scalebarVisible = settings.getBoolean("ScaleBarEnabled", true);
        this.setScalebarVisibility(scalebarVisible);
    }

    private int getScalebarWidth() {

        if (this.scalebarWidth == 0) {
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();

            // Both branches assign the same resource width, so the result does not depend on
            // screen density.
            if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                // High density
                scalebarWidth = ScalebarHDPIWidth;
            } else {
                // Backward compatibility
                scalebarWidth = ScalebarHDPIWidth;
            }
        }

        return scalebarWidth;
    }

    public void setUnits(final TSUnits units) {
        measureUnitType = units;
    }

    public void setScalebarVisibility(final boolean visible) {
        TSScalebarViewHolder viewHolder = (TSScalebarViewHolder)this.getTag();

        viewHolder.scalebar.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void updateScale(MapView mapView) {
        TSScalebarViewHolder viewHolder = (TSScalebarViewHolder)this.getTag();

        // A hidden bar skips all map and geometry work and leaves the previous text in place.
        if (viewHolder.scalebar.getVisibility() == VISIBLE) {
            Envelope mapEnvelope = TSUtils.polygonToEnvelope(mapView.getExtent());
            // When the extent yields no envelope, the map's loaded and shown flags are logged and
            // the text stays unchanged.
            if (mapEnvelope == null) {
                Log.e("TSScalebar", String.format("mapEnvelope is null. map isLoaded: %b isShown: %b", mapView.isLoaded(), mapView.isShown()));
                return;
            }
            Point startPoint = mapEnvelope.getCenter();

            double resolution = mapView.getResolution();
            // Resolution is map units per pixel, so width times resolution gives the bar length in
            // map units; for example 200 px at 5 units per pixel spans 1000 units to the right of
            // the center.
            double scalebarLen = this.getScalebarWidth() * resolution;
            Point endPoint = new Point(startPoint.getX() + scalebarLen, startPoint.getY());

            viewHolder.scaleText.setText(GetLength(startPoint, endPoint, mapView.getSpatialReference()));
        }
    }

    private String GetLength(Point fromPoint, Point toPoint, SpatialReference spatialReference) {
        Polyline line = new Polyline();
        line.startPath(fromPoint);
        line.lineTo(toPoint);

        LinearUnit LINEARUNIT_KILOMETER = (LinearUnit) Unit.create(LinearUnit.Code.KILOMETER);
        LinearUnit LINEARUNIT_MILE = (LinearUnit) Unit.create(LinearUnit.Code.MILE_US);
        LinearUnit LINEARUNIT_METER = (LinearUnit) Unit.create(LinearUnit.Code.METER);
        LinearUnit LINEARUNIT_FOOT = (LinearUnit) Unit.create(LinearUnit.Code.FOOT_US);

        LinearUnit units;
        // Determine initial units
        if (measureUnitType == TSUnits.TSUnitsMetric) {
            units = LINEARUNIT_KILOMETER;
        } else {
            units = LINEARUNIT_MILE;
        }

        // If the length is under one main unit, the same line is measured again in the sub unit;
        // for example 0.4 km becomes 400 m.
        double value = GeometryEngine.geodesicLength(line, spatialReference, units);
        if (value < 1) {
            // Determine sub units
            if (measureUnitType == TSUnits.TSUnitsMetric) {
                units = LINEARUNIT_METER;
            } else {
                units = LINEARUNIT_FOOT;
            }
            value = GeometryEngine.geodesicLength(line, spatialReference, units);
        }

        // Locale.US keeps a period as the decimal mark on any device locale, with three decimals,
        // e.g. "400.000" followed by the unit abbreviation.
        return String.format (Locale.US, "%.3f %s", value, units.getAbbreviation());
    }

    protected static class TSScalebarViewHolder {
        protected TextView scaleText;
        protected RelativeLayout scalebar;
    }
}
