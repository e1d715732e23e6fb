/*
 * Lets the user pick a low or high map detail level, showing one asset thumbnail per level for the
 * basemap passed to newInstance and highlighting whichever level is current. The label and
 * thumbnail of each level share one click handler. It reports the level to the listener and moves
 * the highlight, leaving the dialog open. The close and which-use buttons report to the listener
 * and then dismiss the dialog. Close, the dismiss listener and onCancel each pass on the state of
 * the do-not-show checkbox. The listener is the parent fragment if it implements the interface,
 * otherwise the activity.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.briritia.utils.Log;
import com.galrotra.xgps.menumap.CacheFragment;
import com.galrotra.xgps.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import galrotra.xgps.R;

public class DetailModeDialogFragment extends DialogFragment {

    private static final String TAG = "DetailModeDialogFragment";

    /**
     * Argument keys set by newInstance: the detail level is stored by its int id and the basemap
     * by its id.
     */
    private static final String DETAIL_LEVEL_KEY = "DetailLevel";
    private static final String BASEMAP_ID_KEY = "BasemapID";

    /**
     * Kept as fields so the handlers from setDetailClickListener can move the highlight between
     * the two levels.
     */
    private TextView lowDetail;
    private TextView highDetail;

    private ImageView lowDetailThumb;
    private ImageView highDetailThumb;

    /**
     * Kept so onCancel, which runs outside onCreateDialog, can read the checkbox.
     */
    private CheckBox doNotShowCheckBox;

    /**
     * onDetailModeSelected fires on each level click, onWhichUse on the which-use button, and
     * onClose with the checkbox state when the dialog closes.
     */
    public interface DetailModeInteractionListener {
        void onDetailModeSelected(CacheFragment.DetailLevel level);
        void onWhichUse();
        void onClose(boolean doNotShowAgain);
    }

    /**
     * Only the level's id goes into the bundle, and onCreateDialog turns it back into a level with
     * DetailLevel.fromValue.
     */
    public static DetailModeDialogFragment newInstance(CacheFragment.DetailLevel detailLevel, int basemapID) {
        DetailModeDialogFragment fragment = new DetailModeDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DETAIL_LEVEL_KEY, detailLevel.getId());
        args.putInt(BASEMAP_ID_KEY, basemapID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }




    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_detail_mode_dialog, null);

        // These fallbacks apply only when the fragment has no arguments at all. If a bundle is
        // present but a key is missing, that key reads as 0.
        int levelID = 0;
        int basemapID = getResources().getInteger(R.integer.default_basemap_id);
        Bundle args = getArguments();
        if (args != null) {
            levelID = args.getInt(DETAIL_LEVEL_KEY);
            basemapID = args.getInt(BASEMAP_ID_KEY);
        }

        CacheFragment.DetailLevel currentDetailLevel = CacheFragment.DetailLevel.fromValue(levelID);

        lowDetail = (TextView) rootLayout.findViewById(R.id.detail_mode_low_detail_button);
        highDetail = (TextView)rootLayout.findViewById(R.id.detail_mode_high_detail_button);

        lowDetailThumb = (ImageView) rootLayout.findViewById(R.id.detail_mode_low_detail_thumbnail);
        highDetailThumb = (ImageView)rootLayout.findViewById(R.id.detail_mode_high_detail_thumbnail);

        // A thumbnail whose asset can't be opened comes back null, which leaves that image view
        // empty.
        lowDetailThumb.setImageDrawable(getLowLevelBitmap(basemapID));
        highDetailThumb.setImageDrawable(getHighLevelBitmap(basemapID));

        // Any level other than LowDetail highlights the high-detail side. The chosen label is
        // white and its thumbnail gets the highlight background, while the other label takes the
        // theme color.
        if(currentDetailLevel == CacheFragment.DetailLevel.LowDetail) {
            lowDetail.setSelected(true);
            lowDetail.setTextColor(Color.WHITE);
            lowDetailThumb.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.highlight_layer_background));

            highDetail.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_theme_color));
        }
        else
        {
            highDetail.setSelected(true);
            highDetail.setTextColor(Color.WHITE);
            highDetailThumb.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.highlight_layer_background));

            lowDetail.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_theme_color));
        }

        // The label and thumbnail of each level share a handler, so tapping either one selects
        // that level.
        setDetailClickListener(lowDetail, CacheFragment.DetailLevel.LowDetail);
        setDetailClickListener(lowDetailThumb, CacheFragment.DetailLevel.LowDetail);

        setDetailClickListener(highDetail, CacheFragment.DetailLevel.HighDetail);
        setDetailClickListener(highDetailThumb, CacheFragment.DetailLevel.HighDetail);

        // Final local so the anonymous handlers below can read it. The field copy serves onCancel.
        final CheckBox doNotShow = (CheckBox)rootLayout.findViewById(R.id.detail_mode_checkbox);
        doNotShowCheckBox = doNotShow;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootLayout);
        builder.setCancelable(true);

        View close = rootLayout.findViewById(R.id.detail_mode_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reports the checkbox state before dismissing so the listener can record the
                // do-not-show choice.
                DetailModeDialogFragment.DetailModeInteractionListener listener = getInteractionListener();
                if (listener != null) {
                    listener.onClose(doNotShow.isChecked());
                }
                DetailModeDialogFragment.this.dismiss();
            }
        });

        View whichUse = rootLayout.findViewById(R.id.detail_mode_which_use);
        whichUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Notifies the listener and then closes this dialog. The checkbox state is not
                // passed here.
                DetailModeDialogFragment.DetailModeInteractionListener listener = getInteractionListener();
                if (listener != null) {
                    listener.onWhichUse();
                }
                DetailModeDialogFragment.this.dismiss();
            }
        });

        // The fragment installs itself as the dialog's dismiss listener, replacing this one. The
        // back button and outside touches are reported through onCancel instead.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.e("TRACE", "onDismiss");
                DetailModeDialogFragment.DetailModeInteractionListener listener = getInteractionListener();
                if (listener != null) {
                    listener.onClose(doNotShow.isChecked());
                }
            }
        });

        // Makes the fragment cancelable, so the back button and outside touches cancel the dialog
        // and reach onCancel.
        setCancelable(true);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    // Reports the checkbox state when the back button or an outside touch cancels the dialog,
    // which the close button does not cover.
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DetailModeDialogFragment.DetailModeInteractionListener listener = getInteractionListener();
        // Skips the report when no listener is found or when onCreateDialog has not yet set the
        // checkbox field.
        if (listener != null && doNotShowCheckBox != null) {
            listener.onClose(doNotShowCheckBox.isChecked());
        }
    }

    /**
     * The listener hears about the level first. The dialog then moves the highlight itself, so it
     * keeps up with the user's tap without being rebuilt.
     */
    private void setDetailClickListener(View view, final CacheFragment.DetailLevel detailLevel) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailModeDialogFragment.DetailModeInteractionListener listener = getInteractionListener();
                if (listener != null) {
                    listener.onDetailModeSelected(detailLevel);
                }

                // Each branch sets both sides. The chosen level gets white text and the highlight
                // background, the other gets the theme color and no background, so repeated taps
                // leave exactly one level highlighted.
                if(detailLevel == CacheFragment.DetailLevel.HighDetail) {
                    highDetail.setTextColor(Color.WHITE);
                    highDetail.setSelected(true);
                    lowDetail.setSelected(false);
                    highDetailThumb.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.highlight_layer_background));
                    lowDetail.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_theme_color));
                    lowDetailThumb.setBackground(null);
                }
                else
                {
                    lowDetail.setTextColor(Color.WHITE);
                    lowDetail.setSelected(true);
                    highDetail.setSelected(false);
                    lowDetailThumb.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.highlight_layer_background));
                    highDetail.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_theme_color));
                    highDetailThumb.setBackground(null);
                }
            }
        });
    }

    /**
     * Loads basemapID/high.jpg from the app assets (basemap 3 opens 3/high.jpg) and returns it as
     * a rounded drawable sized by the thumbnail dimension. On an IOException it logs and returns
     * null.
     */
    private Drawable getHighLevelBitmap(int basemapID) {
        AssetManager assetManager = getActivity().getAssets();
        Drawable returnDrawable = null;

        float sideLength = getResources().getDimension(R.dimen.detail_mode_thumbnail_size);

        InputStream istr;
        Bitmap bitmap;
        try {
            // Locale.US keeps the formatted id in ASCII digits whatever the device locale, so the
            // asset path matches.
            istr = assetManager.open(String.format(Locale.US, "%d/high.jpg", basemapID));
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();

            float cornerRadius = getResources().getDimension(R.dimen.detail_mode_thumbnail_radius);
            returnDrawable = Utils.getRoundedBitmapDrawable(bitmap, sideLength, cornerRadius);
        } catch (IOException e) {
            Log.e(TAG, "Unable to create bitmap");
        }

        return returnDrawable;
    }

    /**
     * Same as getHighLevelBitmap but loads the low.jpg asset of the basemap.
     */
    private Drawable getLowLevelBitmap(int basemapID) {
        AssetManager assetManager = getActivity().getAssets();
        Drawable returnDrawable = null;

        float sideLength = getResources().getDimension(R.dimen.detail_mode_thumbnail_size);

        InputStream istr;
        Bitmap bitmap;
        try {
            istr = assetManager.open(String.format(Locale.US, "%d/low.jpg", basemapID));
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();

            float cornerRadius = getResources().getDimension(R.dimen.detail_mode_thumbnail_radius);
            returnDrawable = Utils.getRoundedBitmapDrawable(bitmap, sideLength, cornerRadius);
        } catch (IOException e) {
            Log.e(TAG, "Unable to create bitmap");
        }

        return returnDrawable;
    }

    // Prefers the parent fragment as listener, otherwise falls back to the activity
    private DetailModeInteractionListener getInteractionListener() {
        // Returns null when neither the parent fragment nor the activity implements the interface.
        // Every caller checks for that and skips the call.
        DetailModeInteractionListener listener = null;
        Fragment parentFragment = this.getParentFragment();
        if (parentFragment != null && parentFragment instanceof DetailModeInteractionListener) {
            listener = (DetailModeInteractionListener) parentFragment;
        } else {
            Activity activity = this.getActivity();
            if (activity != null) {
                if (activity instanceof DetailModeInteractionListener) {
                    listener = (DetailModeInteractionListener) activity;
                }
            }
        }
        return listener;
    }
}
