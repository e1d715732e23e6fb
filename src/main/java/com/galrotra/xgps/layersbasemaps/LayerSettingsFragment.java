/*
 * Shows the settings page for one layer or tag data object: its name, description, thumbnail, an
 * on/off switch, a transparency slider, a sublayer list, and buttons to remove it, add it to
 * favorites or buy it. The object and the screen it was opened from arrive through the argument
 * bundle. Layer info, layer views, sublayers and purchase starts are fetched from or reported to
 * the hosting activity through OnLayerSettingsFragmentInteractionListener, which onAttach
 * requires. If the host has no layer info yet, a loading view stays up until a "LayerInfosLoaded"
 * local broadcast lets the page be filled in. Purchases pass through an option list dialog, a
 * one-purchasable dialog and a PurchaseController, and currentPurchasable holds the chosen item
 * across a failure and retry dialog until a success or a cancel clears it.
 */
package com.galrotra.xgps.layersbasemaps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.utils.Log;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.db.ONXDBUserLayer;
import com.galrotra.coredata.db.ONXDBUserTag;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.layer.ONXUserLayer;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.regions.ONXUserState;
import com.galrotra.coredata.tag.ONXTag;
import com.galrotra.coredata.tag.ONXUserTag;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.customviews.SettingsButton;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.dialogs.OnePurchasableDialogFragment;
import com.galrotra.xgps.dialogs.OptionListDialogFragment;
import com.galrotra.xgps.dialogs.OptionListItem;
import com.galrotra.xgps.dialogs.OverlayDialogFragment;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.menumap.MenuItem;
import com.galrotra.xgps.subscription.ONXPurchaseError;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.ONXSublayerInfo;
import com.galrotra.xgps.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import galrotra.xgps.R;
import galrotra.xgps.XgpsActivity;

/**
 * Acts as the callback target for every child dialog it shows through getChildFragmentManager and
 * for the PurchaseController it creates, so dialog results and purchase outcomes all come back to
 * this class.
 */
public class LayerSettingsFragment extends Fragment implements OptionListDialogFragment.OptionListDialogListener, OnePurchasableDialogFragment.OnePurchasableDialogFragmentInteractionListener, PurchaseController.PurchaseControllerListener, EditableRetryDialog.EditableRetryDialogListener, OverlayDialogFragment.OverlayDialogInteractionListener {

    private static final String TAG = "LayerSettingsFragment";
    /**
     * Bundle keys written by newInstance and read back in onCreateView; the two methods must use
     * the same keys.
     */
    private static final String DATA_OBJECT_TAG = "DataID";
    private static final String SOURCE_TAG = "Source";

    /**
     * Child indices of panelFlipper. The index saved in onSaveInstanceState is compared against
     * MAP_DISPLAY when the view is restored.
     */
    private static final int MAP_DISPLAY = 0;
    private static final int SUBLAYER_DISPLAY = 1;
    /**
     * Child indices of mapLabelFlipper: a plain label when the layer has no sublayers, a toggle
     * when it has some.
     */
    private static final int LABEL_DISPLAY = 0;
    private static final int TOGGLE_DISPLAY = 1;
    /**
     * Dialog tags handed to the dialogs and handed back in onOptionSelected, which switches on
     * them.
     */
    private static final int PURCHASE_OR_REMOVE_OPTION_LIST = 0;
    private static final int MULTIPLE_PURCHASABLE_OPTION_LIST = 1;
    /**
     * Item IDs of the two entries in the purchase-or-remove list, matched against
     * option.getItemID() in onOptionSelected.
     */
    private static final int PURCHASE_ID = 0;
    private static final int REMOVE_ID = 1;

    private OnLayerSettingsFragmentInteractionListener interactionListener;
    private View rootLayout;
    /**
     * Read from the arguments in onCreateView. Its owned, selected and tags-enabled flags steer
     * the whole setup, and the switch and sublayer clicks write its selection.
     */
    private ONXDataObject dataObject;
    private ONXTag tag;
    /**
     * Obtained from the host. The sublayer adapter wraps this same list object, so the list is
     * refreshed in place with clear and addAll rather than replaced, which keeps the adapter
     * showing current data.
     */
    private List<ONXSublayerInfo> sublayerInfos;
    private ViewFlipper panelFlipper;
    private RadioGroup radioGroup;
    private SettingsButton mapRadioButton;
    private SeekBar slider;
    private TextView transparencyLabel;
    private TextView availability;
    private SettingsButton sublayerRadioButton;
    private LayerThumbnail mainThumbnail;
    private SwitchCompat activationSwitch;
    private View sublayerLayout;
    private TextView noSublayers;
    private View loading;
    private SublayersListAdapter sublayersListAdapter;
    private View purchaseButton;
    private View removeButton;
    private View expiredButton;
    private View addFavoriteButton;
    /**
     * Taken from the layer view in onCreateView, for non-tag objects only. When true, the sublayer
     * code keeps a single sublayer selected.
     */
    private boolean isGMU;
    /**
     * The sublayer last rendered as selected or last clicked while isGMU is true. The next click
     * on a different sublayer deselects it.
     */
    private ONXSublayerInfo currentGMUSublayerInfo;
    private static final String DISPLAYED_CHILD_KEY = "DisplayedChild";
    /**
     * Created in onDialogResult and kept so that a retry from onEditableDialogResult can call
     * startPurchase again on it.
     */
    private PurchaseController controller;

    /**
     * The item being bought. It is set when a purchase starts, reused by a retry, and cleared on
     * success or on a cancelled retry.
     */
    private ONXPurchasable currentPurchasable;
    private static final String PURCHASE = "Purchase";
    private static final String REMOVE = "Remove from Favorites";
    private static final String PURCHASE_OR_REMOVE_DIALOG = "PurchaseOrRemove";
    private static final String ONE_PURCHASABLE_DIALOG = "OnePurchasableDialog";
    private ViewFlipper mapLabelFlipper;
    private View mapLabel;
    /**
     * Set by setupPageWithLayerInfo. If the layer info only arrives later through
     * layerInfoReceiver, doSetupFromPush and doSetupFromMyLayers have already run while this was
     * still false.
     */
    private boolean hasSublayers;

