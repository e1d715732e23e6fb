/*
 * Shows a popup describing a saved basemap: a thumbnail, four text values, a high/low detail
 * toggle, and close and which-use controls, with each action reported to a listener. The
 * constructor stores values; showPopup inflates the layout, places the window either below the
 * anchor or at an offset worked out from the window height and the anchor, fills the views, wires
 * the handlers and dims the background. The two detail buttons act through their parent
 * RadioGroup: a click checks the button's id, and the group's change listener updates
 * highlighting, the stored detail level and the message, then tells the listener.
 * updateEstimateFields rewrites two of the shown values later and relies on showPopup having run
 * first.
 */
package com.galrotra.xgps.popupwindows;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.briritia.utils.Log;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.galrotra.xgps.menumap.CacheFragment;
import com.galrotra.xgps.utilities.TSThumbnailLoader;

import galrotra.xgps.R;

/**
 * Popup window showing detailed information about a saved basemap
 */

public class SaveMapDetailPopup implements IONXPopupWindow {

    private static final String TAG = "SaveMapDetailPopup";

    private String dataInstalled;
    private String dataSelected;
    private String downloadTime;
    private String storageRemaining;
    private String thumbnailLink;

    private Context context;
    private View anchor;
    private SaveMapDetailInteractionListener interactionListener;
    private int dialogTag;
    /**
     * Starts as the caller's level and is overwritten on each radio group change, so it holds the
     * level last reported to the listener.
     */
    private CacheFragment.DetailLevel currentDetailLevel;
    /**
     * Kept as fields, unlike the other value views, so that updateEstimateFields can rewrite them;
     * they stay null until showPopup assigns them.
     */
    TextView dataSelectedView;
    TextView downloadTimeView;

    public SaveMapDetailPopup(Context context, View anchor, SaveMapDetailInteractionListener interactionListener,
                              int dialogTag,
                              String dataInstalled,
                              String dataSelected,
                              String downloadTime,
                              String storageRemaining,
                              String thumbnailLink,
                              CacheFragment.DetailLevel currentDetailLevel) {

        this.context = context;
        this.anchor = anchor;
        this.interactionListener = interactionListener;
        this.dialogTag = dialogTag;
        this.dataInstalled= dataInstalled;
        this.dataSelected = dataSelected;
        this.downloadTime = downloadTime;
        this.storageRemaining = storageRemaining;
        this.thumbnailLink = thumbnailLink;
        this.currentDetailLevel = currentDetailLevel;
    }

    @Override
    public void showPopup(boolean isDropdownMode) {

        // Inflate the view to the desired look (same as Android AlertView)
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View popupView = layoutInflater.inflate(R.layout.popup_save_map_detail, null);

        // Create the popup
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (isDropdownMode) {

            // Show the popup below the anchor view
            popupWindow.showAsDropDown(anchor);
        } else {
            // Fallback used when the window height cannot be read: the anchor's own height.
            int yOffset = anchor.getHeight();
            // Offset from the bottom of the decor view to the bottom of the anchor
            try
            {
                // Example: a decor view 1920 px tall and an anchor whose bottom is at 1500 give
                // yOffset 420, which with BOTTOM gravity lifts the popup's bottom edge 420 px
                // above the bottom of the window. A context that is not an Activity makes the cast
                // throw, and the fallback stays.
                int swipeContainerHt = ((Activity) context).getWindow().getDecorView().getHeight();
                yOffset = swipeContainerHt - anchor.getBottom();
            }
            catch (Exception e)
            {
                Log.e("PopupWindow", "Failed to dim background: " +e.getMessage());
            }
            // START gravity with x set to anchor.getLeft() moves the popup's left edge in by the
            // anchor's left offset within its parent.
            popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.START, anchor.getLeft(), yOffset);
        }

        // Fires on every dismissal, including those caused by the close and which-use clicks, so
        // those clicks also produce onPopupDismissed.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                interactionListener.onPopupDismissed();
            }
        });

        View btnClose = popupView.findViewById(R.id.save_map_detail_close);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The close click reports the tag in addition to the dismissal callback.
                interactionListener.onSaveMapDetailPopupClose(dialogTag);
            }
        });

        View whichUse = popupView.findViewById(R.id.save_map_detail_popup_which_use);
        whichUse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, so onWhichUse comes before
                // onPopupDismissed.
                interactionListener.onWhichUse();
                popupWindow.dismiss();
            }
        });

        Button btnLowDetail = (Button) popupView.findViewById(R.id.save_map_detail_low_detail_button);
        Button btnHighDetail = (Button) popupView.findViewById(R.id.save_map_detail_high_detail_button);
        final TextView txtMessage = (TextView) popupView.findViewById(R.id.save_map_detail_message);

        // The first highlight is set by hand, with the selected state and text colour, the same
        // way the radio group listener does it. Any level other than HighDetail, null included,
        // shows as low detail.
        if (currentDetailLevel == CacheFragment.DetailLevel.HighDetail) {
            txtMessage.setText(context.getString(R.string.cache_popup_high_detail_message));
            btnHighDetail.setSelected(true);
            btnHighDetail.setTextColor(Color.WHITE);
            btnLowDetail.setTextColor(ContextCompat.getColor(context,R.color.app_theme_color));
        } else {
            txtMessage.setText(context.getString(R.string.cache_popup_low_detail_message));
            btnLowDetail.setSelected(true);
            btnLowDetail.setTextColor(Color.WHITE);
            btnHighDetail.setTextColor(ContextCompat.getColor(context,R.color.app_theme_color));
        }

        // Both buttons share one listener that forwards the click to the radio group. The field
        // gets its value when the object is constructed, so it is ready here.
        btnHighDetail.setOnClickListener(toggleClickListener);
        btnLowDetail.setOnClickListener(toggleClickListener);
        final RadioGroup radioGroup = (RadioGroup) popupView.findViewById(R.id.radioGroup);

