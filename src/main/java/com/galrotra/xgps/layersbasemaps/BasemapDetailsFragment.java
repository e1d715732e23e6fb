/*
 * Shows one basemap's name, description and thumbnail, with a switch that marks it as a favorite.
 * The layer ID comes from the arguments set by newInstance, and the layer is looked up for the
 * user ID taken from the host XgpsActivity. Favorites are kept through FavoriteBasemaps; when
 * addFavorite returns false, a dialog lists the current favorites so the user can pick one to
 * replace, or cancel, which turns the switch back off. The host activity must implement
 * OnBasemapDetailsFragmentInteractionListener for the back button.
 */
package com.galrotra.xgps.layersbasemaps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.dialogs.OptionListDialogFragment;
import com.galrotra.xgps.dialogs.OptionListItem;
import com.galrotra.xgps.utilities.TSThumbnailLoader;
import com.galrotra.xgps.utils.Utils;

import java.util.ArrayList;

import galrotra.xgps.R;
import galrotra.xgps.XgpsActivity;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BasemapDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BasemapDetailsFragment extends Fragment implements OptionListDialogFragment.OptionListDialogListener
{
    private final static String LAYER_ID_TAG = "LayerId";

    private OnBasemapDetailsFragmentInteractionListener interactionListener;

    /**
     * A field so the dialog callbacks can reset the switch after onCreateView has returned.
     */
    SwitchCompat toggleFavorite;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment {@link BasemapDetailsFragment}.
     */
    public static BasemapDetailsFragment newInstance(int layerID) {
        BasemapDetailsFragment fragment = new BasemapDetailsFragment();

        Bundle args = new Bundle();
        args.putInt(LAYER_ID_TAG, layerID);
        fragment.setArguments(args);

        return fragment;
    }

    public BasemapDetailsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle b = getArguments();

        String name;
        String description;

        final int layerID = b.getInt(LAYER_ID_TAG);

        // The lookup may return null; name and description then stay null, and the placeholder
        // text and launcher icon are shown.
        ONXLayer layer = ONXUserHelper.getInstance().getLayerWithLayerID(layerID, getUserID(), ONXDBHelper.getInstance());
        name = layer != null ? layer.getServiceName() : null;
        description = layer != null ? layer.getDesc() : null;

        // Inflate the layout for this fragment
        final View rootLayout = inflater.inflate(R.layout.fragment_basemap_details, container, false);

        View menuButton = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onBackPressed();
            }
        });

        TextView title = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        title.setText("Basemap Details");
        TextView nameText = (TextView) rootLayout.findViewById(R.id.basemaps_details_name);
        nameText.setText(name);
        final TextView descriptionText = (TextView) rootLayout.findViewById(R.id.basemaps_details_description);
        // A missing or empty description becomes an italic placeholder.
        if(description == null || description.equals("")) {
            descriptionText.setTypeface(null, Typeface.ITALIC);
            description = "No description available";
        }
        descriptionText.setText(description);

        final float sideLength = getResources().getDimension(R.dimen.detail_page_image_size);
        final ImageView icon = (ImageView) rootLayout.findViewById(R.id.basemaps_details_image);

        // The launcher icon is used when there is no layer or no thumbnail link, and also later if
        // the remote image fails to load.
        if(layer == null || layer.getThumbnailLink() == null || layer.getThumbnailLink().equalsIgnoreCase("")) {
            icon.setImageDrawable(Utils.getRoundedBitmapDrawable(R.mipmap.ic_launcher, sideLength));
        } else {
            TSThumbnailLoader.getDefaulThumbnailLoader(getActivity()).loadRoundedImage(layer.getThumbnailLink(), icon, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    icon.setImageDrawable(Utils.getRoundedBitmapDrawable(R.mipmap.ic_launcher, sideLength));
                }
            });
        }

        toggleFavorite = (SwitchCompat)rootLayout.findViewById(R.id.basemaps_details_favorite_switch);
        final FavoriteBasemaps favoriteBasemaps =  FavoriteBasemaps.getInstance(getActivity());
        // Checked before the listener is attached, so showing an existing favorite does not call
        // addFavorite again.
        if(favoriteBasemaps.containsBasemap(layerID)){
            toggleFavorite.setChecked(true);
        }
        toggleFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked) {
                    // When the add is refused the switch stays on while the dialog is open; cancel
                    // turns it off and a pick retries the add.
                    if(!favoriteBasemaps.addFavorite(layerID)) {
                        showOptionDialog(favoriteBasemaps);
                    }
                } else {
                    favoriteBasemaps.removeFavorite(layerID);
                }
            }
        });
        return rootLayout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            interactionListener = (OnBasemapDetailsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBasemapDetailsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    public interface OnBasemapDetailsFragmentInteractionListener
    {
        void onBackPressed();
    }

    private void showOptionDialog(FavoriteBasemaps favoriteBasemaps)
    {
        ArrayList<OptionListItem> selectedFavorites = new ArrayList<OptionListItem>();
        // Each option carries the layer ID as its item ID, so onOptionSelected can remove the
        // picked favorite by that ID.
        for(ONXLayer layer : favoriteBasemaps.getFavoriteBasemaps()){
            selectedFavorites.add(new OptionListItem(layer.getLayerID(), layer.getServiceName()));
        }

        OptionListDialogFragment optionListDialogFragment = OptionListDialogFragment.newInstance(1, getString(R.string.favorite_basemap_limit_title), getString(R.string.favorite_basemap_limit_message), "Cancel", selectedFavorites);
        optionListDialogFragment.show(getChildFragmentManager(), "SelectedFavorites");
    }

    @Override
    public void onOptionListDialogCancel(OptionListDialogFragment dialog)
    {
        // Unchecking fires the change listener, which calls removeFavorite for this basemap.
        toggleFavorite.setChecked(false);
    }

    @Override
    public void onOptionSelected(Integer dialogTag, OptionListItem option, OptionListDialogFragment dialog)
    {
        // The picked favorite is removed first, so the retried add for this basemap runs after one
        // entry has been freed; the switch stays checked.
        int basemapID = getArguments().getInt(LAYER_ID_TAG);
        FavoriteBasemaps favoriteBasemaps =  FavoriteBasemaps.getInstance(getActivity());
        favoriteBasemaps.removeFavorite(option.getItemID());
        favoriteBasemaps.addFavorite(basemapID);
        dialog.dismiss();
    }

    /**
     * Returns -1 when there is no activity or no user access; the cast throws if the host is not
     * an XgpsActivity.
     */
    private int getUserID()
    {
        XgpsActivity xgpsActivity = (XgpsActivity) getActivity();
        if( xgpsActivity != null ) {
            ONXAccess userAccess = xgpsActivity.getUserAccess();
            if( userAccess != null) {
                return userAccess.getUserID();
            }
        }

        return -1;
    }
}
