/*
 * A frame view that inflates the layer thumbnail layout and drives its image, loading spinner and
 * checkmark. Construction with attributes reads the sizing and checkmark options. setThumbnailLink
 * loads the image with Picasso while the spinner shows, setSelected toggles the highlight
 * background and checkmark, and setGrayedOut tints the image. Each method finds its child views by
 * id, so the layout must be inflated by a constructor before any of them runs.
 */
package com.galrotra.xgps.layersbasemaps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.briritia.utils.Log;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import galrotra.xgps.R;

public class LayerThumbnail extends FrameLayout {

    private static final String TAG = "LayerThumbnail";

    private String thumbnailLink;
    /**
     * Stays false for views built in code alone, so those never show the checkmark.
     */
    private boolean withCheckmark;
    private int highlightSize;

    /**
     * Reads no attributes, so the highlight padding stays 0, and the image starts as the launcher
     * icon.
     */
    public LayerThumbnail(Context context) {
        super(context);
        initView();
    }

    public LayerThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public LayerThumbnail(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView() {
        View thisView = inflate(getContext(), R.layout.layer_thumbnail, null);
        addView(thisView);
        ImageView thumbImage = (ImageView)findViewById(R.id.layer_thumbnail_image);
        thumbImage.setImageResource(R.mipmap.ic_launcher);
    }

    private void initView(Context context, AttributeSet attrs) {

        TypedArray customAttributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.LayerThumbnail,
                0, 0);

        try {

            // Reads styleable indices 0 to 2 by position: the checkmark flag, defaulting to true,
            // then the highlight padding and the spinner size, which both fall back to dimension
            // resources.
            this.withCheckmark = customAttributes.getBoolean(0, true);
            highlightSize = customAttributes.getDimensionPixelSize(1, context.getResources().getDimensionPixelSize(R.dimen.layer_icon_padding));
            int progressSize = customAttributes.getDimensionPixelSize(2, context.getResources().getDimensionPixelSize(R.dimen.progress_bar_size));

            View thisView = inflate(getContext(), R.layout.layer_thumbnail, null);

            // set paddings
            View image = thisView.findViewById(R.id.layer_thumbnail_image);
            View progress = thisView.findViewById(R.id.layer_thumbnail_loading);

            // Equal padding on every side leaves a ring highlightSize wide, through which the
            // selection background drawn behind the image shows.
            image.setPadding(highlightSize, highlightSize, highlightSize, highlightSize);
            progress.getLayoutParams().width = progressSize;
            progress.getLayoutParams().height = progressSize;

            addView(thisView);
        } catch (Exception e){
            Log.e(TAG, e.getMessage());
        } finally {
            customAttributes.recycle();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        View image = findViewById(R.id.layer_thumbnail_image);
        View checkMark = findViewById(R.id.layer_thumbnail_checkmark);

        if(isSelected()) {
            image.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.highlight_layer_background));
            if (withCheckmark){
                checkMark.setVisibility(VISIBLE);
            }
        } else {
            // Deselecting hides the checkmark whether or not it is enabled.
            image.setBackground(null);
            checkMark.setVisibility(GONE);
        }
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
        // Null and empty links become "n/a", so Picasso never receives a null or empty path.
        if (this.thumbnailLink == null || this.thumbnailLink.isEmpty()){
            this.thumbnailLink = "n/a";
        }

        RoundedImageView thumbImage = (RoundedImageView)findViewById(R.id.layer_thumbnail_image);
        final View thumbLoading = findViewById(R.id.layer_thumbnail_loading);

        // Both outcomes hide the spinner, and on failure Picasso shows the error image in its
        // place.
        Callback callback =  new Callback() {
            @Override
            public void onSuccess() {
                thumbLoading.setVisibility(GONE);
            }

            @Override
            public void onError() {
                thumbLoading.setVisibility(GONE);
            }
        };
        thumbLoading.setVisibility(VISIBLE);
        // Keeps the callback referenced from the image view while the load runs.
        thumbImage.setTag(callback);
        Picasso.with(getContext())
                .load(this.thumbnailLink)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(thumbImage, callback);
    }

    public void setGrayedOut(boolean isExpired) {
        RoundedImageView thumbImage = (RoundedImageView)findViewById(R.id.layer_thumbnail_image);

        if(isExpired) {
            // SRC_ATOP draws the filter color over the image's opaque pixels only, so the
            // thumbnail keeps its shape.
            thumbImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.expired_layer_filter), PorterDuff.Mode.SRC_ATOP);
        } else {
            thumbImage.clearColorFilter();
        }
    }
}