    /**
     * Set once a retry dialog is shown, so showRetryDialog does not stack a second one on top of
     * it.
     */
    private boolean dialogShowing = false;
    private static final String RETRY_DIALOG_TAG = "RetryDialog";

    public LayerSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the Parcelable data object and the source's integer id into the arguments bundle.
     * Arguments set this way are restored by the framework when it recreates the fragment, and
     * onCreateView reads them back.
     */
    public static LayerSettingsFragment newInstance(ONXDataObject dataObjectId,
                                                    @NonNull LayerSettingsSource source) {
        LayerSettingsFragment fragment = new LayerSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(DATA_OBJECT_TAG, dataObjectId);
        args.putInt(SOURCE_TAG, source.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The source id is turned back into the enum here and decides the title and which doSetup
        // method runs at the end.
        dataObject = args.getParcelable(DATA_OBJECT_TAG);
        LayerSettingsSource source = LayerSettingsSource.fromValue(args.getInt(SOURCE_TAG));

        rootLayout = inflater.inflate(R.layout.fragment_layer_settings, container, false);
        TextView title = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        title.setText(LayerSettingsSource.sourceTitle(source));
        activationSwitch = (SwitchCompat) rootLayout.findViewById(R.id.layer_settings_activation_switch);
        TextView nameText = (TextView) rootLayout.findViewById(R.id.layer_settings_name);
        nameText.setText(dataObject.getName());
        String description = dataObject.getDescription();
        TextView descriptionText = (TextView) rootLayout.findViewById(R.id.layer_settings_description);
        // A null or empty description is replaced by an italic placeholder text.
        if (description == null || description.equals("")) {
            descriptionText.setTypeface(null, Typeface.ITALIC);
            description = "No description available";
        }
        descriptionText.setText(description);
        mainThumbnail = (LayerThumbnail) rootLayout.findViewById(R.id.layer_settings_thumbnail);
        // The switch and thumbnail show as on only when the object is both selected and owned, so
        // a selected object the user doesn't own shows as off.
        if (dataObject.isSelected() && dataObject.isOwned()) {
            mainThumbnail.setSelected(true);
            activationSwitch.setChecked(true);
        } else {
            mainThumbnail.setSelected(false);
            activationSwitch.setChecked(false);
        }

        // The listener is attached after setChecked, so the initial state doesn't trigger it. For
        // an unowned object, a tap starts the purchase flow and forces the switch back off, so the
        // switch can't stay on until the purchase succeeds.
        if (dataObject.isOwned()) {
            activationSwitch.setOnCheckedChangeListener(layerToggleListener);
        } else {
            activationSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchaseProcess();
                    activationSwitch.setChecked(false);
                }
            });
        }

        mainThumbnail.setThumbnailLink(dataObject.getThumbnailLink());

        // Only non-tag objects get a layer view check and a slider. Both the track and the thumb
        // of the slider are tinted with a color parsed from a string resource.
        if (!dataObject.isTagsEnabled()) {
            // interactionListener is available here because onAttach assigns it before
            // onCreateView runs.
            TSLayerView layerView = interactionListener.getLayerView(dataObject.getDataID());
            if (layerView != null) {
                isGMU = layerView.isGMU();
            }
            else {
                isGMU = false;
            }

            slider = (SeekBar) rootLayout.findViewById(R.id.layer_settings_transparency_slider);
            transparencyLabel = (TextView) rootLayout.findViewById(R.id.layer_settings_transparency_label);

            slider.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.parseColor(getString(R.string.app_theme_color_string)), PorterDuff.Mode.SRC_ATOP));
            slider.getThumb().setColorFilter(new PorterDuffColorFilter(Color.parseColor(getString(R.string.app_theme_color_string)), PorterDuff.Mode.SRC_ATOP));
        }

        // Remove reports the object to the host with false and leaves the page.
        removeButton = rootLayout.findViewById(R.id.layer_settings_remove_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Perform Remove / Delete from My Layers Action
                interactionListener.onUpdateDataObject(dataObject, false);
                interactionListener.onBackPressed();
            }
        });

        addFavoriteButton = rootLayout.findViewById(R.id.layer_settings_add_favorite_button);
        expiredButton = rootLayout.findViewById(R.id.layer_settings_expired_button);
        purchaseButton = rootLayout.findViewById(R.id.layer_settings_purchase_button);
        // Opens a "Layer is Expired" option list with Purchase and Remove entries. The choice
        // comes back in onOptionSelected under PURCHASE_OR_REMOVE_OPTION_LIST.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<OptionListItem> options = new ArrayList<>();
                options.add(new OptionListItem(PURCHASE_ID, PURCHASE));
                options.add(new OptionListItem(REMOVE_ID, REMOVE));
                OptionListDialogFragment listDialogFragment = OptionListDialogFragment.newInstance(PURCHASE_OR_REMOVE_OPTION_LIST, "Layer is Expired", null, "Cancel", options);
                listDialogFragment.show(getChildFragmentManager(), PURCHASE_OR_REMOVE_DIALOG);
            }
        });

        View backButton = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onBackPressed();
            }
        });

        loading = rootLayout.findViewById(R.id.loading);

        // Tag objects go to setupPageWithTag. Layer objects are filled in from the host's info if
        // it has any; otherwise the loading view shows until layerInfoReceiver fills the page.
        if (dataObject != null) {
            if (dataObject.isTagsEnabled()) {
                setupPageWithTag();
            } else {
                ONXLayerInfo initialInfo = interactionListener.getLayerInfo(dataObject.getDataID());
                if (initialInfo != null) {
                    setupPageWithLayerInfo(initialInfo);
                } else {
                    loadingStartAnimating();
                }
            }
        } else {
            loadingStartAnimating();
        }

        View mapButton = rootLayout.findViewById(R.id.top_navigation_bar_map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onMenuItemClicked(MenuItem.Map);
            }
        });

        // Some layouts have no radio group, so every radio-group step is skipped when it is
        // missing.
        panelFlipper = (ViewFlipper) rootLayout.findViewById(R.id.layer_settings_view_flipper);
        mapLabelFlipper = (ViewFlipper) rootLayout.findViewById(R.id.layer_settings_map_label_flipper);
        radioGroup = (RadioGroup) rootLayout.findViewById(R.id.layer_settings_radio_group);
        if (radioGroup != null) {
            mapRadioButton = (SettingsButton) rootLayout.findViewById(R.id.layer_settings_map_panel_button);
            sublayerRadioButton = (SettingsButton) rootLayout.findViewById(R.id.layer_settings_sublayer_panel_button);
            // Button clicks go through radioClickListener, which checks the button in its group.
            // The group's change listener below then styles both buttons and flips the panel, so
            // all panel switching runs through one path.
            mapRadioButton.setOnClickListener(radioClickListener);
            sublayerRadioButton.setOnClickListener(radioClickListener);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.layer_settings_map_panel_button) {
                        selectButton(mapRadioButton);
                        deselectButton(sublayerRadioButton);
                        setDisplayedPanelChild(MAP_DISPLAY);
                    } else {
                        selectButton(sublayerRadioButton);
                        deselectButton(mapRadioButton);
                        setDisplayedPanelChild(SUBLAYER_DISPLAY);
                    }
                }
            });
            // Restores the panel saved by onSaveInstanceState by clicking the matching button, so
            // styles and panel stay in step. For example, a saved 1 clicks the sublayer button,
            // the group checks it, and the panel shows child 1. A missing key reads as 0, which
            // means the map panel.
            if (savedInstanceState != null) {
                int displayedChild = savedInstanceState.getInt(DISPLAYED_CHILD_KEY);
                if (displayedChild == MAP_DISPLAY) {
                    mapRadioButton.performClick();
                } else {
                    sublayerRadioButton.performClick();
                }

            } else {
                selectButton(mapRadioButton);
            }
        }

        mapLabel = rootLayout.findViewById(R.id.layer_settings_map_label);
        // Runs last, after every view has been looked up and after setupPageWithLayerInfo if the
        // info was already available. Sources other than Push and MyLayers get no extra setup.
        switch (source) {
            case Push:
                doSetupFromPush();
                break;
            case MyLayers:
                doSetupFromMyLayers();
                break;
            default:
                break;
        }

        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the displayed panel index only when the view and the flipper exist; otherwise
        // nothing is written and a restore falls back to the map panel.
        if (getView() != null && panelFlipper != null) {
            ViewFlipper flipper = (ViewFlipper) getView().findViewById(R.id.layer_settings_view_flipper);
            outState.putInt(DISPLAYED_CHILD_KEY, flipper.getDisplayedChild());
        }
    }

    /**
     * Selected buttons get white text and deselected ones get the theme color, so the two methods
     * together mark which panel is shown.
     */
    private void selectButton(Button button) {
        button.setSelected(true);
        button.setTextColor(Color.WHITE);
    }

    private void deselectButton(Button button) {
        button.setSelected(false);
        button.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_theme_color));
    }

    /**
     * The user id stored under "UserIDKey" keys the database lookups of user layers and user tags.
     */
    private int getUserId() {
        UserDefaults defaults = UserDefaults.getInstance(getActivity());
        return defaults.getInt("UserIDKey");
    }

    private void loadingStartAnimating() {
        loading.setVisibility(View.VISIBLE);
    }

    private void loadingStopAnimating() {
        loading.setVisibility(View.GONE);
    }

    /**
     * Both flipper setters do nothing when the layout has no such flipper.
     */
    private void setDisplayedPanelChild(int displayedChild) {
        if (panelFlipper != null) {
            panelFlipper.setDisplayedChild(displayedChild);
        }
    }

    private void setDisplayedMapLabelChild(int displayedChild) {
        if (mapLabelFlipper != null) {
            mapLabelFlipper.setDisplayedChild(displayedChild);
        }
    }

    /**
     * Called from onCreateView or from layerInfoReceiver, possibly several times. Each call looks
     * up the layer view and sublayers again, rebuilds the adapter, and reattaches the slider
     * listener.
     */
    private void setupPageWithLayerInfo(ONXLayerInfo layerInfo) {

        // Prepare tracker var to track event
        final Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());

        // May be null. The code below treats a null view like an offline one: no alpha sync and no
        // slider changes.
        final TSLayerView layerView = interactionListener.getLayerView(layerInfo.getLayer().getLayerID());

        sublayerInfos = interactionListener.getSublayerInfos(layerInfo.getLayer());

        noSublayers = (TextView) rootLayout.findViewById(R.id.layer_settings_no_sublayers);

        // The sublayer section is used only when the layer allows sublayers and the layout has the
        // no-sublayers text. A non-empty list shows the section; a null or empty list shows the
        // text instead.
        if (layerInfo.getLayer().isShowSublayers()) {
            if (noSublayers != null) {
                if (sublayerInfos != null && sublayerInfos.size() != 0) {
                    hasSublayers = true;
                    sublayerLayout = rootLayout.findViewById(R.id.layer_settings_sublayer_layout);
                    sublayerLayout.setVisibility(View.VISIBLE);

                    ListView sublayerList = (ListView) rootLayout.findViewById(R.id.layer_settings_sublayer_list);
                    sublayersListAdapter = new SublayersListAdapter(getActivity(), sublayerInfos);
                    sublayerList.setAdapter(sublayersListAdapter);
                } else {
                    noSublayers.setVisibility(View.VISIBLE);
                    hasSublayers = false;
                }
            }
        } else {
            hasSublayers = false;
        }

        // With isGMU, selected sublayers are counted first. If two or more are selected, only
        // default sublayers stay selected. If none is selected and the layer is custom-selected,
        // the default sublayers are selected. Exactly one selected is left unchanged.
        if (isGMU && sublayerInfos != null) {
            // Find if there's more than 1 SubLayer selected
            int selectedSublayers = 0;
            for (ONXSublayerInfo subInfo : sublayerInfos) {
                if (subInfo.isSelected()) {
                    selectedSublayers++;
                }
            }

            if (selectedSublayers > 1) {
                 /* Fix the problem in the layers where there's more than 1 sub-layer selected, when a Layer is GMU,
                    we can only turn on the Default sublayer */
                for (ONXSublayerInfo subInfo : sublayerInfos) {
                    if (subInfo.isDefaultSublayer() == false) {
                        subInfo.setIsSelected(false);
                    } else {
                        subInfo.setIsSelected(true);
                    }
                }
            } else if (layerInfo.getLayer().isCustomSelected() && selectedSublayers == 0) {
                // Select the Default Sublayer if no sub-layers are selected
                for (ONXSublayerInfo subInfo : sublayerInfos) {
                    if (subInfo.isDefaultSublayer()) {
                        subInfo.setIsSelected(true);
                    }
                }
            }
        }

        /* Setup slider */
        // Get / Setup opacity values
        int min = (int) layerInfo.getLayer().getMinTransparency();
        int max = (int) layerInfo.getLayer().getMaxTransparency();
        final int range = max - min;

        // Uses the stored user layer if there is one; otherwise a new one is built in memory for
        // this user.
        ONXUserLayer temp = ONXDBUserLayer.getUserLayerWithID(layerInfo.getLayer().getLayerID(), getUserId(), ONXDBHelper.getInstance());
        if (temp == null) {
            temp = new ONXUserLayer(layerInfo.getLayer(), getUserId());
        }

        final ONXUserLayer uLayer = temp;

        // If the layer view is online, sync the stored transparency with its current alpha
        if (layerView != null && !layerView.isOffLine()) {
            // The delta avoids a database write when the transparency derived from the view's
            // alpha matches the stored one apart from rounding. For example, alpha 0.75 gives 25,
            // and a stored value of 25 causes no write.
            double delta = 0.000001f;
            double oldValue = uLayer.getTransparency();
            uLayer.setTransparency(transparencyFromAlpha(layerView.getCurrentAlpha()));
            if (Math.abs(oldValue - uLayer.getTransparency()) >= delta) {
                ONXDBUserLayer.updateUserLayer(getUserId(), uLayer, ONXDBHelper.getInstance());
            }
        }

        slider.setMax(range);
        // The stored transparency is truncated to an int before the minimum is subtracted to give
        // the slider position.
        int sliderProgress = (int) uLayer.getTransparency();
        slider.setProgress(sliderProgress - min);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only the end of a drag acts, so the database write and the analytics event happen
            // once per drag, not at every step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Online: progress plus the minimum gives the transparency, and the alpha follows
                // from it. For example, min 20 and progress 30 give 50%, so alpha 0.5. The view's
                // alpha is set before the transparency is stored.
                if (layerView != null && !layerView.isOffLine()) {
                    float alpha = alphaFromProgress(slider.getProgress(), min);
                    try {
                        layerView.setAlpha(alpha);
                        uLayer.setTransparency(slider.getProgress() + min);

                        // Update Layer on Database
                        ONXDBUserLayer.updateUserLayer(getUserId(), uLayer, ONXDBHelper.getInstance());

                        tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("event")
                            .setAction("Layer Transparency Changed")
                            .setLabel(String.format(Locale.US, "%s transparency: %f", layerView.name(), layerView.currentTransparency()))
                            .build());
                    } catch (TSLayerView.InvalidLayerViewStatusException e) {
                        Log.w(TAG, "Cannot change alpha for the layer", e);
                    }
                } else {
                    // Offline or missing view: a toast is shown and the slider snaps back to the
                    // stored transparency.
                    Toast.makeText(getActivity(), getResources().getString(R.string.layer_offline), Toast.LENGTH_SHORT).show();
                    seekBar.setProgress((int) uLayer.getTransparency() - min);
                    Log.e(TAG, "Failed to load or initialize TSLayerView");
                }
            }
        });

        availability = (TextView) rootLayout.findViewById(R.id.layer_settings_visibility_text);
        // Requires the availability view, which is looked up on the line above.
        updateAvaiabilityText(layerInfo);

    }

    private void setupPageWithTag() {
        // TODO: Implement Tag setup here
    }

    /**
     * Converts a 0 to 1 alpha into a percentage transparency; alpha 0.25 gives 75.
     */
    private double transparencyFromAlpha(float alpha) {
        return 100f - (alpha * 100f);
    }

    /**
     * The inverse of transparencyFromAlpha, with the slider's minimum offset added back. Progress
     * 10 with a minimum of 20 gives 30%, so alpha 0.7.
     */
    private float alphaFromProgress(int progress, int minTransparency) {
        return 1f - ((float) (progress + minTransparency) / 100f);
    }

    /**
     * The order of checks matters: a switched-off layer wins, then a layer outside both the extent
     * and the scale, then each case alone. Only the case where both are unavailable changes the
     * text color.
     */
    private void updateAvaiabilityText(ONXLayerInfo layerInfo) {
        if (!layerInfo.isSelected()) {
            availability.setText(getString(R.string.layer_unavailable_off));
        } else if (!layerInfo.isVisibleForCurrentExtent() && !layerInfo.isVisibleForCurrentScale()) {
            availability.setText(getString(R.string.layer_unavailable_both));
            availability.setTextColor(Color.LTGRAY);
        } else if (!layerInfo.isVisibleForCurrentExtent()) {
            availability.setText(getString(R.string.layer_unavailable_region));
        } else if (!layerInfo.isVisibleForCurrentScale()) {
            availability.setText(getString(R.string.layer_unavailable_zoom));
        } else {
            availability.setText(getString(R.string.layer_available));
        }
    }

    /**
     * Shows the one-time hint overlay while "ShowLayerSettingsHint" is true (true by default);
     * onOverlayDismissed clears the flag. Owned objects get the remove button. Unowned ones have
     * their settings hidden and get the purchase button. The map label shows a label or a toggle
     * depending on hasSublayers.
     */
    private void doSetupFromMyLayers() {
        UserDefaults defaults = UserDefaults.getInstance(getActivity());
        if (defaults.getBoolean("ShowLayerSettingsHint", true)) {
            String hint1 = getString(R.string.layer_settings_overlay_text);
            ArrayList<String> items = new ArrayList<>();
            items.add(hint1);
            OverlayDialogFragment overlayDialogFragment = OverlayDialogFragment.newInstance(Integer.valueOf(1), items);
            overlayDialogFragment.show(getChildFragmentManager(), "Overlay");
        }
        if (dataObject.isOwned()) {
            removeButton.setVisibility(View.VISIBLE);
        } else {
            disableSettings();
            purchaseButton.setVisibility(View.VISIBLE);
        }
        if (!hasSublayers) {
            setDisplayedMapLabelChild(LABEL_DISPLAY);
        } else {
            setDisplayedMapLabelChild(TOGGLE_DISPLAY);
        }
    }

    /**
     * Push source. An owned favorite gets remove; an owned non-favorite gets add-to-favorites. An
     * unowned object has its settings hidden and gets remove if it is a favorite, purchase
     * otherwise. The map label then follows hasSublayers.
     */
    private void doSetupFromPush() {
        if (dataObject.isOwned()) {
            if (dataObject.isFavorite()) {
                removeButton.setVisibility(View.VISIBLE);
            } else {
                addFavoriteButton.setVisibility(View.VISIBLE);
                addFavoriteButton.setVisibility(View.VISIBLE);

                final int userID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
                // Fetched once at setup time and kept by the click handlers below.
                final ONXLayerInfo layerInfo = interactionListener.getLayerInfo(dataObject.getDataID());

                // If the user's states already include the layer's region UID, adding a favorite
                // just reports the object. Otherwise the click first adds a user state for that
                // region, then reports the object with true and leaves the page.
                if (ONXUserHelper.getInstance().getUserStateIDs(userID).contains(layerInfo.getLayer().getRegionUID())) {
                    addFavoriteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            interactionListener.onUpdateDataObject(dataObject, true);
                            interactionListener.onBackPressed();
                        }
                    });
                } else {
                    addFavoriteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Add State to user's Database.
                            ONXUserState state = new ONXUserState(userID, layerInfo.getLayer().getRegionUID().intValue());
                            ONXUserHelper.getInstance().addUserState(state);
                            interactionListener.onUpdateDataObject(dataObject, true);
                            interactionListener.onBackPressed();
                        }
                    });
                }
            }
        } else {
            disableSettings();
            if (dataObject.isFavorite()) {
                removeButton.setVisibility(View.VISIBLE);
            } else {
                purchaseButton.setVisibility(View.VISIBLE);
            }
        }

        if (!hasSublayers) {
            setDisplayedMapLabelChild(LABEL_DISPLAY);
        } else {
            setDisplayedMapLabelChild(TOGGLE_DISPLAY);
        }
    }

    /**
     * Every control is null-checked because they are assigned on different paths. The slider and
     * its label exist only for non-tag objects; the sublayer layout only when sublayers exist;
     * availability only after setupPageWithLayerInfo. onPurchaseSuccess shows them again.
     */
    private void disableSettings() {
        if (slider != null) {
            slider.setVisibility(View.GONE);
            transparencyLabel.setVisibility(View.GONE);
        }
        if (noSublayers != null) {
            noSublayers.setVisibility(View.GONE);
        }
        if (sublayerLayout != null) {
            sublayerLayout.setVisibility(View.GONE);
        }
        if (panelFlipper != null) {
            panelFlipper.setVisibility(View.GONE);
        }
        if (mapLabelFlipper != null) {
            mapLabelFlipper.setVisibility(View.GONE);
        }
        if (availability != null) {
            availability.setVisibility(View.GONE);
        }
    }

    /**
     * The host must implement the listener; otherwise attaching fails with a descriptive
     * ClassCastException. Both local broadcast receivers are registered here and unregistered in
     * onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            interactionListener = (OnLayerSettingsFragmentInteractionListener) activity;
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(purchaseCompleteBroadcastReceiver, new IntentFilter("PurchaseComplete"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(layerInfoReceiver, new IntentFilter("LayerInfosLoaded"));
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLayerSettingsFragmentInteractionListener");
        }
    }

    /**
     * Tells the host, unregisters both receivers, and nulls the listener. layerInfoReceiver and
     * onPurchaseSuccess check for the null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener.onDetachedLayerSettings();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(layerInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(purchaseCompleteBroadcastReceiver);
        interactionListener = null;
    }


    @Override
    public void onOptionListDialogCancel(OptionListDialogFragment dialog) {
    }

    /**
     * Purchase starts the purchase flow and leaves this list open; onDialogResult removes it once
     * a purchase is confirmed. Remove dismisses it, reports the object with false, and leaves the
     * page. The multiple-purchasable tag needs no action here.
     */
    @Override
    public void onOptionSelected(Integer dialogTag, OptionListItem option, OptionListDialogFragment dialog) {
        switch (dialogTag) {
            case PURCHASE_OR_REMOVE_OPTION_LIST: {
                if (option.getItemID() == PURCHASE_ID) {
                    startPurchaseProcess();
                } else if (option.getItemID() == REMOVE_ID) {
                    dialog.dismiss();
                    interactionListener.onUpdateDataObject(dataObject, false);
                    interactionListener.onBackPressed();
                }
                break;
            }

            case MULTIPLE_PURCHASABLE_OPTION_LIST: {
                break;
            }
        }
    }

    // Collects the purchasables for the data object and starts the purchase flow, unless field mode is on.
    private void startPurchaseProcess() {
        // When field mode is on under "kTSFieldModeEnabled", the host's offline-mode dialog is
        // shown and no purchase starts. Under AppFlavor.Roam, a tag object offers only the
        // membership with ID 2 from the database. Every other case uses the purchasables from the
        // host's layer info. A null or empty result shows a toast.
        UserDefaults defaults = UserDefaults.getInstance(getActivity());
        boolean isfieldModeOn = defaults.getBoolean("kTSFieldModeEnabled", false);

        if (isfieldModeOn) {
            interactionListener.showOfflineMapsModeOnDialog();
        } else {
            List<ONXPurchasable> purchasables;

            if (Utils.getCurrentApp() == AppFlavor.Roam) {
                // Tags are sold through a membership in the Roam app.
                if (dataObject.isTagsEnabled()) {
                    purchasables = new ArrayList<>();
                    ONXMembership tagMembership = ONXDBMembership.getMembershipWithMembershipID(2, ONXDBHelper.getInstance());
                    purchasables.add(tagMembership);
                } else {
                    ONXLayerInfo layerInfo = interactionListener.getLayerInfo(dataObject.getDataID());
                    purchasables = layerInfo.getPurchasables();
                }
            } else {
                ONXLayerInfo layerInfo = interactionListener.getLayerInfo(dataObject.getDataID());
                purchasables = layerInfo.getPurchasables();
            }

            if (purchasables != null && purchasables.size() != 0) {
                showOnePurchasableDialog(purchasables);
            } else {
                Toast.makeText(getActivity(), "Layer currently unavailable for purchase", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showOnePurchasableDialog(List<ONXPurchasable> purchasables) {
        // Non-Roam apps start the purchase directly with the first product found.
        if (Utils.getCurrentApp() != AppFlavor.Roam) {
            // Stays -1 when no purchasable in the list is an ONXProduct. For example, a membership
            // with ID 5 followed by a product with ID 12 gives 12.
            int preSelectedId = -1;
            for (ONXPurchasable purchasable : purchasables) {
                if (purchasable instanceof ONXProduct) {
                    preSelectedId = purchasable.getID();
                    break;
                }
            }
            interactionListener.onBeginPurchaseProcess(preSelectedId, false);
        } else {
            // Make sure that the first purchasable is the one selected for the dialog.
            currentPurchasable = purchasables.get(0);
            if (currentPurchasable instanceof ONXProduct) {
                String type = "Product";
                // The dialog gets the product's ID, the type "Product" and its description. Its
                // confirm or cancel comes back through onDialogResult.
                OnePurchasableDialogFragment purchasableDialogFragment = OnePurchasableDialogFragment.newInstance(LayerSettingsFragment.MULTIPLE_PURCHASABLE_OPTION_LIST, currentPurchasable.getID(), type, currentPurchasable.getDesc());
                purchasableDialogFragment.show(getChildFragmentManager(), ONE_PURCHASABLE_DIALOG);
            } else {
                // Continue like normal the User selected a Membership.
                interactionListener.onBeginPurchaseProcess(currentPurchasable.getID(), false);
            }
        }
    }

    /**
     * On confirm, the selected ID is looked up first as a product, then as a membership. A Roam
     * product goes to a new PurchaseController; anything else goes to the host. If neither lookup
     * finds the ID, nothing is started.
     */
    @Override
    public void onDialogResult(Integer dialogTagKey, Integer selectedID, boolean confirm) {
        // Handle the result of the purchasable dialog. If confirm is false it was canceled.
        if (confirm) {
            // Dismiss/Remove PurchaseOrRemove dialog. (containing "Remove from Favorites" and "Purchase" options)
            OptionListDialogFragment purchaseOrRemoveDialog = (OptionListDialogFragment) getChildFragmentManager().findFragmentByTag(PURCHASE_OR_REMOVE_DIALOG);
            if (purchaseOrRemoveDialog != null) {
                getChildFragmentManager().beginTransaction().remove(purchaseOrRemoveDialog).commit();
            }

            // Find if the purchased id belongs to a product.
            currentPurchasable = ONXDBProduct.getProductWithProductID(selectedID, ONXDBHelper.getInstance());
            if (currentPurchasable == null) {
                // if its not a product, search for a membership.
                currentPurchasable = ONXDBMembership.getMembershipWithMembershipID(selectedID, ONXDBHelper.getInstance());
            }
            // Start purchase controller
            controller = new PurchaseController(getActivity(), this, (XgpsActivity) getActivity(), "My Layers");
            if (currentPurchasable != null) {
                // Only start controller if its Products in Roam, else launch the Membership purchase.
                if (Utils.getCurrentApp() == AppFlavor.Roam && currentPurchasable instanceof ONXProduct) {
                    controller.startPurchase(currentPurchasable);
                } else {
                    interactionListener.onBeginPurchaseProcess(currentPurchasable.getID(), false);
                }
            }
        }
    }

    /**
     * Holds a row's looked-up child views. The adapter stores it as the row's tag, so a recycled
     * row skips findViewById.
     */
    private class ViewHolder {
        public LayerThumbnail layerThumbnail;
        public TextView name;
        public View indent1;
        public View indent2;
        public View indent3;
    }

    @Override
    public void onOverlayDismissed(Integer dialogTag) {
        // Turns the hint off so doSetupFromMyLayers doesn't show the overlay again.
        UserDefaults defaults = UserDefaults.getInstance(getActivity());
        defaults.setBoolean("ShowLayerSettingsHint", false);
    }

    /**
     * Undoes disableSettings: hides expired and purchase, and shows remove, the slider, the
     * sublayer section or no-sublayers text, the flippers and availability. It tells the host
     * about the new access. Without sublayers, the sublayer radio button is hidden and the map
     * button is made single-line.
     */
    @Override
    public void onPurchaseSuccess(ONXAccess newAccess) {
        Log.d(TAG, "onPurchaseSuccess");
        expiredButton.setVisibility(View.GONE);
        purchaseButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.VISIBLE);
        transparencyLabel.setVisibility(View.VISIBLE);
        slider.setVisibility(View.VISIBLE);
        if (interactionListener != null) {
            interactionListener.onAccessUpdated(newAccess, true);
        }
        if (hasSublayers && sublayerLayout != null) {
            sublayerLayout.setVisibility(View.VISIBLE);
        } else {
            if (noSublayers != null) {
                noSublayers.setVisibility(View.VISIBLE);
            }
        }
        if (mapLabelFlipper != null) {
            setDisplayedMapLabelChild(hasSublayers == false ? LABEL_DISPLAY : TOGGLE_DISPLAY);
        }
        if (panelFlipper != null) {
            panelFlipper.setVisibility(View.VISIBLE);
        }
        if (!hasSublayers) {
            sublayerRadioButton.setVisibility(View.GONE);
            mapRadioButton.setSingleLine();
        }
        if (availability != null) {
            availability.setVisibility(View.VISIBLE);
        }

        // Cleared so that a later retry confirm has nothing left to buy.
        currentPurchasable = null;
    }

    @Override
    public void onPurchaseFailed(ONXPurchaseError error) {
        String cause;
        // Maps the error cause to a message. Causes not listed get a generic text. The retry
        // dialog uses tag 1, and currentPurchasable is kept so a retry can restart the same
        // purchase.
        switch (error.getCause()) {
            case PurchaseInProgress:
                cause = "Another purchase is already in progress";
                break;
            case SKUNotMatching:
                cause = "Product identifier does not match SKU";
                break;
            case UnknownProduct:
                cause = "Product not found";
                break;
            case AcquireFailed:
                cause = "Failed to acquire product";
                break;
            default:
                cause = "Purchase failed";
                break;
        }
        showRetryDialog("Purchase Failed", cause, 1);
    }

    private void showRetryDialog(String title, String message, Integer dialogTag) {
        EditableRetryDialog retryDialog;
        String retryButtonText = getResources().getString(R.string.retry);
        String cancelButtonText = getResources().getString(R.string.cancel);
        // The dialog is not cancelable, so the user must choose retry or cancel, and the choice
        // comes back through onEditableDialogResult.
        if (dialogShowing == false) {
                retryDialog = EditableRetryDialog.newInstance(title, message, retryButtonText, cancelButtonText, dialogTag);
                retryDialog.setCancelable(false);
                retryDialog.show(getChildFragmentManager(), RETRY_DIALOG_TAG);

            dialogShowing = true;
        }
    }

    @Override
    public void onEditableDialogResult(boolean confirm, Integer dialogTag, EditableRetryDialog dialog) {
        // Retry routes currentPurchasable the same way onDialogResult does: a Roam product goes to
        // the stored controller, anything else to the host. Cancel drops the purchasable.
        if (confirm) {
            if (currentPurchasable != null) {
                // Only start controller if its Products in Roam, else launch the Membership purchase.
                if (Utils.getCurrentApp() == AppFlavor.Roam && currentPurchasable instanceof ONXProduct) {
                    controller.startPurchase(currentPurchasable);
                } else {
                    interactionListener.onBeginPurchaseProcess(currentPurchasable.getID(), false);
                }
            }
        } else {
            currentPurchasable = null;
        }
    }

    /**
     * The contract the hosting activity must fulfil. The fragment owns no layer data; it reads
     * layer info, layer views and sublayers through this interface and reports selection,
     * visibility, favorites and purchases back through it.
     */
    public interface OnLayerSettingsFragmentInteractionListener {
        void onDetachedLayerSettings();

        void onMenuItemClicked(MenuItem itemClicked);

        void onBackPressed();

        TSLayerView getLayerView(int layerID);

        /**
         * May throw when the layer view's state is invalid; layerToggleListener catches the
         * exception and logs it.
         */
        void onLayerSelected(ONXLayer layer, String sublayerKey, boolean isSelected) throws TSLayerView.InvalidLayerViewStatusException;

        ONXLayerInfo getLayerInfo(int layerID);

        List<ONXSublayerInfo> getSublayerInfos(ONXLayer layer);

        void onUpdateDataObject(ONXDataObject dataObject, boolean updateAccess);

        void updateSublayerVisibility(ONXLayerInfo layerInfo,  String key,  boolean isSelected);

        void onBeginPurchaseProcess(Integer purchasableId, boolean inAppBilling);

        void showOfflineMapsModeOnDialog();

        void onAccessUpdated(ONXAccess access, boolean isPurchase);
    }

    /**
     * Assumes the clicked button's direct parent is the RadioGroup. Checking it there fires the
     * group's change listener set in onCreateView.
     */
    private final View.OnClickListener radioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RadioGroup radioGroup = (RadioGroup) view.getParent();
            radioGroup.check(view.getId());
        }
    };

    /**
     * Each broadcast rebuilds the page for a layer object, but only while attached. A null info
     * leaves the loading view up until a later broadcast.
     */
    private BroadcastReceiver layerInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (interactionListener != null) {
                if (dataObject != null && !dataObject.isTagsEnabled()) {
                    ONXLayerInfo info = interactionListener.getLayerInfo(dataObject.getDataID());
                    if (info != null) {
                        setupPageWithLayerInfo(info);
                        loadingStopAnimating();
                    }
                }
            }
        }
    };

    private BroadcastReceiver purchaseCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            extras.getBoolean("PurchaseSuccess");
        }
    };

    /**
     * Writes the object's selection first. Tags: the stored user tag, or a new one for this user,
     * is set with the second argument true. Layers: the user layer is set, the host switches the
     * layer view, and only if that doesn't throw is the info marked. Availability and the
     * thumbnail are updated in either case.
     */
    private CompoundButton.OnCheckedChangeListener layerToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            dataObject.setSelected(isChecked);
            if (dataObject.isTagsEnabled()) {
                ONXUserTag userTag = ONXDBUserTag.getUserTagWithID(dataObject.getDataID(), getUserId(), ONXDBHelper.getInstance());
                if (userTag == null) {
                    userTag = new ONXUserTag(getUserId(), dataObject.getDataID());
                }
                userTag.setSelected(isChecked, true);
            } else {
                ONXLayerInfo layerInfo = interactionListener.getLayerInfo(dataObject.getDataID());
                layerInfo.getUserLayer().setSelected(isChecked, true);

                try {
                    interactionListener.onLayerSelected(layerInfo.getLayer(), null, isChecked);
                    layerInfo.setSelected(isChecked);
                    // Switching the whole layer changes its sublayers' state, so the shared list
                    // is refilled from the host and the adapter redraws, but only when the list
                    // was non-empty and an adapter exists.
                    if (sublayerInfos != null && sublayerInfos.size() > 0) {
                        if (sublayersListAdapter != null) {
                            sublayerInfos.clear();
                            sublayerInfos.addAll(interactionListener.getSublayerInfos(layerInfo.getLayer()));
                            sublayersListAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

                updateAvaiabilityText(layerInfo);
            }
            mainThumbnail.setSelected(isChecked);
        }
    };

    /**
     * Free or purchased, and either not expired or expired but free-only. For example, a
     * purchased, expired, not-free-only layer gives false.
     */
    private boolean isOwned(ONXLayerInfo layerInfo) {
        boolean owned = false;
        if (layerInfo.isFree() || layerInfo.isPurchased()) {
            if (layerInfo.isExpired()) {
                if (layerInfo.isFreeOnly()) {
                    owned = true;
                }
            } else {
                owned = true;
            }
        }
        return owned;
    }

    /**
     * Draws one sublayer per row with indentation by tree level and a thumbnail that shows
     * selection; tapping a row or its thumbnail toggles the sublayer.
     */
    private class SublayersListAdapter extends ArrayAdapter<ONXSublayerInfo> {
        private final Activity context;

        public SublayersListAdapter(Activity context, List<ONXSublayerInfo> values) {
            super(context, R.layout.sublayer_list_item, values);
            this.context = context;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            // Reuses the recycled row and its holder when one is passed in; otherwise inflates a
            // new row without a parent, hence the lint suppression.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.sublayer_list_item, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.layerThumbnail = (LayerThumbnail) rowView.findViewById(R.id.sublayer_list_item_thumbnail);
                viewHolder.name = (TextView) rowView.findViewById(R.id.sublayer_list_item_name);
                viewHolder.indent1 = rowView.findViewById(R.id.sublayer_indent_level_1);
                viewHolder.indent2 = rowView.findViewById(R.id.sublayer_indent_level_2);
                viewHolder.indent3 = rowView.findViewById(R.id.sublayer_indent_level_3);
                rowView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) rowView.getTag();

            final ONXSublayerInfo info = super.getItem(position);

            // A null item counts as level 1. Levels 1 to 3 show that many indent views; for
            // example, level 2 shows the first two. Any other level shows none.
            int treeLevel = 1;
            if (info != null) {
                treeLevel = info.getTreeLevel();
            }

            switch (treeLevel) {
                case 1: {
                    holder.indent1.setVisibility(View.VISIBLE);
                    holder.indent2.setVisibility(View.GONE);
                    holder.indent3.setVisibility(View.GONE);
                    break;
                }
                case 2: {
                    holder.indent1.setVisibility(View.VISIBLE);
                    holder.indent2.setVisibility(View.VISIBLE);
                    holder.indent3.setVisibility(View.GONE);
                    break;
                }
                case 3: {
                    holder.indent1.setVisibility(View.VISIBLE);
                    holder.indent2.setVisibility(View.VISIBLE);
                    holder.indent3.setVisibility(View.VISIBLE);
                    break;
                }
                default: {
                    holder.indent1.setVisibility(View.GONE);
                    holder.indent2.setVisibility(View.GONE);
                    holder.indent3.setVisibility(View.GONE);
                    break;
                }
            }

            if (info != null) {
                holder.layerThumbnail.setThumbnailLink(info.getThumbnailLink());
            }

            if (info != null) {
                holder.name.setText(info.getName());
            }

            // The row and its thumbnail get the same handler, so tapping either one toggles the
            // sublayer.
            setSelectionClickListener(rowView, this, info, position, holder.layerThumbnail);
            setSelectionClickListener(holder.layerThumbnail, this, info, position, holder.layerThumbnail);

            boolean isSelected = false;
            if (info != null) {
                isSelected = info.isSelected();
            }

            // In isGMU mode, rendering a selected row records it as current, so the next click on
            // another row can deselect it.
            if (isSelected) {
                holder.layerThumbnail.setSelected(true);
                if (isGMU) {
                    currentGMUSublayerInfo = info;
                }
            } else {
                holder.layerThumbnail.setSelected(false);
            }

            return rowView;
        }

        private void setSelectionClickListener(
                View view, final ListAdapter adapter, final ONXSublayerInfo info, final int position, final LayerThumbnail layerThumbnail) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ONXLayerInfo layerInfo;
                    boolean selectionBeforeUpdate;

                    Log.d(TAG, "SubLayer clicked: " + position);

                    // Toggles the clicked sublayer. In isGMU mode, the previously current one is
                    // deselected first, so at most one stays on.
                    info.setIsSelected(!info.isSelected());
                    if (isGMU) {
                        // GMU layers keep only one sub-layer selected
                        if (currentGMUSublayerInfo != null && currentGMUSublayerInfo != info) {
                            currentGMUSublayerInfo.setIsSelected(false);
                        }

                        currentGMUSublayerInfo = info;
                    }

                    layerInfo = interactionListener.getLayerInfo(dataObject.getDataID());
                    // Captured before the host updates visibility, so a change in the whole
                    // layer's on/off state can be detected afterwards.
                    selectionBeforeUpdate = dataObject.isSelected();
                    interactionListener.updateSublayerVisibility(layerInfo, info.getKey(), info.isSelected());
                    // The shared list is emptied and refilled from the host, after the object's
                    // selection is copied from the updated layer info.
                    sublayerInfos.clear();

                    // Update the overall visibility of the layer in case a sub-layer was turned on
                    dataObject.setSelected(layerInfo.isSelected());

                    sublayerInfos.addAll(interactionListener.getSublayerInfos(layerInfo.getLayer()));
                    ((BaseAdapter) adapter).notifyDataSetChanged();

                    // Only when a sublayer change flipped the whole layer on or off are the switch
                    // and thumbnails synced.
                    if (selectionBeforeUpdate != dataObject.isSelected()) {
                        boolean selectionAfterUpdate = dataObject.isSelected();

                        if (sublayersListAdapter != null) {
                            sublayersListAdapter.notifyDataSetChanged();
                        }
                        // The listener is detached while the switch is set, so layerToggleListener
                        // does not run and call onLayerSelected again for a change the host
                        // already made.
                        activationSwitch.setOnCheckedChangeListener(null);
                        activationSwitch.setChecked(selectionAfterUpdate);
                        mainThumbnail.setSelected(selectionAfterUpdate);

                        // The clicked row's thumbnail is set to the layer's overall selection as
                        // well.
                        layerThumbnail.setSelected(selectionAfterUpdate);
                        activationSwitch.setOnCheckedChangeListener(layerToggleListener);
                    }
                }
            });
        }
    }
}
