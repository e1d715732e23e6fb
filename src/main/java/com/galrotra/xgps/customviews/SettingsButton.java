/*
 * Button whose background drawable reacts to one of four custom position states (left, right,
 * middle, only), so a row of such buttons can be drawn as one segmented group. The position comes
 * from XML attributes in initView or from the public setters. Each setter that turns a flag on
 * clears the other three and calls refreshDrawableState. That call makes Android run
 * onCreateDrawableState, which merges the matching custom state into the drawable state set.
 */
package com.galrotra.xgps.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Button;

import com.briritia.utils.Log;

import galrotra.xgps.R;

public class SettingsButton extends Button {
    /**
     * Each array holds one custom attribute, so onCreateDrawableState merges exactly one position
     * state.
     */
    private static final int[] STATE_LEFT = {R.attr.state_left};
    private static final int[] STATE_RIGHT = {R.attr.state_right};
    private static final int[] STATE_ONLY = {R.attr.state_only};
    private static final int[] STATE_MIDDLE = {R.attr.state_middle};

    private boolean mIsLeft = false;
    private boolean mIsRight = false;
    private boolean mIsOnly = false;
    private boolean mIsMiddle = false;

    public SettingsButton(Context context) {
        super(context);
        // Code-created buttons start as standalone buttons; initView gets null attributes here and
        // so leaves this flag as it is.
        mIsOnly = true;
        initView(context, null);
    }

    public SettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SettingsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Applies the shared background and, when inflated from XML, reads the position flags. The
     * only flag is read first, and left and right are read only when it is false. Middle has no
     * attribute read here, so it can be set only through setMiddle. The typed array is recycled in
     * finally even when reading throws, and a failure is just logged.
     */
    private void initView(Context context, AttributeSet attrs) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.settings_button);
        setBackground(drawable);

        if(attrs != null) {
            final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsButton, 0, 0);

            try
            {
                // Styleable indices: 0 = left, 1 = right, 2 = only
                this.setOnly(styledAttributes.getBoolean(2, false));

                if(!this.mIsOnly) {
                    this.setLeft(styledAttributes.getBoolean(0, false));
                    this.setRight(styledAttributes.getBoolean(1, false));
                }
            }
            catch (Exception e)
            {
                Log.e("SettingsButton", e.getMessage());
            }
            finally {
                styledAttributes.recycle();
            }
        }
    }

    /**
     * Turning this flag on clears the others through their setters. Those calls pass false, so
     * they only assign and never recurse or refresh. Passing false here also only clears the flag,
     * and the drawable changes on the next refresh.
     */
    public void setLeft(boolean left) {
        this.mIsLeft = left;
        if(this.mIsLeft) {
            this.setMiddle(false);
            this.setRight(false);
            this.setOnly(false);

            refreshDrawableState();
        }
    }

    public void setRight(boolean right) {
        this.mIsRight = right;
        if(this.mIsRight) {
            this.setLeft(false);
            this.setMiddle(false);
            this.setOnly(false);

            refreshDrawableState();
        }
    }

    /**
     * Follows the same pattern as setLeft: true clears the other three flags and refreshes, while
     * false only clears this one.
     */
    public void setOnly(boolean _only) {
        this.mIsOnly = _only;
        if(this.mIsOnly) {
            this.setLeft(false);
            this.setRight(false);
            this.setMiddle(false);

            refreshDrawableState();
        }
    }

    public void setMiddle(boolean _middle) {
        this.mIsMiddle = _middle;
        if(this.mIsMiddle) {
            this.setLeft(false);
            this.setRight(false);
            this.setOnly(false);

            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for two slots beyond what the caller reserved, so mergeDrawableStates has room for
        // the custom state. One state is merged, checked in the order left, right, middle. For
        // example, if left and right were both true, left wins.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (mIsLeft) {
            mergeDrawableStates(drawableState, STATE_LEFT);
        } else if(mIsRight) {
            mergeDrawableStates(drawableState, STATE_RIGHT);
        } else if(mIsMiddle) {
            mergeDrawableStates(drawableState, STATE_MIDDLE);
        } else {
            // Falls back to the "only" state whenever neither left, right nor middle is set.
            mergeDrawableStates(drawableState, STATE_ONLY);
        }
        return drawableState;
    }
}
