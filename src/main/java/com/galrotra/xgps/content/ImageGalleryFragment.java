/*
 * Shows the device's image library as a thumbnail grid, lets the user take a new photo with a
 * camera app, and offers share, set-as-profile-picture and, for a new photo, save actions through
 * a MediaActionDialogFragment. onResume builds the grid once storage access is granted. It loads
 * image ids and file paths from the internal and external MediaStore tables into a PhotosAdapter,
 * whose rows fetch thumbnails on background LoadThumbnailTasks. Two fields decide which image a
 * dialog action applies to: photoTempFile for a freshly captured photo and selectedImage for a
 * tapped library item. A successful capture or a tap clears the other field. A capture result only
 * raises a flag in onActivityResult; onResume then shows the dialog, and both fields are carried
 * across recreation in the saved instance state.
 */
package com.galrotra.xgps.content;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.xgps.menumap.MenuItem;
import com.galrotra.xgps.utils.PermissionHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import galrotra.xgps.R;

/**
 * A {@link Fragment} subclass that displays a grid of images from the Android image library.
 *
 * Activities that contain this fragment must implement the {@link OnImageGalleryFragmentInteractionListener}
 * interface to handle interaction events.
 * Use the {@link ImageGalleryFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ImageGalleryFragment extends Fragment implements MediaActionDialogFragment.MediaActionDialogListener {

    private static final String TAG = "ImageGalleryFragment";

    // Request codes
    private static final int REQUEST_PHOTO_CAPTURE = 1;

    // Temporary file to store newly taken photo before it is confirmed by user and moved to the gallery
    private File photoTempFile = null;

    // Flag used to display dialog after returning from the camera activity
    private boolean displayPhotoTakenDialog = false;

    // Set once the storage permission has been requested, so a denial does not prompt again on every resume
    private boolean storagePermissionRequested = false;

    // Argument and saved state keys
    private static final String FROM_PROFILE_KEY = "FromProfile";
    /**
     * Keys written in onSaveInstanceState and read back in onCreateView to restore photoTempFile
     * and selectedImage after the fragment is recreated.
     */
    private static final String PHOTO_TEMP_FILE_PATH_KEY = "PhotoTemp";
    private static final String SELECTED_LIBRARY_ITEM = "SelectedItem";

    /**
     * Set in onAttach and cleared in onDetach; the click handlers and setProfilePicture call it
     * without a null check, so they rely on the fragment being attached when they run.
     */
    private OnImageGalleryFragmentInteractionListener interactionListener;

    /**
     * Shared by the login and share callbacks; onActivityResult forwards every request code other
     * than REQUEST_PHOTO_CAPTURE to it, which is how those callbacks receive their results.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Replaced by a new adapter on each setupPhotoGrid call; it stays null while storage
     * permission is missing, and handleSelectedAction checks for that before refreshing.
     */
    private PhotosAdapter photosAdapter;
    /**
     * Library image the action dialog works on when photoTempFile is null; getPhotoUriForAction
     * turns its path into a shareable URI.
     */
    private LibraryImage selectedImage;

    /**
     * Share results are only logged; nothing else reacts to success, cancel or error.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d(TAG, "Canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, String.format("Error: %s", error.toString()));
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d(TAG, "Success!");
        }
    };

    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(TAG, "Facebook login: onSuccess");
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "Facebook login: onCancel");
        }

        @Override
        public void onError(FacebookException e) {
            Log.d(TAG, "Facebook login: onError");
        }
    };


    public ImageGalleryFragment() {
        // Required empty public constructor
    }


    /**
     * Stores fromProfile in the arguments so it survives recreation; setProfilePicture reads it to
     * decide whether to navigate back after the picture is set.
     */
    public static ImageGalleryFragment newInstance(boolean fromProfile) {
        Bundle args = new Bundle();
        args.putBoolean(FROM_PROFILE_KEY, fromProfile);
        ImageGalleryFragment imageGalleryFragment = new ImageGalleryFragment();
        imageGalleryFragment.setArguments(args);
        return imageGalleryFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize FB Manager to allow sharing photos using FB
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

        // The dialog is bound to this fragment, and its callback is registered on the same
        // callbackManager so that results arriving in onActivityResult reach it.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the absolute path is saved, and onCreateView rebuilds the File from it, so a
        // pending camera photo is not lost if the activity is recreated while the camera app is in
        // front.
        if(photoTempFile != null) {
            outState.putString(PHOTO_TEMP_FILE_PATH_KEY, photoTempFile.getAbsolutePath());
        }
        if(selectedImage != null) {
            outState.putParcelable(SELECTED_LIBRARY_ITEM, selectedImage);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            interactionListener = (OnImageGalleryFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnImageGalleryFragmentInteractionListener.");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restoring here, before onResume, means displayPhotoTakenDialog and the dialog actions
        // see the same target file or image as before recreation.
        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey(PHOTO_TEMP_FILE_PATH_KEY)) {
                photoTempFile = new File(savedInstanceState.getString(PHOTO_TEMP_FILE_PATH_KEY));
            }
            if(savedInstanceState.containsKey(SELECTED_LIBRARY_ITEM)) {
                selectedImage = savedInstanceState.getParcelable(SELECTED_LIBRARY_ITEM);
            }
        }

        View rootLayout = inflater.inflate(R.layout.fragment_image_gallery, container, false);

        // Setup top navigation bar title text and button
        View back = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onGoBack();
            }
        });
        TextView title = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        title.setText(getActivity().getResources().getString(R.string.content_my_photos));
        View edit = rootLayout.findViewById(R.id.top_navigation_bar_edit);
        edit.setVisibility(View.GONE);

        // Setup camera button onClick callbacks
        ImageButton camera = (ImageButton) rootLayout.findViewById(R.id.bottom_bar_camera_button);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Camera clicked");
                takePhoto();
            }
        });

        return rootLayout;
    }

    private void setupPhotoGrid() {
        // loadImages queries synchronously on the calling thread, so the grid shows a snapshot
        // taken at this moment; if getView returns null, the adapter is built but not attached to
        // any grid.
        photosAdapter = new PhotosAdapter(getActivity(), loadImages());
        View rootLayout = getView();
        if(rootLayout != null) {
            final GridView imageGrid = (GridView) rootLayout.findViewById(R.id.image_gallery_grid);
            imageGrid.setAdapter(photosAdapter);
            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    photoClicked(parent, view, position, id);
                }
            });

            imageGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Check if we are running under Android 6+ and need to ask for user's permission
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we can display photos
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The flag stops a denial from triggering a new request on every resume. After the
                // permission dialog closes, the next onResume repeats the check and builds the
                // grid if access was granted.
                if (!storagePermissionRequested) {
                    storagePermissionRequested = true;
                    requestPermissions(PermissionHandler.WRITE_EXTERNAL_PERMS, 2);
                }
            } else {
                setupPhotoGrid();
            }
        } else {
            setupPhotoGrid();
        }

        // Runs whether or not the grid was built, so the dialog for a captured photo still appears
        // without storage access.
        displayPhotoTakenDialog();
    }


    /**
     * Merges the internal and external image tables into one list, internal rows first, each
     * ordered by _ID. An empty result gives an empty list, and closing the MergeCursor closes both
     * underlying cursors.
     */
    private List<LibraryImage> loadImages() {
        Cursor internalCursor = getImagesCursor(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        Cursor sdCardCursor = getImagesCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        MergeCursor cursor = new MergeCursor(new Cursor[] {internalCursor, sdCardCursor});
        List<LibraryImage> images = new ArrayList<>();

        if(cursor.moveToFirst()) {
            do {
                images.add(LibraryImage.fromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();
        return images;
    }


    private Cursor getImagesCursor(Uri contentUri) {

        // The projection order matters because LibraryImage.fromCursor reads _ID at index 0 and
        // DATA at index 1.
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        String orderBy = MediaStore.Images.Media._ID;
        // A null selection returns every image row in the table.
        String selection = null;

        Cursor cursor = getActivity().getContentResolver().query(contentUri, columns, selection, null, orderBy);
        return cursor;
    }


    /**
     * Does nothing when the device has no camera or no app handles ACTION_IMAGE_CAPTURE. Otherwise
     * it points the camera app at a new temp file and waits for onActivityResult.
     */
    private void takePhoto() {
        // Make sure that device has camera
        if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Check if we have at least one application that can take photo
            if (camIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Try to prepare file and intent for the photo
                File photoFile;
                try {
                    // Any exception while building the path shows a toast and aborts before
                    // photoTempFile is touched.
                    photoFile = createFileForPhoto();

                } catch (Exception e){
                    // Some error ocurred
                    Toast.makeText(getActivity(), R.string.photo_file_creation_error, Toast.LENGTH_LONG).show();
                    return;
                }

                Activity activity = getActivity();
                // Set before launching so that onActivityResult, the saved state and the dialog
                // actions all know which file the camera app writes.
                photoTempFile = photoFile.getAbsoluteFile();
                // The camera app receives a content URI from this app's FileProvider, whose
                // authority is the package name plus ".provider", rather than a raw file path.
                Uri uriSavedImage = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", photoFile);
                camIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);

                // Start the camera intent
                startActivityForResult(camIntent, REQUEST_PHOTO_CAPTURE);
            }
        }
    }


    private File createFileForPhoto() {
        // The name is a random UUID plus ".jpg" in the external temp directory, so successive
        // captures do not overwrite each other; the File object is built here but nothing is
        // written to disk.
        File image = new File(GetCachePath.getInstance(getActivity()).getExternalTempPath(), UUID.randomUUID().toString() + ".jpg");
        return image;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode:" + requestCode + " resultCode: " + resultCode);

        // Only a successful capture with a known temp file raises the flag. The dialog is shown
        // later from onResume, which runs after this callback when the fragment comes back from
        // the camera app.
        if(requestCode == REQUEST_PHOTO_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if(photoTempFile != null) {
                    // Display context dialog with actions for the taken photo
                    displayPhotoTakenDialog = true;
                    // Clearing the library selection makes getPhotoUriForAction and
                    // onMediaActionCancel treat the dialog as being for the new photo.
                    selectedImage = null;
                }
            }
        } else {
            // Pass other results to the Facebook callback manager
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The flag is cleared before showing, so each capture shows the dialog once, even though
     * onResume calls this on every resume.
     */
    private void displayPhotoTakenDialog() {
        if(displayPhotoTakenDialog) {
            displayPhotoTakenDialog = false;
            // Prepare and dialog onitem click listener and details
            ArrayList<String> options = createDialogOptions(true);

            // Display dialog fragment
            MediaActionDialogFragment mediaActionDialogFragment = MediaActionDialogFragment.newInstance(options);
            mediaActionDialogFragment.show(getChildFragmentManager(), "MediaActionDialog");
        }
    }


    /**
     * Copies the temp photo, under the same UUID name, into the app's images directory and
     * registers the copy with MediaStore.insertImage. It returns the URI string that call gives,
     * or null if the copy reports failure or a FileNotFoundException is thrown. The temp file
     * itself is left in place for the caller to delete.
     */
    private String storePhotoInGallery() {
        String savedPath = null;
        try {
            File fileInImages = new File(GetCachePath.getInstance(getActivity()).getImagesPath(), photoTempFile.getName());
            boolean copySuccess =  TSUtils.copyFile(photoTempFile, fileInImages);
            if(copySuccess) {
                savedPath = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), fileInImages.getAbsolutePath(), null, null);
            }
        } catch (FileNotFoundException fileNotFound) {
            fileNotFound.printStackTrace();
        }
        return savedPath;
    }


    /**
     * Makes the tapped library image the dialog's target by clearing photoTempFile, and offers
     * only the share and profile options.
     */
    private void photoClicked(@SuppressWarnings("unused") AdapterView<?> parent,
                               @SuppressWarnings("unused") View view,
                               int position, @SuppressWarnings("unused") long id) {

        // Prepare dialog viewAction callbacks based on clicked item
        LibraryImage image = photosAdapter.getItem(position);
        photoTempFile = null;
        selectedImage = image;

        // Prepare dialog onitem click listener and details
        ArrayList<String> options = createDialogOptions(false);

        // Display dialog fragment
        MediaActionDialogFragment mediaActionDialogFragment = MediaActionDialogFragment.newInstance(options);
        mediaActionDialogFragment.show(getChildFragmentManager(), "MediaActionDialog");
    }


    /**
     * List order sets the indices handleSelectedAction switches on: 0 share, 1 set as profile
     * picture, 2 save, which is offered only for a taken photo.
     */
    private ArrayList<String> createDialogOptions(boolean forTakenPhoto) {
        ArrayList<String> options = new ArrayList<>();
        options.add(getResources().getString(R.string.share));
        options.add(getResources().getString(R.string.set_as_profile_picture));
        if(forTakenPhoto) {
            options.add(getResources().getString(R.string.save_photo));
        }
        return options;
    }


    /**
     * Sends the image as EXTRA_STREAM together with the share text through a chooser, so the user
     * picks the target app.
     */
    private void sharePhoto(Uri imageUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.share_adventure_text));
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }


    @Override
    public void onItemClick(MediaActionDialogFragment dialog, int itemIndex) {
        Log.d(TAG, "dialogItemClicked: " + itemIndex);
        dialog.dismiss();
        handleSelectedAction(itemIndex);
    }


    @Override
    public void onMediaActionCancel(MediaActionDialogFragment dialog) {
        Log.d(TAG, "dialogItemCancel");

        if(photoTempFile != null) {
            // We cancelled saving photo to the gallery so we can remove it
            photoTempFile.delete();
            photoTempFile = null;
        } else {
            selectedImage = null;
        }
    }


    /**
     * A captured photo takes precedence; otherwise the selected library image's file path is
     * wrapped through the same FileProvider authority as in takePhoto.
     */
    private Uri getPhotoUriForAction() {
        Uri imageUri;
        Activity activity = getActivity();
        if(photoTempFile != null) {
            // Acquire the Uri from our content provider so we can attach it to the intent
            imageUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", photoTempFile);
        } else {
            /// Acquire the Uri from our content provider so we can attach it to the intent
            imageUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", new File(selectedImage.getData()));
        }
        return imageUri;
    }


    /**
     * Index values come from the order built in createDialogOptions.
     */
    private void handleSelectedAction(int actionId) {
        switch(actionId) {
            case 0:
                sharePhoto(getPhotoUriForAction());
                break;
            case 1:
                // Only a photo from the library can be set as profile picture
                if(photoTempFile == null) {
                    setProfilePicture(getPhotoUriForAction());
                }
                break;
            case 2:
                // Save to the gallery and refresh the photos
                if(storePhotoInGallery() == null) {
                    // Keep the taken photo and offer the actions again
                    Toast.makeText(getActivity(), R.string.photo_file_creation_error, Toast.LENGTH_LONG).show();
                    // Raising the flag and calling displayPhotoTakenDialog directly shows the
                    // actions again at once. photoTempFile is left untouched, so a retry uses the
                    // same file.
                    displayPhotoTakenDialog = true;
                    displayPhotoTakenDialog();
                    break;
                }
                // The temp file is deleted only after the copy and MediaStore registration
                // succeeded.
                photoTempFile.delete();
                photoTempFile = null;

                if (photosAdapter == null) {
                    // Without storage access there is no grid to refresh.
                    break;
                }
                // The list the adapter holds is cleared and refilled in place, and
                // notifyDataSetChanged redraws the grid, so the saved photo appears without
                // building a new adapter.
                List<LibraryImage> images = loadImages();
                photosAdapter.getPhotos().clear();
                photosAdapter.getPhotos().addAll(images);
                photosAdapter.notifyDataSetChanged();
                break;
        }
    }


    /**
     * Stores the URI string under "ProfilePictureURI" in UserDefaults and notifies the activity.
     * It navigates back only when the fragment was opened with fromProfile true; with no
     * arguments, it stays on the gallery.
     */
    private void setProfilePicture(Uri uri) {
        UserDefaults.getInstance(getActivity()).setString("ProfilePictureURI", uri.toString());
        interactionListener.onSetNewProfilePicture();

        Bundle args = getArguments();
        if(args != null) {
            boolean fromProfile = args.getBoolean(FROM_PROFILE_KEY);
            if(fromProfile) {
                interactionListener.onGoBack();
            }
        }
    }


    /**
     * Wraps a single bitmap in a one-photo SharePhotoContent as expected by the ShareDialog.
     */
    private SharePhotoContent createFacebookPhotoShareContent(Bitmap image) {
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        return content;
    }


    /**
     * Interface that must be implemented by the activity which uses this fragment
     * to receive the callbacks on user's actions.
     */
    public interface OnImageGalleryFragmentInteractionListener {
        void onMenuItemClicked(MenuItem menuItem);
        void onGoBack();
        void onSetNewProfilePicture();
    }


    /**
     * Passes its list to ArrayAdapter and also keeps the same reference, so edits made through
     * getPhotos change what the grid shows once notifyDataSetChanged is called. Each getView call
     * starts a thumbnail task for its row.
     */
    private static class PhotosAdapter extends ArrayAdapter<LibraryImage> {

        private List<LibraryImage> photos;
        private final Activity context;
        /**
         * When false, getView returns rows without starting thumbnail tasks, so a recycled row
         * keeps whatever bitmap it last showed.
         */
        private boolean loadImages = true;

        public PhotosAdapter(Activity context, List<LibraryImage> values) {
            super(context, R.layout.image_gallery_item, values);
            this.context = context;
            this.photos = values;
        }

        private List<LibraryImage> getPhotos() {
            return photos;
        }

        public void setLoadImages(boolean load) {
            this.loadImages = load;
        }

        public boolean isLoadImages() {
            return loadImages;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.image_gallery_item, null);
                // Setup view holder for more efficient view recycling
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.photo = (ImageView) convertView.findViewById(R.id.image_gallery_image);
                convertView.setTag(viewHolder);
            }
            // Setup data for the row item
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // Cancel previous task if there is one going on
            if(holder.task != null) {
                holder.task.cancel(false);
            }

            // Update async task context and position
            if(!loadImages) {
                Log.d(TAG, "loading images disabled");
            } else {
                LibraryImage model = super.getItem(position);
                // Recorded on the holder so that LoadThumbnailTask can tell whether the recycled
                // row still shows this position when its result arrives.
                holder.position = position;
                holder.task = new LoadThumbnailTask(position, holder, getContext());
                try {
                    // The thread-pool executor loads thumbnails in parallel instead of one by one.
                    // If the pool rejects the task, the error is logged and that row gets no
                    // thumbnail.
                    holder.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getId());
                } catch(RejectedExecutionException rejectedException) {
                    Log.e(TAG, "Executing too many tasks loading thumbnails", rejectedException);
                }
            }
            return convertView;
        }

        /**
         * Attached as the row view's tag and reused with it, so task and position always describe
         * the row's latest binding.
         */
        public static class ViewHolder {
            public ImageView photo;
            public LoadThumbnailTask task;
            public int position;
        }
    }



    /**
     * Fetches the MINI_KIND thumbnail for a MediaStore image id off the main thread and sets it on
     * the row's ImageView. Weak references keep a pending task from holding the activity or row
     * alive.
     */
    private static class LoadThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {

        private static final String TAG = "LoadThumbnailTask";

        private WeakReference<PhotosAdapter.ViewHolder> holderWeakReference;
        private WeakReference<Context> contextWeakReference;
        private int position;

        public LoadThumbnailTask(int position, PhotosAdapter.ViewHolder holder, Context context) {
            this.holderWeakReference = new WeakReference<>(holder);
            this.contextWeakReference = new WeakReference<>(context);
            this.position = position;
        }


        @SuppressWarnings("deprecation")
        @Override
        protected Bitmap doInBackground(Integer... ids) {

            Bitmap bitmap = null;

            if(isCancelled()) {
                Log.d(TAG,"Load task cancelled.");
            }
            Context context = contextWeakReference.get();
            if(context != null) {
                Integer mediumId = ids[0];
                if(mediumId != null) {
                    // getThumbnail blocks this background thread until the thumbnail is read or
                    // generated, and may return null.
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediumId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
            }
            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap thumbnail) {
            // A null thumbnail is still passed to setImageBitmap below, which clears the row's
            // image.
            if(thumbnail == null) {
                Log.d(TAG, "Bitmap is null!");
            }
            PhotosAdapter.ViewHolder holder = holderWeakReference.get();
            if(holder != null) {
                // Only clears the reference when it still points to this task, so a newer task
                // assigned by getView is not lost.
                if(holder.task == this) {
                    holder.task = null;
                }
                // Update image only if it belongs to currently populated ViewHolder
                // ViewHolder gets recycled and populated with new view model
                if(holder.position == position) {
                    holder.photo.setImageBitmap(thumbnail);
                }
            }
        }
    }


    /**
     * Id and file path of one MediaStore image; it is Parcelable so that selectedImage can go into
     * the saved instance state.
     */
    private static class LibraryImage implements Parcelable {
        private int id;
        private String data;

        public LibraryImage(int id, String data) {
            this.id = id;
            this.data = data;
        }

        public int getId() {
            return id;
        }

        public String getData() {
            return data;
        }

        /**
         * Column indices follow the projection order in getImagesCursor: 0 is _ID, 1 is DATA.
         */
        static LibraryImage fromCursor(Cursor cursor) {
            int id = cursor.getInt(0);
            String data = cursor.getString(1);
            return new LibraryImage(id, data);
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other corrupts the restored image.
         */
        public LibraryImage(Parcel in){
            id = in.readInt();
            data = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(data);
        }

        /**
         * Parcelable requires this static CREATOR, which Bundle.getParcelable uses to rebuild a
         * LibraryImage in onCreateView.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public LibraryImage createFromParcel(Parcel in) {
                return new LibraryImage(in);
            }

            @Override
            public LibraryImage[] newArray(int size) {
                return new LibraryImage[size];
            }
        };
    }

}
