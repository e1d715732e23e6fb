/*
 * Shows an image file in an AlertDialog with one "Done" button, and after the first successful
 * load swaps the stored path for a PNG copy of the loaded bitmap written to the temp cache
 * directory. onCreate pins the activity to its current orientation and reads the path from
 * arguments or saved state. onCreateDialog builds the view, sets running and starts the
 * asynchronous load; the load callback fills the image view and saves the copy only while running
 * and not yet resized. onDestroyView and onDestroy undo that state, and a parent fragment
 * implementing ImageDialogListener is told of confirmation and reads the result through
 * getImagePath.
 */
package com.galrotra.xgps.markupsshare.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.neotreksgrid.utilities.TSImagesLoader;
import com.briritia.utils.Log;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import galrotra.xgps.R;

public class ImageDialogFragment extends DialogFragment {

  /**
   * The parent fragment of this dialog fragment must
   * implement this interface in order to receive event callbacks.
   */
  public interface ImageDialogListener {
    /**
     * Called from the Done button before the dialog dismisses itself, so the listener can still
     * read getImagePath.
     */
    public void onImageDialogConfirm(ImageDialogFragment dialog);
    public void onImageDialogCancel(ImageDialogFragment dialog);
  }

  /**
   * Used both for the creation arguments and for the saved instance state.
   */
  private static final String IMAGE_URI_PATH_KEY = "ImagePath";
  private static final String IMAGE_RESIZED = "ImageResized";
  private static final String IMAGE_DIALOG = "ImageDialog";

  /**
   * Starts as the path passed to newInstance; once a copy is saved it points at the cached PNG
   * instead.
   */
  private String imagePath;
  /**
   * Saved with the instance state so a recreated dialog shows the cached copy and does not write
   * it again.
   */
  private boolean resized = false;
  private ImageView imageView;

  /**
   * True from onCreateDialog until onDestroyView; the load callback checks it before touching the
   * view or writing a file.
   */
  private boolean running;

  /**
   * The path travels in the arguments bundle, so it is still there when the framework recreates
   * the fragment.
   */
  public static ImageDialogFragment newInstance(String imageUriPath) {
    final ImageDialogFragment result = new ImageDialogFragment();
    final Bundle args = new Bundle();
    args.putString(IMAGE_URI_PATH_KEY, imageUriPath);
    result.setArguments(args);

    return result;
  }

  // Override the Fragment.onCreate() method to restore state information
  @Override
  public void onCreate(Bundle savedInstanceState) {

    // Call through to the super class implementation
    super.onCreate(savedInstanceState);

    // Lock screen orientation to the actual one at the time UI is created
    final Activity activity = getActivity();
    // Any orientation other than landscape, including an undefined one, is pinned as portrait;
    // onDestroy releases the pin.
    final Configuration config = activity.getResources().getConfiguration();
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // Landscape activity
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      // Portrait activity
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    if (getArguments() != null) {
      imagePath = getArguments().getString(IMAGE_URI_PATH_KEY);
    }

    // Check whether this is a re-created fragment
    if (savedInstanceState != null) {
      // Restore the fragment's state here
      imagePath = savedInstanceState.getString(IMAGE_URI_PATH_KEY);
      resized = savedInstanceState.getBoolean(IMAGE_RESIZED, false);
    }

  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Writing the current path rather than the original one keeps the cached copy across
    // recreation.
    savedInstanceState.putString(IMAGE_URI_PATH_KEY, imagePath);
    savedInstanceState.putBoolean(IMAGE_RESIZED, resized);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    final View markupEditorLayout = LayoutInflater.from(getActivity()).inflate(R.layout.markup_image_editor, null);
    imageView = (ImageView)markupEditorLayout.findViewById(R.id.markup_image_editor_image);

    // Use the Builder class for convenient dialog construction
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(imageView)
      .setTitle("Photo Preview")
      .setPositiveButton("Done", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Send the positive button event back to the parent fragment
          final Fragment fragment = getParentFragment();
          // Only a parent fragment is notified; when no parent fragment implements the listener,
          // Done just dismisses.
          if (fragment != null && fragment instanceof ImageDialogListener ) {
            ((ImageDialogListener)fragment).onImageDialogConfirm(ImageDialogFragment.this);
          }
          ImageDialogFragment.this.dismiss();
        }
      });


    // Create the AlertDialog
    final Dialog result = builder.create();

    // Set before the load starts so the completion callback sees the dialog as live.
    running = true;
    displayImage();

    return result;
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // A load that completes after this point neither updates the view nor saves a copy.
    running = false;
    imageView = null;
  }


  @Override
  public void onDestroy() {
    super.onDestroy();

    // Allow screen orientation changes when the dialog fragment is destroyed
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /**
   * Returns the original path until a copy is saved, then the absolute path of the cached PNG.
   */
  public String getImagePath() {
    return imagePath;
  }

  private void displayImage() {


    // With a null path no load starts and the dialog shows an empty image area.
    if (imagePath != null) {

      // Loads through the shared icon loader with a 500 by 500 target size; the result arrives in
      // the listener below, not on return.
      TSImagesLoader.getDefaulIconLoader(getActivity()).loadImage(imagePath, new ImageSize(500,500), new SimpleImageLoadingListener() {
        // Failure and cancellation defer to the base listener, so the view stays empty and the
        // path is unchanged.
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
          super.onLoadingFailed(imageUri, view, failReason);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
          super.onLoadingCancelled(imageUri, view);
        }

        @Override
        public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {

          super.onLoadingComplete(imageUri, view, loadedImage);

          if (running) {

            if(imageView != null) {
              imageView.setImageBitmap(loadedImage);
            }

            final Context context = getActivity();

            // getActivity is null once the fragment is detached, in which case the copy is not
            // saved.
            if ( context != null && !resized) {
              // Save resized image, we don't want to save full-size image for a thumbnail
              final String imagePath = saveResizedImage(imageUri, loadedImage, context);
              // A null result means the write failed; the path and flag stay as they were, so a
              // later load of this dialog tries again.
              if (imagePath != null) {
                ImageDialogFragment.this.imagePath = imagePath;
                resized = true;
              }
            }
          }

        }
      });
    }

  }

  /**
   * Writes the bitmap into the temp cache directory under the source file's name, e.g.
   * "/sdcard/DCIM/a.jpg" becomes "<temp>/a.jpg" holding PNG data, replacing any file already
   * there. Returns the new absolute path, or null when an IOException occurs.
   */
  private String saveResizedImage(String imageUri, Bitmap loadedImage, Context context) {
    OutputStream out = null;
    String newImagePath = null;

    final File imageFile = new File(imageUri);


    try {

      final GetCachePath getCachePath = GetCachePath.getInstance(context);

      // Compress to png to save as much details and color as possible
      final File resizedImageFile = new File(getCachePath.getTempPath(), imageFile.getName());
      out = new FileOutputStream(resizedImageFile);
      // The quality argument has no effect for PNG, which is lossless.
      loadedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.flush();

      newImagePath = resizedImageFile.getAbsolutePath();

    } catch (IOException e) {
      Log.e(IMAGE_DIALOG, e.toString());
    } finally {
      try{
        // Closing in finally releases the stream even when compress or flush throws.
        if (out != null)
          out.close();
      }
      catch(IOException c){

      }

    }

    return newImagePath;
  }
}
