package com.galrotra.xgps.layerpopup;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * This is the text view which is being use to set the pop up. It sets the font of the text size according to the available width
 */
public class TSTextView extends TextView {

    // Minimum font size
    private static final float minTextSize = 18;

    // Default Font Size
    private float defaultFontSize = -1;
    /**
     * Set on every text change; while true, setTextSize starts again from the default size rather
     * than from the last shrunk size.
     */
    private boolean reset = false;

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        reset = true;
    }

    public TSTextView(final Context context) {
        super(context);
    }

    public TSTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TSTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    // Setting the Text Size
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Setting Text Size
        setTextSize(View.MeasureSpec.getSize(widthMeasureSpec));
        // The paint size is adjusted before super.onMeasure so the measurement uses the shrunk
        // size; the returned size is not used here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the Text Size
     *
     * @param parentWidth
     */
    private float setTextSize(final int parentWidth) {
        final int availableWidth = parentWidth - (getPaddingLeft() + getPaddingRight());

        final Rect bounds = new Rect();
        final Paint textPaint = getPaint();
        float retVal = textPaint.getTextSize();
        // -1 means no default has been captured yet, so the paint size at the first measure
        // becomes the default.
        if (defaultFontSize < 0) {
            defaultFontSize = retVal;
        }
        if (reset && retVal != defaultFontSize) {
            retVal = defaultFontSize;
            textPaint.setTextSize(retVal);
        }
        final String text = getText().toString();

        // Measuring Text Bounds
        textPaint.getTextBounds(text, 0, this.getText().length(), bounds);

        // A paint size already below 18 is left unchanged, and 18 is reported.
        if (retVal < minTextSize) {
            //return here to avoid while loop
            return minTextSize;
        }

        // bounds is measured only once, so the loop ends only through one of the two breaks. For
        // example, starting at 24 it tries 23, 22 and so on, and never goes below 18.
        while (availableWidth < bounds.width()) {

            if (retVal - 1 < minTextSize) {
                //text is too wide - but there's nothing more we can do
                break;
            }

            retVal -= 1;
            textPaint.setTextSize(retVal);
            final float measureText = textPaint.measureText(getText().toString());

            if (availableWidth >= measureText) {
                break;
            }
        }

        return retVal;
    }
}
