package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.dialogs.CheckableOptionDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

/**
 * Main menu fragment
 */
public class MenuFragment extends Fragment
        implements SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
                   CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener {

    /**
     * Dialog tags key
     */
    private static final int USE_SAVED_MAPS_TAG = 0;
    /**
     * Dialog tag keys, passed to each dialog and switched on in the result callbacks. The values
     * must stay distinct.
     */
    private static final int FINISH_TILE_CONVERSION_TAG = 1;

    /**
     * Our listener. The actual listener must be implemented by the parent Activity.
     */
    private OnMenuFragmentInteractionListener menuListener;

    /**
     * User image & name
     */
    private ImageView userImage;
    private TextView userName;

    /**
     * Field Mode switch
     */
    private SwitchCompat fieldMode;

    /**
     * We need access to the Membership/Store item model so it can be removed later
     */
    private MenuItemModel membershipModel;

    /**
     * Root container of all menu items
     */
    private LinearLayout menuItemContainer;

    /**
     * Final list of menu items
     */
    private List<MenuItemModel> menuItems;

    /**
     * Left drawer object
     */
    private Drawer drawer;

    /**
     * Creates a new instance of the fragment
     * @return new instance
     */
    public static MenuFragment newInstance() {
        // Arguments are empty but set, so getArguments() never returns null.
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment instance. This also sets membershipModel, so removeGetMembership
        // can only work after onCreate.
        menuItems = getMenuItemsList(getResources());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // rootLayout is not returned. It becomes the drawer's custom view below.
        View rootLayout = inflater.inflate(R.layout.fragment_menu,
                                           container,
                                           false);
        // This empty container is the fragment's own view; the menu lives inside the drawer.
        View view = inflater.inflate(R.layout.empty_container, container, false);

        // Setup the user's profile
        userImage = (ImageView)rootLayout.findViewById(R.id.menu_user_image);
        userName = (TextView)rootLayout.findViewById(R.id.menu_user_name);
        // Must run after userImage and userName are assigned, since it writes to both.
        updateUserInfo();
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuListener.onMenuItemClicked(MenuItem.UserProfile);
            }
        });

        // Use offline Maps switch
        fieldMode = (SwitchCompat)rootLayout.findViewById(R.id.menu_switch_use_saved_maps);
        // Must run after fieldMode is assigned. It also installs the switch's change listener.
        updateFieldMode();

        // Add the menu items
        menuItemContainer = (LinearLayout)rootLayout.findViewById(R.id.menu_item_container);
        // Rows are built here and rebuilt by fillContainer whenever the list changes.
        if ( menuItems != null ) {
            fillContainer();
        }

        // Setup the left drawer
        drawer = new DrawerBuilder().withActivity(getActivity())
                                    .withCustomView(rootLayout)
                                    .withDrawerGravity(Gravity.START)
                                    .withDrawerWidthPx(
                                            getResources().getDimensionPixelSize(
                                                    R.dimen.left_drawer_width))
                                    .buildForFragment();
        // Shared through DrawerManager so the drawer can be reached outside this fragment.
        DrawerManager.setLeftDrawer(drawer);

        // Register to get notified when the user changes Field Mode in the Settings menu
        SharedPreferences pref = getActivity().getSharedPreferences("UserDefaults",
                                                                     Context.MODE_PRIVATE);
        // The listener is held in a field because SharedPreferences keeps only a weak reference to
        // it.
        pref.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        return view;
    }

    /**
     * Fill up the menu container with menu items
     */
    private void fillContainer() {
        if (menuItemContainer != null && menuItems != null) {
            // Clear first so a rebuild does not duplicate rows.
            menuItemContainer.removeAllViews();

            for(MenuItemModel item : menuItems) {
                View view = getView(item);
                // getView returns null while detached from the activity; those items are skipped,
                // not shown as blanks.
                if (view != null) {
                    menuItemContainer.addView(view);
                }
            }
        }
    }

    /**
     * Create a menu item view
     * @param model menu item model
     * @return menu item view
     */
    private View getView(final MenuItemModel model) {
        View rowView = null;

        if (getActivity() != null) {
            // Rows are inflated fresh on every fill, with no recycling, and no ViewHolder is
            // stored as a tag.
            rowView = getActivity().getLayoutInflater().inflate(R.layout.menu_item_layout, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.menu_item_icon);
            viewHolder.text = (TextView) rowView.findViewById(R.id.menu_item_text);

            viewHolder.icon.setImageResource(model.getIconId());
            viewHolder.text.setText(model.getTitle());
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row can outlive attachment, and onDetach clears the listener.
                    if (menuListener != null) {
                        menuListener.onMenuItemClicked(model.getItemType());
                    }
                }
            });
        }
        return rowView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at attach time if the host activity does not implement the interface.
            menuListener = (OnMenuFragmentInteractionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMenuFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Stop listening for Field Mode changes; onCreateView registers again.
        SharedPreferences pref = getActivity().getSharedPreferences("UserDefaults",
                                                                     Context.MODE_PRIVATE);
        pref.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no activity reference survives detach. Callers that do not check for null
        // must only run while attached.
        menuListener = null;
    }

    /**
     * Removes the Get Membership option
     */
    public void removeGetMembership() {
        if (membershipModel != null && menuItems != null) {
            // MenuItemModel does not override equals, so this removes by reference. A second call
            // finds nothing but still redraws.
            menuItems.remove(membershipModel);
            fillContainer();
        }
    }

    /**
     * Shows the Field Mode Alert
     */
    private void showFieldModeDialog() {
        String title = getString(R.string.toggle_offline_maps_title);
        String content = getString(R.string.toggle_offline_maps_message);
        String checkTitle = getString(R.string.do_not_show_checkbox_text);
        String positive = getString(R.string.toggle_offline_maps_positive_button);
        String negative = getString(R.string.toggle_offline_maps_negative_button);

        CheckableOptionDialogFragment dialog = CheckableOptionDialogFragment.newInstance(
                USE_SAVED_MAPS_TAG, title, content, checkTitle, positive, negative);
        // Not cancelable, so the user must answer. The negative path is what resets the switch.
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), "UseSavedMaps");
    }

    /**
     * Handles the dialog result when the user finished converting tiles from previous version
     * @param dialogTagKey tag key
     * @param positiveResult user's action
     */
    @Override
    public void onSimpleTextDialogResult(Integer dialogTagKey,
                                         boolean positiveResult) {
        // The key is unboxed, so a null key throws.
        switch (dialogTagKey.intValue()) {
            case FINISH_TILE_CONVERSION_TAG: {
                if (positiveResult) {
                    // A negative answer does nothing here. The switch was already reset before the
                    // dialog was shown.
                    menuListener.resumeTilesConversion();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles the dialog result when the user wants to enable/disable Field Mode enhanced
     * and whether to show the Field Mode Alert in the future.
     * @param dialogTagKey tag key
     * @param positiveResult user's action
     * @param checked "Do not show this again" checkbox
     */
    @Override
    public void onCheckableOptionResult(Integer dialogTagKey,
                                        boolean positiveResult,
                                        boolean checked) {
        switch (dialogTagKey.intValue()) {
            case USE_SAVED_MAPS_TAG: {
                // Display notice for offline maps
                if (positiveResult) {
                    // Field Mode is stored only after a positive answer.
                    UserDefaults.getInstance(getActivity())
                                .setBoolean("kTSFieldModeEnabled", true);
                } else {
                    // The switch already shows "on" but the stored flag is still false, so this
                    // reverts it.
                    updateFieldMode();
                }

                // Do not show this alert again
                if (checked) {
                    // "Do not show again" is saved whether the answer was positive or negative.
                    UserDefaults.getInstance(getActivity())
                                .setBoolean("ShowToggleOfflineNotice", false);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the actual listener response about tiles conversion
     * @return whether or not tiles conversion is necessary
     */
    private boolean requiresTileConversion() {
        // Only valid while attached; menuListener is null after onDetach.
        return menuListener.checkTilesConversion();
    }

    /**
     * Creates the final list of menu items
     * @param resources resources used to load the item titles
     * @return list of menu item models
     */
    private List<MenuItemModel> getMenuItemsList(Resources resources) {
        // The list order is the order rows appear in the drawer.
        List<MenuItemModel> items = new ArrayList<>();
        items.add(new MenuItemModel(resources.getString(R.string.menu_map), R.drawable.ic_icon_map,
                MenuItem.Map));
        items.add(new MenuItemModel(resources.getString(R.string.menu_layers),
                R.drawable.ic_icon_layers, MenuItem.Layers));
        items.add(new MenuItemModel(resources.getString(R.string.menu_basemaps),
                R.drawable.ic_icon_basemaps, MenuItem.Basemaps));
        items.add(new MenuItemModel(resources.getString(R.string.menu_my_content),
                R.drawable.ic_icon_my_content, MenuItem.MyContent));
        items.add(new MenuItemModel(resources.getString(R.string.menu_saved_maps),
                R.drawable.ic_icon_save_map, MenuItem.SavedMaps));
        items.add(new MenuItemModel(getString(R.string.menu_facebook_invite),
                R.drawable.ic_refer_a_friend, MenuItem.FacebookInvite));

        // Add this item to have access it later
        membershipModel = new MenuItemModel(resources.getString(R.string.menu_store),
                R.drawable.ic_icon_shop, MenuItem.Store);
        // Kept in a field so removeGetMembership can remove this exact instance.
        items.add(membershipModel);

        // Roam users have access to Private Parcels
        if (Utils.getCurrentApp() == AppFlavor.Roam) {
            // Only the Roam flavor gets this item; it reuses the shop icon.
            items.add(new MenuItemModel(resources.getString(R.string.menu_private_parcels),
                    R.drawable.ic_icon_shop, MenuItem.PrivateParcels));
        }

        items.add(new MenuItemModel(resources.getString(R.string.menu_settings),
                R.drawable.ic_icon_settings, MenuItem.Settings));
        items.add(new MenuItemModel(resources.getString(R.string.menu_help),
                R.drawable.ic_icon_help, MenuItem.Help));
        items.add(new MenuItemModel(resources.getString(R.string.menu_blog),
                R.drawable.ic_icon_blog, MenuItem.Blog));

        return items;
    }

    /**
     * Decides which options to show depending on account state & app flavor
     * @return whether or not to show purchase options
     */
    private boolean showPurchase() {
        // True unless the account is Elite on the Hunt flavor, or Ultimate on any other flavor.
        boolean showPurchase = true;
        int userId = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");

        if (Utils.getCurrentApp() == AppFlavor.Hunt) {
            if (ONXUserHelper.getInstance().getAccountStateForUser(userId) ==
                    ONXAccountState.ONXElite) {
                showPurchase = false;
            }
        } else {
            if (ONXUserHelper.getInstance().getAccountStateForUser(userId) ==
                    ONXAccountState.ONXUltimate) {
                showPurchase = false;
            }
        }

        return showPurchase;
    }

    /**
     * Get user's information. Picture & name
     */
    public void updateUserInfo() {
        // Public, but it needs the views from onCreateView and an attached activity.
        userName.setText(UserDefaults.getInstance(getActivity())
                                     .getString("UserDisplayNameKey"));

        Bitmap finalPicture = getProfilePicture();
        if (finalPicture != null) {
            userImage.setImageBitmap(finalPicture);
        } else {
            userImage.setImageResource(R.drawable.ic_icon_default_profile);
        }
    }
    /**
     * Loads the profile picture scaled to a width of 512, keeping its aspect ratio
     * @return scaled picture, or null if there is none
     */
    private Bitmap getProfilePicture() {
        // Returns null when no URI is stored or the image fails to load with IOException.
        Bitmap finalImage = null;
        // Get the location of the picture
        String getUriImage = UserDefaults.getInstance(getActivity())
                                         .getString("ProfilePictureURI");
        // If the URI is not null, create an actual URI
        if (getUriImage != null) {
            Uri uriImage = Uri.parse(getUriImage);
            // If it is not null, create a image bitmap
            if (uriImage != null) {
                try {
                    Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getActivity()
                                                                          .getContentResolver(),
                                                                          uriImage);
                    int width = 512;
                    // Keeps the aspect ratio, truncated. For example, 1024x768 gives 512x384 and
                    // 1000x333 gives 512x170.
                    int height = (int)(imageBitmap.getHeight() * (512.0/imageBitmap.getWidth()));
                    finalImage = Bitmap.createScaledBitmap(imageBitmap, width, height, true);
                } catch (IOException e) { }
            }
        }

        return finalImage;
    }

    /**
     * Shown when Field Mode is enabled but saved maps still need conversion
     */
    private void showConvertTileDialog() {
        // Keep the ui consistent.
        updateFieldMode();

        // Display the dialog
        String title = getString(R.string.saved_maps_title);
        String content = getString(R.string.finish_saved_maps_conversion_message);
        String positive = getString(R.string.finish_saved_maps_conversion_confirm);
        String negative = getString(R.string.finish_saved_maps_conversion_deny);

        SimpleTextDialogFragment dialog = SimpleTextDialogFragment.newInstance(
                FINISH_TILE_CONVERSION_TAG, title, content, positive, negative);
        // Field Mode stays off on this path. A positive answer only resumes conversion and stores
        // no flag.
        dialog.show(getChildFragmentManager(), "ConvertTiles");
    }

    /**
     * We show a Field Mode confirmation always, except if the user previously disabled it.
     */
    private void updateFieldMode() {
        // Defaults to off when nothing has been stored.
        boolean isFieldMode = UserDefaults.getInstance(getActivity())
                                          .getBoolean("kTSFieldModeEnabled",
                                                  false);
        // Update the switch without triggering the listener
        fieldMode.setOnCheckedChangeListener(null);
        fieldMode.setChecked(isFieldMode);
        // Reattached after setChecked so it reacts only to user toggles, not to this programmatic
        // sync.
        fieldMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on stores the flag directly only when no conversion is needed and the
                // notice is disabled. Otherwise a dialog decides.
                if (isChecked) {
                    // Field mode should be enabled but, maps need conversion first
                    if (requiresTileConversion()) {
                        showConvertTileDialog();
                        // Show field mode alert only if the user did not disable it
                    } else if (UserDefaults.getInstance(getActivity())
                                           .getBoolean("ShowToggleOfflineNotice",
                                                       true)) {
                        showFieldModeDialog();
                        // Don't show the alert
                    } else {
                        UserDefaults.getInstance(getActivity())
                                    .setBoolean("kTSFieldModeEnabled", true);
                    }
                } else {
                    // Turning off is stored at once, with no dialog.
                    UserDefaults.getInstance(getActivity())
                            .setBoolean("kTSFieldModeEnabled", false);
                }
            }
        });
    }

    /**
     * Our listener for menu interactions.
     * For simplicity, the actual menu item clicks are handled by the actual Activity
     */
    public interface OnMenuFragmentInteractionListener {
        /**
         * Called when a menu row or the profile image is tapped.
         */
        void onMenuItemClicked(MenuItem item);
        /**
         * @return user should update the tiles to the new version
         */
        boolean checkTilesConversion();

        /**
         * Called when the user accepted to convert offline maps.
         */
        void resumeTilesConversion();
    }

    /**
     * Holds the menu item view
     */
    public static class ViewHolder {
        /**
         * Unlike MenuListAdapter's holder, this one is never stored as a view tag.
         */
        public ImageView icon;
        public TextView text;
    }

    /**
     * Callback when Field Mode preferences change
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Resyncs the switch when Field Mode changes elsewhere, for example in Settings. The
            // listener swap in updateFieldMode keeps this from reopening dialogs.
            if (key.equals("kTSFieldModeEnabled")) {
                updateFieldMode();
            }
        }
    };
}
