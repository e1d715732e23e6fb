/*
 * Backs an expandable list in which each group is one identified map feature and its children are
 * that feature's attribute name/value pairs, read directly from the array given to the
 * constructor. Group rows show the feature name and, for names containing "Parcel", an icon that
 * opens a confirm dialog; confirming sends a local broadcast carrying the attributes as text and
 * the stored coordinate string. Child rows blank out null-like values and turn values that are
 * valid URLs into blue links that open a view intent. Positions serve as ids, and the adapter
 * never reorders the array.
 */
package com.galrotra.xgps.layerpopup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briritia.neotreksgrid.identify.TSFeature;
import com.briritia.neotreksgrid.identify.TSFeatureAttribute;

import java.util.Locale;

import galrotra.xgps.R;

public class IdentifyFeatureArrayAdapter extends BaseExpandableListAdapter {

    private TSFeature[] features;
    private Context context;
    /**
     * Coordinate text for the tapped point; it is only forwarded as the ReportErrorLatLong extra
     * and is never displayed here.
     */
    private String latLong;

    public IdentifyFeatureArrayAdapter(Context context, TSFeature[] objects, String latLong) {
        super();
        features = objects;
        this.context = context;
        this.latLong = latLong;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final TSFeature value = features[groupPosition];
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates only when no recycled row is supplied; a reused row keeps state from an
            // earlier feature, which is why both branches below reset the error icon.
            convertView = inflater.inflate(R.layout.identify_feature_item, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.name);
        textView.setText(value.name);

        // The match is a case-sensitive substring test, so "Tax Parcel" shows the icon but "tax
        // parcel" does not.
        if (value.name.contains("Parcel")) {
            View dataErrorIcon = convertView.findViewById(R.id.identify_feature_data_error);
            dataErrorIcon.setVisibility(View.VISIBLE);
            dataErrorIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = context.getString(R.string.report_layer_error_title);
                    String message = context.getString(R.string.report_layer_error_message);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // value is the final feature captured for this row, so the
                                    // report uses the feature that was bound when the listener was
                                    // set.
                                    createReportErrorDialog(value);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            });

        } else {
            // A recycled row may have come from a Parcel feature, so the icon is hidden and its
            // listener is cleared to stop a stale report.
            View dataErrorIcon = convertView.findViewById(R.id.identify_feature_data_error);
            dataErrorIcon.setVisibility(View.GONE);
            dataErrorIcon.setOnClickListener(null);
        }

        return convertView;
    }

    private void createReportErrorDialog(TSFeature feature) {
        // Only the action string identifies this broadcast, and LocalBroadcastManager delivers it
        // within this process only, so a receiver must register locally for the same action.
        Intent broadcast = new Intent("ReportErrorBroadcast");

        StringBuilder builder = new StringBuilder();
        // Each attribute becomes one "name: value" line; for example, zone=A and acres=2 give
        // "zone: A\nacres: 2\n". Locale.US keeps the output independent of the device locale, and
        // a null value prints as "null".
        for (TSFeatureAttribute attribute : feature.attributes) {
            builder.append(String.format(Locale.US, "%s: %s\n", attribute.name, attribute.value));
        }
        broadcast.putExtra("ReportErrorValues", builder.toString());
        broadcast.putExtra("ReportErrorLatLong", latLong);

        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final TSFeatureAttribute attribute = features[groupPosition].attributes.get(childPosition);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.identify_feature_attribute_item, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView value = (TextView) convertView.findViewById(R.id.value);

        name.setText(attribute.name);

        // Null, "null" and "<null>" in any letter case all show as empty text.
        String valueText = "";
        if (attribute.value != null && !attribute.value.equalsIgnoreCase("null") && !attribute.value.equalsIgnoreCase("<null>")) {
            valueText = attribute.value;
        }

        value.setText(valueText);

        // Tests the raw value rather than the cleaned text; a null value is not a valid URL, so it
        // falls to the plain-text branch.
        if (URLUtil.isValidUrl(attribute.value)) {
            value.setTextColor(Color.BLUE);
            ImageView urlIcon = (ImageView) convertView.findViewById(R.id.identify_feature_attribute_item_url_button);
            urlIcon.setVisibility(View.VISIBLE);
            urlIcon.setColorFilter(Color.GRAY);

            value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(attribute.value));
                    context.startActivity(i);
                }
            });
        } else {
            // Colour, icon and click state are reset because a recycled row may have shown a link.
            value.setTextColor(context.getResources().getColor(R.color.app_text_color));
            ImageView urlIcon = (ImageView) convertView.findViewById(R.id.identify_feature_attribute_item_url_button);
            urlIcon.setVisibility(View.INVISIBLE);
            value.setOnClickListener(null);
            value.setClickable(false);
        }

        return convertView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Same lookup as getChildView; childPosition must lie within the feature's attribute list,
        // or get throws.
        return features[groupPosition].attributes.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups because they are just the child position.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return features[groupPosition].attributes.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return features[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return features.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which stay stable only while the features array keeps its order.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
