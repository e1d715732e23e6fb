/*
 * Offers a choice between camera and gallery as two tappable rows stacked in an AlertDialog with a
 * Cancel button, and forwards the choice to the parent fragment through ImageSourceDialogListener.
 * Each row is inflated from its own layout; tapping a row notifies the parent and then dismisses,
 * while Cancel dismisses first and then calls cancelPhotoMarkup. The fragment keeps no state, so
 * recreation rebuilds the same dialog.
 */
package com.galrotra.xgps.markupsshare.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import galrotra.xgps.R;

public class ImageSourceDialogFragment extends DialogFragment {

    /**
     * Each method is invoked only when the parent fragment implements this interface.
     */
    public interface ImageSourceDialogListener {
        public void cameraSourceChosen();
        public void gallerySourceChosen();
        public void cancelPhotoMarkup();
    }


    public static ImageSourceDialogFragment newInstance() {
        final ImageSourceDialogFragment result = new ImageSourceDialogFragment();

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated without a parent because both rows are placed into the vertical LinearLayout
        // built below.
        final View photoView = LayoutInflater.from(getActivity()).inflate(R.layout.markup_image_select_photo, null);
        final View galleryView = LayoutInflater.from(getActivity()).inflate(R.layout.markup_image_select_gallery, null);

        ImageView photo = (ImageView)photoView.findViewById(R.id.markup_image_select_photo_image);
        ImageView gallery = (ImageView)galleryView.findViewById(R.id.markup_image_select_gallery_image);

        final LinearLayout imageSelectLayout = new LinearLayout(getActivity());
        imageSelectLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams imageSelectParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Converts 5dp to pixels for the current screen, e.g. a density of 2.0 gives 10 px; the
        // cast truncates any fraction.
        int margins = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        imageSelectParams.setMargins(0,
                margins,
                0,
                margins);
        // Only the camera row gets these params; the gallery row is added with none and takes the
        // LinearLayout defaults, so it has no margins.
        photoView.setLayoutParams(imageSelectParams);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifies before dismissing, so the parent acts on the choice while this fragment
                // is still attached.
                final Fragment fragment = getParentFragment();
                if (fragment != null && fragment instanceof ImageSourceDialogListener) {
                    ((ImageSourceDialogListener)fragment).cameraSourceChosen();
                }
                ImageSourceDialogFragment.this.dismiss();

            }
        });

        galleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Fragment fragment = getParentFragment();
                if (fragment != null && fragment instanceof ImageSourceDialogListener) {
                    ((ImageSourceDialogListener)fragment).gallerySourceChosen();
                }
                ImageSourceDialogFragment.this.dismiss();

            }
        });

        photo.getDrawable();
        gallery.getDrawable();


        // Order of addition puts the camera row above the gallery row.
        imageSelectLayout.addView(photoView);
        imageSelectLayout.addView(galleryView);


        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("PHOTO SOURCE")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // Only the Cancel button calls cancelPhotoMarkup; this handler dismisses first
                    // and then notifies the parent.
                    dialog.dismiss();
                    final Fragment fragment = getParentFragment();
                    if (fragment != null && fragment instanceof ImageSourceDialogListener) {
                      ((ImageSourceDialogListener)fragment).cancelPhotoMarkup();
                    }
                  }
                })
                .setView(imageSelectLayout);

        // Create the AlertDialog
        final Dialog result = builder.create();
        return result;

    }

}
