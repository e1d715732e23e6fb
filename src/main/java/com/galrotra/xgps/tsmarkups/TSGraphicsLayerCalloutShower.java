/*
 * Builds and shows the map callout for a tapped markup element: showCallout inflates one of two
 * layouts by screen height in dp, fills in the markup and element names, a thumbnail sized from
 * the map width, and geodesic length or area for lines and polygons. The thumbnail, share, manage
 * and remove views get click handlers that open a full-size image dialog, share a screenshot of
 * the map, or pass the element to ONXMarkupManager for editing or deletion. The callout is
 * anchored at the centre of the element's geometry envelope and shown at once or after a delay.
 * The image dialog and its holder are kept in fields across taps and rebuilt after the dialog's
 * Done button clears the holder.
 */
package com.galrotra.xgps.tsmarkups;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.Callout;
import com.esri.core.geometry.AreaUnit;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.TSUnits;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.TSGraphicsLayer;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementStore;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.utilities.TSImagesLoader;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.markupsshare.ONXMarkupManager;
import com.galrotra.xgps.markupsshare.ShareUtils;

import java.io.File;
import java.util.Locale;

import galrotra.xgps.R;

/**
 * Implementation of a callout that shows when the user taps on a map annotation (markup)
 */
public class TSGraphicsLayerCalloutShower implements TSGraphicsLayer.ITSGraphicsLayerCalloutShower {
    private final boolean tablet;
    /**
     * Created on the first thumbnail tap and set back to null by the dialog's Done button, so the
     * next tap after Done inflates a fresh view and builds a new dialog.
     */
    private ImageDialogHolder imageDialogHolder;
    /**
     * Built together with imageDialogHolder and only replaced when the holder is null, so the two
     * are always created as a pair.
     */
    private AlertDialog imageDialog;

    public TSGraphicsLayerCalloutShower(boolean isTablet) {
        this.tablet = isTablet;
    }

    @Override
    public void showCallout(
            TSGraphicsLayer graphicsLayer,
            final TSMapView map,
            final TSMarkupElement markupElement,
            final TSMarkup markup,
            int graphicId,
            Point coordinate,
            boolean markerEditable,
            boolean useDelay,
            final Callout callout) {

        // With no element there is nothing to describe, so any callout already on screen is hidden
        // and nothing is inflated.
        if (markupElement == null) {
            callout.hide();
            return;
        }

        int configOrientation = map.getContext().getResources().getConfiguration().orientation;
        int calloutWidth = 0;
        int height = 0;
        // Callout width is a fraction of the map view's width: tablets use 35% in landscape and
        // 40% in portrait, phones 75%, so a 1080 px wide phone map gives 810 px. The tablet check
        // casts the map's context to Activity, so the map must be hosted directly in an Activity.
        if (TSUtils.isTablet((Activity) map.getContext())) {
            if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                calloutWidth = (int) (map.getWidth() * 0.35f);
            } else {
                calloutWidth = (int) (map.getWidth() * 0.4f);
            }
        } else {
            calloutWidth = (int) (map.getWidth() * 0.75f);
        }

