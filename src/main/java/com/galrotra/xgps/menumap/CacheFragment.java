package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimate;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.utils.Log;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.xgps.dialogs.CheckableOptionDialogFragment;
import com.galrotra.xgps.dialogs.DetailModeDialogFragment;
import com.galrotra.xgps.dialogs.WhichUseDialogFragment;
import com.galrotra.xgps.popupwindows.SaveMapDetailPopup;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.Utils;

import java.util.List;

import galrotra.xgps.R;

/**
 * A {@link Fragment} subclass that provides access to functionality relating to caching a map
 * region. Activities that create an instance of this fragment must implement
 * {@link OnCacheFragmentInteractionListener} interface.
 */
public class CacheFragment extends Fragment
        implements GetCachePath.OnStorageReinitializedListener,
        CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
        DetailModeDialogFragment.DetailModeInteractionListener,
        SaveMapDetailPopup.SaveMapDetailInteractionListener,
        WhichUseDialogFragment.OnWhichUseInteractionListener {

    // Tag for log cat
    private static final String TAG = "CacheFragment";

    // Save map dialog tags
    private static final int TILE_LIMIT_TAG = 0;
    /**
     * Keys handed to CheckableOptionDialogFragment and returned in onCheckableOptionResult; the
     * two values must stay distinct. LEVEL_CHANGED_TAG is also passed to SaveMapDetailPopup.
     */
    private static final int LEVEL_CHANGED_TAG = 1;
    private static final String DOWNLOAD_TIME_TAG = "DownloadTime";
    private static final String STORAGE_REMAINING_TAG = "StorageRemaining";
    private static final String DATA_SELECTED_TAG = "DataSelected";
    private static final String DATA_INSTALLED_TAG = "DataInstalled";
    private static final String DETAIL_MODE_SHOWING_TAG = "DetailModeShowing";
    private static final String CURRENT_DETAIL_LEVEL_TAG = "CurrentDetailLevel";

    // Publically accessible detail level data types

    // Detail level of the map data to cache.
    public enum DetailLevel {
        HighDetail(0),
        LowDetail(1);

        private final int id;
        DetailLevel(int id) {
            this.id = id;
        }
        public int getId() {
            return id;
        }
        /**
         * Any value other than 0 or 1 falls back to HighDetail. The input is expected to come from
         * getId().
         */
        public static DetailLevel fromValue(int value) {
            DetailLevel detailLevel = HighDetail;
            switch (value) {
                case 0:
                    detailLevel = HighDetail;
                    break;
                case 1:
                    detailLevel = LowDetail;
                    break;
            }
            return detailLevel;
        }
    }

    // Instance variables

    private boolean _popupShowing = false;
    private boolean _detailDialogShowing = false;
    private boolean _hintDialogShowing = false;

    // Formatted storage and estimate values shown by the info popup; kept across interrupts
    // (i.e. orientation changes).
    private String storageRemaining;
    private String dataInstalled;
    private String dataSelected;
    private String downloadTime;

    // The basemap for which the info icon popup card is for.
    private ONXLayer basemap;

    // OnCacheFragmentInteractionListener calls back over this so cache frame can update its data/UI
    // based on current values.
    private OnCacheFragmentInteractionListener interactionListener;

    // View icon clicked to show info popup card.
    private View info;

    // When set, the next detail level change does not show the level changed popup.
    private boolean _preventLevelChangedPopup;

    // Which use dialog states for which dialog to re-show returned from two step.
    private static final int WHICH_USE_DETAIL_MODE = 0;
    private static final int WHICH_USE_POPUP = 1;

    // Keeps track of the save map popup so its estimate fields can be updated while it is showing.
    private SaveMapDetailPopup popup;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CacheFragment.
     */
    public static CacheFragment newInstance() {
        return new CacheFragment();
    }

    public CacheFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View rootLayout = inflater.inflate(R.layout.cache_frame_layout, container, false);

        // Wire done button.
        View done = rootLayout.findViewById(R.id.cache_frame_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onFinishedCaching();
            }
        });

        // Wire the info button to show the save map info popup.
        basemap = interactionListener.getCurrentBasemap();
        // basemap must be set before showDetailModeDialog below and before any info click, since
        // both read basemap.
        info = rootLayout.findViewById(R.id.cache_frame_info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailPopup();
            }
        });

        // Get the Save Map button.
        View save = rootLayout.findViewById(R.id.cache_save_map_button);

        // SavedInstanceState will be null if fragment is shown for the first time; otherwise
        // values stored across interrupts are used.
        if (savedInstanceState == null) {
            // On a first show the selection estimates start at zero and are filled in later by
            // updateSelectedDataDownloadEstimate.
            cleanSelectedDataEstimates();

            // Fetch the cache size and the amount of free disk space
            updateSavedData();

            // Show a notice regarding the amount of tiles that can be downloaded.
            UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
            // This preference key must match the one written in onCheckableOptionResult for
            // TILE_LIMIT_TAG.
            boolean showTileLimitNotice = userDefaults.getBoolean("ShowTileLimitNotice", true);
            // _hintDialogShowing stops this instance adding a second notice; it is cleared again
            // in onCheckableOptionResult.
            if (showTileLimitNotice && !_hintDialogShowing) {
                AppFlavor flavor = Utils.getCurrentApp();

                // Prep dialog instance to show notice.
                CheckableOptionDialogFragment checkableOptionDialogFragment = CheckableOptionDialogFragment.newInstance(
                        TILE_LIMIT_TAG,
                        getString(R.string.save_map_download_title),
                        getString(R.string.save_map_limit_tile_notice, flavor.name()),
                        getString(R.string.do_not_show_checkbox_text),
                        "OK",
                        null
                );

                // Add the dialog through the child fragment manager.
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(checkableOptionDialogFragment, "MessageDialog");
                // The notice may be dropped if state was already saved, rather than this call
                // throwing.
                transaction.commitAllowingStateLoss();

                _hintDialogShowing = true;
            }

            // Invoke the two level caching detail mode choice dialog.
            boolean showPopup = userDefaults.getBoolean("ShowTwoLevelCachePopup", true);
            if (showPopup) {
                showDetailModeDialog();
            }
        } else {
            // Rebuild values from bundle creating fragment across interrupts.
            _detailDialogShowing = savedInstanceState.getBoolean(DETAIL_MODE_SHOWING_TAG);
            // Only installed size and free space are restored. The selection estimates are reset
            // and wait for a new estimate, even though onSaveInstanceState also stores them.
            cleanSelectedDataEstimates();
            dataInstalled = savedInstanceState.getString(DATA_INSTALLED_TAG);
            storageRemaining = savedInstanceState.getString(STORAGE_REMAINING_TAG);
            // Prevent changed detail popup when detail mode changes through interrupt.
            _preventLevelChangedPopup = true;
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onBeginCaching();
            }
        });

        // Listen for changes in storage space remaining so updates to the UI can be made.
        GetCachePath.getInstance(this.getActivity()).setStorageReinitializedListener(this);

        return rootLayout;
    }

    private void cleanSelectedDataEstimates() {
        dataSelected = Utils.getHumanDiskSize(0);
        // The size is formatted from 0 MB and the time reads zero seconds.
        downloadTime = " 0 s";
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Clears the listener registered in onCreateView.
        GetCachePath.getInstance(this.getActivity()).setStorageReinitializedListener(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not an OnCacheFragmentInteractionListener fails here, at attach time,
            // with a message naming the required interface.
            interactionListener = (OnCacheFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCacheFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks arriving after detach would dereference null; every listener use assumes the
        // fragment is attached.
        interactionListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STORAGE_REMAINING_TAG, storageRemaining);
        outState.putString(DATA_INSTALLED_TAG, dataInstalled);
        outState.putString(DATA_SELECTED_TAG, dataSelected);
        outState.putString(DOWNLOAD_TIME_TAG, downloadTime);
        // Requires an attached listener.
        outState.putInt(CURRENT_DETAIL_LEVEL_TAG, interactionListener.getCurrentDetailLevel().getId());
        outState.putBoolean(DETAIL_MODE_SHOWING_TAG, _detailDialogShowing);
    }

    // Utility Methods

    /**
     * Gets the free disk space on the device
     *
     * @return the free disk space in MB
     */
    private double getFreeDiskspaceMB() {
        Log.d(TAG, "getFreeDiskspaceMB");

        double spaceAvailMB = 0.0;

        // Any failure reports 0 MB of free space. The toast appears only while the fragment still
        // has an activity.
        try {
            // get free disk space
            spaceAvailMB = Utils.getFreeDiskspaceMB(GetCachePath.getInstance(getActivity()).getCachePath(),
                    getActivity());

        } catch (Exception e) {
            Log.e(TAG, "Error obtaining free disk space.", e);
            Activity activity = this.getActivity();
            if (activity != null) {
                Toast.makeText(activity, R.string.free_space_error, Toast.LENGTH_SHORT).show();
            }
            spaceAvailMB = 0.0;
        }

        return spaceAvailMB;
    }

    /**
     * Gets the total cache size in MB for all layer views
     */
    public double getTotalCacheSizeMB() {
        Log.d(TAG, "getTotalCacheSizeMB");

        double cacheSizeMB = 0;

        // A null or empty list gives 0.
        List<TSLayerView> layerViews = interactionListener.getAllLayers();
        if (layerViews != null) {
            // Iterates while holding the list's monitor, so other code synchronizing on the same
            // list cannot change it mid-loop.
            synchronized (layerViews) {
                for (TSLayerView layerView : layerViews) {
                    try {
                        TSLayerCache layerCache = layerView.getCache();
                        // A layer without a cache, or one that throws
                        // InvalidLayerViewStatusException, adds nothing to the total.
                        if (layerCache != null) {
                            cacheSizeMB += layerCache.getCacheFileSizeMB();
                        }
                    } catch (TSLayerView.InvalidLayerViewStatusException e) {
                        // Skip
                    }
                }
            }
        }

        return cacheSizeMB;
    }

    /**
     * Updates the UI with the selected data size and download estimate data
     *
     * @param sizeEstimate Data returned by the task that estimates the size of the data to be downloaded to user's device based on view window.
     */
    public void updateSelectedDataDownloadEstimate(TSLayerDownloadEstimate sizeEstimate) {
        // While estimating, the fields read as "estimating", but an open popup is not updated and
        // keeps its last values until the final estimate arrives.
        if (sizeEstimate.isTypeInProgress()) {
            // Set status text to estimating
            dataSelected = getString(R.string.cache_frame_estimating);
            downloadTime = getString(R.string.cache_frame_estimating);
        } else {
            // update estimate fields in popup if it's showing
            dataSelected = Utils.getHumanDiskSize(sizeEstimate.getDownloadSizeMB());
            // formatElapsedTime treats its argument as seconds; for example 125 becomes "02:05".
            downloadTime = DateUtils.formatElapsedTime(sizeEstimate.getDownloadTime());

            // popup is null once the popup is closed or dismissed, so only a showing popup
            // receives values.
            if (_popupShowing && popup != null) {
                popup.updateEstimateFields(dataSelected, downloadTime);
            }
        }
    }

    /**
     * Calculates the estimated amount of storage used for saved data and the remaining free space.
     */
    public void updateSavedData() {
        // Set the text fields to show cache size and remaining free space
        dataInstalled = Utils.getHumanDiskSize(getTotalCacheSizeMB());
        storageRemaining = Utils.getHumanDiskSize(getFreeDiskspaceMB());
        // Saved data changed, so any earlier selection estimate is stale and is reset to zero.
        cleanSelectedDataEstimates();
    }

    // CheckableOptionDialog Callback

    @Override
    public void onCheckableOptionResult(Integer dialogTagKey, boolean result, boolean interactionCheck) {

        // dialogTagKey is unboxed by the switch, so a null key throws NullPointerException.
        switch (dialogTagKey) {

            case TILE_LIMIT_TAG:
                // Update tile limit notice user pref to hide.
                if (interactionCheck) {
                    UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
                    userDefaults.setBoolean("ShowTileLimitNotice", false);
                }
                _hintDialogShowing = false;
                break;

            case LEVEL_CHANGED_TAG:
                // Update level changed prompt user pref to hide
                if (interactionCheck) {
                    UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
                    userDefaults.setBoolean("ShowDetailLevelChanged", false);
                }

                // Revert the detail level because the user opted to keep the previous selection.
                if (!result) {
                    // If the revert below comes back through onDetailLevelChanged, this flag makes
                    // that call return without asking again.
                    _preventLevelChangedPopup = true;
                    DetailLevel currentLevel = interactionListener.getCurrentDetailLevel();
                    // There are only two levels, so reverting means switching to the other one.
                    if (currentLevel == DetailLevel.HighDetail) {
                        interactionListener.onChangedDetailLevel(DetailLevel.LowDetail);
                    } else {
                        interactionListener.onChangedDetailLevel(DetailLevel.HighDetail);
                    }
                }
                break;

            default:
                break;
        }
    }

    // INTERFACE callback

    @Override
    public void onReinitializedStorage() {
        // Run this method on UI thread.
        Activity activity = getActivity();
        // Storage callbacks may arrive off the UI thread, so the field is written on the UI
        // thread. Only the field changes; an open popup is not refreshed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                storageRemaining = Utils.getHumanDiskSize(getFreeDiskspaceMB());
            }
        });
    }

    // Save Map Detail Popup Dialog - INTERFACE callbacks

    @Override
    public void onSaveMapDetailPopupClose(int dialogTagKey) {
        // Both close paths clear popup so updateSelectedDataDownloadEstimate stops writing to it.
        _popupShowing = false;
        popup = null;
    }

    @Override
    public void onPopupDismissed() {
        _popupShowing = false;
        popup = null;
    }

    // Detail Level Change

    @Override
    public void onDetailModeSelected(final DetailLevel level) {
        interactionListener.onChangedDetailLevel(level);
    }

    @Override
    public void onClose(boolean doNotShowAgain) {
        // Pass result to user defaults.
        if (doNotShowAgain) {
            UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
            userDefaults.setBoolean("ShowTwoLevelCachePopup", false);
        }

        _detailDialogShowing = false;
    }

    // Private methods

    /**
     * Shows the detail mode selection dialog.
     */
    private void showDetailModeDialog() {

        // Create a new DetailModeDialogFragment and show it.
        DetailLevel currentLevel = interactionListener.getCurrentDetailLevel();
        // Requires basemap, which onCreateView sets.
        DetailModeDialogFragment frag = DetailModeDialogFragment.newInstance(currentLevel, basemap.getLayerID());
        frag.show(getChildFragmentManager(), "DetailMode");

        // Cleared in onClose, or in onWhichUse while the which-use dialog is up.
        _detailDialogShowing = true;
    }

    /**
     * Shows the popup card for the save map action.
     */
    private void showDetailPopup() {

        // Instantiate the popup window.
        popup = new SaveMapDetailPopup(getActivity(),
                info,
                this,
                LEVEL_CHANGED_TAG,
                dataInstalled,
                dataSelected,
                downloadTime,
                storageRemaining,
                basemap.getThumbnailLink(),
                interactionListener.getCurrentDetailLevel());

        // Show the popup.
        popup.showPopup(false);
        // popup is kept so later estimates can update it while it is open.
        _popupShowing = true;
    }

    /**
     * Shows the which use two step dialog.
     *
     * @param fromId Identifies which popup was used to initiate the transaction
     */
    private void showWhichUseDialog(int fromId) {
        WhichUseDialogFragment whichUseDialogFragment = WhichUseDialogFragment.newInstance(fromId);
        whichUseDialogFragment.show(getChildFragmentManager(), "WhichUse");
    }

    /**
     * Prompts the user to confirm the change in detail level.
     */
    public void onDetailLevelChanged() {
        // No prompt while the popup or the detail mode dialog is open. In that case
        // _preventLevelChangedPopup is left set and applies to a later change.
        if (!_popupShowing && !_detailDialogShowing) {

            // Ignore this event once when the popup has been suppressed.
            if (_preventLevelChangedPopup) {
                _preventLevelChangedPopup = false;
                return;
            }

            // Create a dialog and display it to the user.
            String currentLevel;
            String futureLevel;

            DetailLevel currentDetailLevel = interactionListener.getCurrentDetailLevel();
            // The listener already reports the new level, so the previous label is the opposite
            // one. For example, if it reports HighDetail, the message reads Low Detail then High
            // Detail.
            if (currentDetailLevel == DetailLevel.HighDetail) {
                currentLevel = "Low Detail";
                futureLevel = "High Detail";
            } else {
                currentLevel = "High Detail";
                futureLevel = "Low Detail";
            }

            // Prep dialog properties.
            String title = getString(R.string.cache_detail_level_changed_title);
            String message = getString(R.string.cache_detail_level_changed_message, currentLevel, futureLevel);
            String positive = getString(R.string.cache_detail_level_changed_positive);
            String negative = getString(R.string.cache_detail_Level_changed_negative);
            String check = getString(R.string.do_not_show_checkbox_text);

            // Prep dialog instance and show it.
            CheckableOptionDialogFragment checkableOptionDialogFragment = CheckableOptionDialogFragment.newInstance(
                    LEVEL_CHANGED_TAG,
                    title,
                    message,
                    check,
                    positive,
                    negative
            );

            // Show the dialog through the child fragment manager.
            checkableOptionDialogFragment.show(getChildFragmentManager(), "ChangeDetail");

        }
    }

    @Override
    public void onDismissWhichUse(int dialogTag) {
        // A tag of -1, sent when nothing was open, matches no case and re-shows nothing.
        switch (dialogTag) {
            case WHICH_USE_POPUP:
                showDetailPopup();
                break;
            case WHICH_USE_DETAIL_MODE:
                showDetailModeDialog();
                break;
        }
    }

    @Override
    public void onWhichUse() {
        int which = -1;
        // Records which surface was open and clears its flag, so onDismissWhichUse can re-show it.
        // The popup wins if both flags are set.
        if (_popupShowing) {
            _popupShowing = false;
            which = WHICH_USE_POPUP;
        } else if (_detailDialogShowing) {
            _detailDialogShowing = false;
            which = WHICH_USE_DETAIL_MODE;
        }
        showWhichUseDialog(which);
    }

    // End Private Methods


    public interface OnCacheFragmentInteractionListener {

        /**
        * Returns all of the layer views loaded by the map.
        *
        * @return List of TSLayerView's contained in the map
        */
        List<TSLayerView> getAllLayers();

        /**
         * Signals the finish event of the cache frame.
         */
        void onFinishedCaching();

        /**
         * Starts the offline map caching process.
         */
        void onBeginCaching();

        /**
         * Changes the current base map detail level used for downloading map data.
         *
         * @param level The new detail level.
         */
        void onChangedDetailLevel(DetailLevel level);

        /**
         * Returns the current detail level of the current basemap.
         * @return the current detail level
         */
        DetailLevel getCurrentDetailLevel();

        /**
         * Returns the current basemap.
         */
        ONXLayer getCurrentBasemap();
    }
}