// Set the Global Default Checked Change Listener
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Highlight the checked button
                for(int i = 0; i < radioGroup.getChildCount(); i++) {
                    Button btn = (Button)radioGroup.getChildAt(i);

                    if(btn.getId() == checkedId){
                        btn.setSelected(true);
                        btn.setTextColor(Color.WHITE);
                    }
                    else{
                        btn.setSelected(false);
                        btn.setTextColor(context.getResources().getColor(R.color.app_theme_color));
                    }
                }
                // Any checked id other than the high-detail button maps to LowDetail.
                if (checkedId == R.id.save_map_detail_high_detail_button) {
                    currentDetailLevel = CacheFragment.DetailLevel.HighDetail;
                } else {
                    currentDetailLevel = CacheFragment.DetailLevel.LowDetail;
                }

                // The listener hears every change, before the message text is updated.
                interactionListener.onDetailModeSelected(currentDetailLevel);

                if (currentDetailLevel == CacheFragment.DetailLevel.HighDetail) {
                    txtMessage.setText(context.getString(R.string.cache_popup_high_detail_message));
                } else {
                    txtMessage.setText(context.getString(R.string.cache_popup_low_detail_message));
                }

            }
        });

        //Basemap thumbnail
        final ImageView basemapImage = (ImageView) popupView.findViewById(R.id.basemap_image);
        // A null link and a failed load both fall back to the launcher icon.
        if(thumbnailLink != null) {
            TSThumbnailLoader.getDefaulThumbnailLoader(context).loadRoundedImage(thumbnailLink, basemapImage, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    basemapImage.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_launcher));
                }
            });
        } else{
            basemapImage.setImageResource(R.mipmap.ic_launcher);
        }

        TextView dataInstalledView = (TextView) popupView.findViewById(R.id.data_installed_value);
        dataSelectedView = (TextView) popupView.findViewById(R.id.data_selected_value);
        downloadTimeView = (TextView) popupView.findViewById(R.id.download_time_value);
        TextView storageRemainingView = (TextView) popupView.findViewById(R.id.storage_remaining_value);

        dataInstalledView.setText(dataInstalled);
        dataSelectedView.setText(dataSelected);
        downloadTimeView.setText(downloadTime);
        storageRemainingView.setText(storageRemaining);
        try
        {
            // Dim the background behind the popup
            View container = null;
            // The same dimming as the alert popup: from Android M the window root is the content
            // view's parent, and before that the content view itself.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent();
            } else {
                container = popupWindow.getContentView();
            }
            WindowManager wm = (WindowManager) context .getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND; // dimBehind.
            params.dimAmount = 0.6f;
            // This updates a window that already exists, so it must follow the show call above.
            wm.updateViewLayout(container, params);
        }
        catch (Exception e)
        {
            // A failure only loses the dimming; the popup remains shown.
            Log.e("PopupWindow", "Failed to dim background: " +e.getMessage());
        }
    }

    /**
     * Call only after showPopup, since before it the two view fields are null. Only the views
     * change: the stored dataSelected and downloadTime keep their first values, so a later
     * showPopup shows those again.
     */
    public void updateEstimateFields(String dataSelected, String downloadTime) {
        dataSelectedView.setText(dataSelected);
        downloadTimeView.setText(downloadTime);
    }

    //region Nested definitions

    public interface SaveMapDetailInteractionListener {

        /**
         * Close button pressed; carries the popup's tag.
         */
        void onSaveMapDetailPopupClose(int dialogTag);

        /**
         * The which-use control was tapped; the popup dismisses right after.
         */
        void onWhichUse();

        /**
         * Called on each radio group change with the new level.
         */
        void onDetailModeSelected(CacheFragment.DetailLevel detailLevel);

        /**
         * Called on every dismissal, whatever caused it.
         */
        void onPopupDismissed();

    }

    //endregion Nested definitions
    private View.OnClickListener toggleClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The clicked view must be a Button directly inside the RadioGroup, because both casts
            // rely on it. Checking its id fires the group's change listener, which does the
            // highlighting; RadioGroup.check on the id already checked returns without notifying.
            Button btn =(Button)v;

            Log.d(TAG,btn.getText().toString());

            ((RadioGroup) v.getParent()).check(v.getId());

        }
    };
}