        if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = (int) (map.getHeight() * 0.75f);
        } else {
            height = (int) (map.getHeight() / 2);
        }

        // now get access to the default custom layout view of the Callout
        //so we can set the content of each view component
        callout.setStyle(R.xml.map_callout_style);
        // Display metrics are read through the Activity's window manager, so the dp height below
        // reflects the screen rather than the map view.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) map.getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Dividing pixels by density gives dp, e.g. 1920 px at density 3.0 is 640 dp, which
        // selects the regular layout.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;

        View mapCallout;
        // The threshold compares dp, not raw display pixels, so which layout is chosen depends on
        // the screen's height in dp.
        if (dpHeight < 500) {
            //this is done for smaller devices, because in some cases dialog slides below and user cant access dimension view
            mapCallout = LayoutInflater.from(map.getContext()).inflate(R.layout.map_callout_view_small, null);
        } else {
            mapCallout = LayoutInflater.from(map.getContext()).inflate(R.layout.map_callout_view, null);
        }

        TextView markupRowTitleTV = (TextView) mapCallout.findViewById(R.id.map_callout_view_markup_name);
        markupRowTitleTV.setText(markup.getName());
        TextView markupRowDescTV = (TextView) mapCallout.findViewById(R.id.map_callout_view_element_name);
        markupRowDescTV.setText(markupElement.getName());
        final ImageView markupRowImage = (ImageView) mapCallout.findViewById(R.id.map_callout_view_element_image);

        ViewGroup.LayoutParams imageLayoutParams = markupRowImage.getLayoutParams();
        // The thumbnail takes a third of the callout width, truncated to int: 810 px gives 267 px.
        imageLayoutParams.width = (int) ((double) calloutWidth * 0.33);

        String imagePath = TSMarkupElementStore.GetImageName(markup.getDbID(), markupElement.getDbID(), map.getContext());
        // The element's stored image is requested by file path first; when the element reports no
        // image, the type icon set just below replaces it in the same view.
        TSImagesLoader.getDefaulIconLoader(map.getContext()).displayImage("file://" + imagePath, markupRowImage);
        if (markupElement.getImage() == null) {
            markupRowImage.setImageDrawable(getDrawableForType(markupElement.getType(), map.getContext()));
        } else {
            // Only elements with an image get a tap handler, so the generic type icon does not
            // open the viewer.
            markupRowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TODO check if element has image on card

                    if (imageDialogHolder == null) {
                        imageDialogHolder = new ImageDialogHolder();

                        View view = LayoutInflater.from(map.getContext()).inflate(R.layout.markup_image_editor, null);
                        imageDialogHolder.image = (ImageView) view.findViewById(R.id.markup_image_editor_image);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(map.getContext());

                        dialogBuilder
                                .setView(imageDialogHolder.image)
                                .setTitle(markupElement.getName())
                                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        imageDialogHolder = null;
                                    }
                                });
                        imageDialog = dialogBuilder.create();
                    }

                    // Path and title are applied on every tap, not only when the dialog is built,
                    // because the dialog stays in a field and can be reused from a later callout
                    // for a different element.
                    String imagePath = TSMarkupElementStore.GetImageName(markup.getDbID(), markupElement.getDbID(), map.getContext());
                    TSImagesLoader.getDefaulIconLoader(map.getContext()).displayImage("file://" + imagePath, imageDialogHolder.image);
                    imageDialog.setTitle(markupElement.getName());
                    imageDialog.show();
                }
            });
        }
        // The width change takes effect only once the modified params are set back on the view.
        markupRowImage.setLayoutParams(imageLayoutParams);

        TextView shareTextView = (TextView) mapCallout.findViewById(R.id.map_callout_view_share);
        shareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(map);
            }
        });

        TextView manageTextView = (TextView) mapCallout.findViewById(R.id.map_callout_view_manage);
        // Manage is made INVISIBLE rather than GONE when the element is not editable, so it still
        // holds its place in the layout.
        if (markerEditable) {
            manageTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callout.hide();
                    ONXMarkupManager markupManager = ONXMarkupManager.getInstance(map.getContext());
                    markupManager.initExistingElementInView(map.getContext(), map, markup, markupElement);
                }
            });
            manageTextView.setVisibility(View.VISIBLE);
        } else {
            manageTextView.setVisibility(View.INVISIBLE);
        }

        TextView removeTextView = (TextView) mapCallout.findViewById(R.id.map_callout_view_remove);
        removeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callout.hide();
                ONXMarkupManager markupManager = ONXMarkupManager.getInstance(map.getContext());
                // The manager is first loaded with this markup and element without entering edit
                // mode, then asked to delete the element.
                markupManager.initExistingElementWithoutEditMode(map.getContext(), map, markup, markupElement);
                markupManager.deleteElement(markupElement, markup);
            }
        });

        TextView markupRowDimensionTV = (TextView) mapCallout.findViewById(R.id.map_callout_view_dimensions);
        TSMarkupElementType type = markupElement.getType();
        // Only lines and polygons have a length or area; every other type drops the dimensions
        // view with GONE so it takes no space.
        if ((type == TSMarkupElementType.TSMarkupPolyline) || (type == TSMarkupElementType.TSMarkupPolygon)) {
            markupRowDimensionTV.setText(getDimensionString(map.getContext(), markupElement, map.getSpatialReference()));
        } else {
            markupRowDimensionTV.setVisibility(View.GONE);
        }
        // Points and text override the earlier markerEditable choice: manage is hidden and made
        // unclickable and share is removed even for editable markers, leaving remove.
        if (type == TSMarkupElementType.TSMarkupPoint || type == TSMarkupElementType.TSMarkupText) {
            removeTextView.setVisibility(View.VISIBLE);
            manageTextView.setVisibility(View.INVISIBLE);
            manageTextView.setClickable(false);
            shareTextView.setVisibility(View.GONE);
        }

        callout.setContent(mapCallout);
        Envelope envelope = new Envelope();
        // The anchor is the centre of the geometry's bounding envelope, so for a line or polygon
        // it can lie off the shape itself, e.g. beside an L-shaped line.
        markupElement.getMarkupGraphic().getGeometry().queryEnvelope(envelope);
        callout.setCoordinates(envelope.getCenter());

        if (useDelay == false) {
            callout.show();
        } else {
            // A no-argument Handler posts to the calling thread's Looper; content and position are
            // already set, so only the show is deferred by 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callout.show();
                }
            }, 2000);
        }
    }

    /**
     * Logs a screen view to Analytics, screenshots the map, saves it to a temporary file and
     * shares it through a content URI; a null screenshot ends in a long toast instead.
     */
    private void share(TSMapView mapView) {
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(mapView.getContext());
        tracker.setScreenName("Share Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        Bitmap bitmap = ShareUtils.takeScreenShot(mapView);
        if (bitmap != null) {
            File bmpPath = ShareUtils.savePhotoTemp(bitmap, mapView.getContext());
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared by the app or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(mapView.getContext(), mapView.getContext().getPackageName()
                    + ".provider", bmpPath);
            ShareUtils.sendGeneric(contentUri, mapView.getContext());
        } else {
            String error = "Something went wrong while trying to take a screenshot of your map. Your device may be low on memory.";
            Toast.makeText(mapView.getContext(), error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps an element type to its fallback icon; symbol and image types share the waypoint icon
     * and any other value gets the default image.
     */
    private Drawable getDrawableForType(TSMarkupElementType type, Context context) {
        Drawable drawable;
        switch (type) {
            case TSMarkupPoint:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_icon_draw_point);
                break;
            case TSMarkupPolyline:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_icon_draw_line);
                break;
            case TSMarkupPolygon:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_icon_draw_polygon);
                break;
            case TSMarkupText:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_icon_text);
                break;
            case TSMarkupSymbol:
            case TSMarkupImage:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_icon_waypoint);
                break;
            default:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_icon_default_image);
                break;
        }

        return drawable;
    }

    /**
     * Reads the unit system from the "kTSUnits" preference, defaulting to imperial, and measures
     * geodesically in the map's spatial reference: lines in US miles or kilometres, polygons in an
     * area unit picked by code.
     */
    private String getDimensionString(Context context, TSMarkupElement markupElement, SpatialReference spatialReference) {
        boolean isLine = markupElement.getType() == TSMarkupElementType.TSMarkupPolyline;
        double value = 0;
        Unit unit = null;
        String title = "";

        int distanceUnitId = UserDefaults.getInstance(context).getInt("kTSUnits", TSUnits.TSUnitsImperial.getId());

        if (isLine) {
            title = "Length:";
            int epsgValue = distanceUnitId == TSUnits.TSUnitsImperial.getId() ? LinearUnit.Code.MILE_US : LinearUnit.Code.KILOMETER;
            unit = new LinearUnit(epsgValue);
            value = GeometryEngine.geodesicLength(markupElement.getGeometry(), spatialReference, (LinearUnit) unit);
        } else {
            title = "Area:";
            int epsgValue = distanceUnitId == TSUnits.TSUnitsImperial.getId() ? 109403 : 109414;
            unit = new AreaUnit(epsgValue);
            value = GeometryEngine.geodesicArea(markupElement.getGeometry(), spatialReference, (AreaUnit) unit);
        }

        // Locale.US keeps the decimal point a dot on any device, and three decimals means a length
        // of 2.71828 km prints as 2.718 followed by the unit's abbreviation.
        String result = String.format(Locale.US, "%s %.3f %s", title, value, unit.getAbbreviation());
        return result;
    }


    /**
     * Keeps the full-size dialog's image view so each tap can load a new picture into the same
     * dialog.
     */
    private static class ImageDialogHolder {
        public ImageView image;
        public TextView title;
    }

}
