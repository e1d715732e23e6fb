/*
 * Builds a right-side drawer menu whose buttons ask the host activity to start photo, symbol, line
 * or polygon markups, plus a share button that sends a screenshot of the map. For photo markups,
 * showImageDialog checks the read/write permission; when it is not granted it sets doPhotoMarkup
 * and asks or explains, and onResume checks the permission again to open the image source picker
 * or cancel the markup. The camera or gallery is then launched for a result, which
 * onActivityResult only stores and onResume processes. The picked image is shown in a confirm
 * dialog, and confirming passes its path to the markup sketcher. The camera's output path is kept
 * in imageTempFile and carried across recreation through the saved instance state.
 */
package com.galrotra.xgps.markupsshare;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupSketcher;
import com.briritia.utils.Log;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.PermissionHandler;

import java.io.File;
import java.util.List;
import java.util.UUID;

import galrotra.xgps.R;

public class ONXMarkupsFragment extends Fragment implements ImageSourceDialogFragment.ImageSourceDialogListener, ImageDialogFragment.ImageDialogListener, MessageDialogFragment.MessageDialogListener {


    private static final String TAG = "ONXMarkupsFragment";
    private static final int INVALID_SELECTION_POSITION = -1;

    /**
     * Bundle key under which imageTempFile is saved and restored.
     */
    private static final String TEMP_FILE_KEY = "TempFile";
    private static final String DISPLAYED_CHILD_KEY = "DisplayedChild";
    private static final String SKETCH_CONFIGURATION_KEY = "SketchConfiguration";
    private static final String IMAGE_VIEW_DIALOG_TAG = "ImageViewDialog";
    private static final String IMAGE_SOURCE_DIALOG_TAG = "ImageSourceDialog";
    private static final int POINT_MARKUP_DIALOG = 0;
    private static final int LINE_MARKUP_DIALOG = 1;
    private static final int POLYGON_MARKUP_DIALOG = 2;
    private static final int UNKNOWN_MARKUP_DIALOG = 3;
    /**
     * Dialog id handed to SimpleTextDialogFragment for the dialog shown when read/write permission
     * has been denied for good.
     */
    private static final int READ_WRITE_UNAVAILABLE_DIALOG = 4;

    /**
     * Request codes that tag gallery and camera launches; handleDelayedOnActivityResult ignores
     * results with any other code.
     */
    private static int MARKUPS_GALLERY_ACTIVITY_RESULT = 10;
    private static int MARKUPS_PHOTO_ACTIVITY_RESULT = 20;

    /**
     * Absolute path the camera was told to write to, set in callPhoto before launch; it is used
     * when the camera result carries no data URI.
     */
    private String imageTempFile;
    private OnONXMarkupsFragmentInteractionListener interactionListener;
    private View rootLayout;
    /**
     * The last activity result waiting for onResume to process it, or null when none is pending.
     */
    private ActivityResultHolder resultHolder;
    /**
     * Set while a photo markup waits on the read/write permission; onResume consumes it and
     * onMessageDialogOk checks it before requesting.
     */
    private boolean doPhotoMarkup = false;
    private Drawer drawer;
    private boolean myLocation;

    public static ONXMarkupsFragment newInstance() {
        return new ONXMarkupsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a restored fragment has a saved path; a fresh one starts with imageTempFile null.
        if(savedInstanceState != null) {
            // restore markup fields
            imageTempFile = savedInstanceState.getString(TEMP_FILE_KEY, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save edit markup fields
        outState.putString(TEMP_FILE_KEY, imageTempFile);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the listener, so a wrong host fails here at attach time instead
        // of at the first button tap.
        try {
            interactionListener = (OnONXMarkupsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnONXMarkupsFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to the old activity.
        interactionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = inflater.inflate(R.layout.fragment_onxmarkups, container, false);
        // The menu layout becomes the drawer's custom view, while this empty container is what the
        // fragment returns as its own view and hosts the drawer in its root_view.
        View emptyContainer = inflater.inflate(R.layout.empty_container, container, false);

        // PHOTO/SYMBOL/LINE/POLYGON
        View photoButton = rootLayout.findViewById(R.id.markups_menu_type_photo);
        // Each markup button closes the drawer and asks the host to start that markup type; a
        // button missing from the layout is skipped.
        addClickListenerMarkupStart(photoButton, TSMarkupElementType.TSMarkupPhoto);
        View symbolButton = rootLayout.findViewById(R.id.markups_menu_point_symbol);
        addClickListenerMarkupStart(symbolButton, TSMarkupElementType.TSMarkupSymbol);
        View lineButton = rootLayout.findViewById(R.id.markups_menu_type_line);
        addClickListenerMarkupStart(lineButton, TSMarkupElementType.TSMarkupPolyline);
        View shapeButton = rootLayout.findViewById(R.id.markups_menu_type_polygon);
        addClickListenerMarkupStart(shapeButton, TSMarkupElementType.TSMarkupPolygon);

        View shareButton = rootLayout.findViewById(R.id.markups_menu_type_share);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                UserDefaults defaults = UserDefaults.getInstance(getActivity());
                // With field mode on (false when the default is unset), sharing is replaced by the
                // host's offline maps dialog.
                boolean fieldMode = defaults.getBoolean("kTSFieldModeEnabled", false);
                if (fieldMode) {
                    interactionListener.showOfflineMapsModeOnDialog();
                } else {
                   share();
                }
            }
        });

        drawer = new DrawerBuilder()
                .withActivity(getActivity())
                .withRootView((ViewGroup) emptyContainer.findViewById(R.id.root_view))
                .withCustomView(rootLayout) // set the view
                .withDrawerWidthPx(getResources().getDimensionPixelSize(R.dimen.markups_menu_width)) // set the width of the drawer
                .withDrawerGravity(Gravity.END) // set the gravity of the drawer
                .withOnDrawerListener(DrawerManager.getDefaultListener()) // set the listener from the DrawerManager
                .buildForFragment();
        // Turning off fitsSystemWindows keeps the drawer layout and its slider from padding
        // themselves for the system bars.
        drawer.getDrawerLayout().setFitsSystemWindows(false);
        drawer.getSlider().setFitsSystemWindows(false);

        // Registered with DrawerManager so the markup buttons can close it through
        // DrawerManager.closeRightDrawer().
        DrawerManager.setRightDrawer(drawer);
        return emptyContainer;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first so the check runs once per request; any state other than the
        // three below does nothing further.
        if(doPhotoMarkup) {
            // this value may have been set by a call to showImageDialog()
            doPhotoMarkup = false;
            PermissionHandler permissionHandler = PermissionHandler.getInstance(getActivity());
            PermissionHandler.PermissionState readWriteState = permissionHandler.getReadWritePermission();
            if(readWriteState == PermissionHandler.PermissionState.Granted) {
                // the user has granted the READ_WRITE permission, show the picker
                this.showImageDialog();
            } else if(readWriteState == PermissionHandler.PermissionState.Denied) {
                // try again later
                this.cancelPhotoMarkup();
            } else if(readWriteState == PermissionHandler.PermissionState.DeniedForever) {
                // cancel this markup and subsequent markups
                this.cancelPhotoMarkup();
            }
        }
        // if we had stored a delayed activity result, handle it now
        try {
            // Errors are logged rather than thrown so a bad stored result cannot break the resume.
            handleDelayedOnActivityResult();
        } catch (Exception ex) {
            Log.e(TAG, "handleDelayedOnActivityResult produced " + ex.getMessage());
        }
    }

    /**
     * A null view is ignored; the type is final so each anonymous listener keeps its own markup
     * type.
     */
    private void addClickListenerMarkupStart(View view, final TSMarkupElementType type) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "Clicked " + type.toString());
                    DrawerManager.closeRightDrawer();
                    interactionListener.onActivateMarkups(type);
                }
            });
        }
    }

    @Override
    public void cameraSourceChosen() {
        this.callPhoto();
    }

    @Override
    public void gallerySourceChosen() {
        this.callGallery();
    }

    @Override
    public void cancelPhotoMarkup() {
        // Also used by onResume when permission is still denied; the host is told the markup is
        // cancelled.
        interactionListener.onCancelSaveMarkup();
    }

    private void callGallery(){
        Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);
        gallIntent.setType("image/*");

        startActivityForResult(gallIntent, MARKUPS_GALLERY_ACTIVITY_RESULT);
    }

    private void callPhoto() {
        Log.d(TAG, "callPhoto()");
        // The camera writes the full image to the EXTRA_OUTPUT URI; the path is stored in
        // imageTempFile before launch so the result handler can find the file when no URI comes
        // back.
        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Activity activity = getActivity();

        File image;
        try {
            image = this.getPhotoDirectory();
        } catch (Exception e) {
            // If building the path fails, a toast is shown and no camera is launched.
            Toast.makeText(getActivity(), R.string.photo_file_creation_error, Toast.LENGTH_LONG).show();
            return;
        }

        imageTempFile = image.getAbsolutePath();
        // The FileProvider authority is the package name plus ".provider", so it must match the
        // provider declared for this app.
        Uri uriSavedImage = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", image);

        camIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);

        startActivityForResult(camIntent, MARKUPS_PHOTO_ACTIVITY_RESULT);
    }

    /**
     * Returns a not-yet-created .jpg path in the external DCIM/Camera folder, named by a random
     * UUID so captures do not overwrite each other.
     */
    private File getPhotoDirectory() {
        File myFile = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera/" +
                UUID.randomUUID().toString() + ".jpg");
        return myFile;
    }

    private void showImageViewDialog(String image) {
        Log.d(TAG, "showImageViewDialog path: " + image);
        ImageDialogFragment imageDialogFragment = ImageDialogFragment.newInstance(image);
        // Not cancelable, so a back press or outside tap cannot dismiss it; only its buttons close
        // it.
        imageDialogFragment.setCancelable(false);

        imageDialogFragment.show(getChildFragmentManager(), IMAGE_VIEW_DIALOG_TAG);
    }

    @Override
    public void onImageDialogConfirm(ImageDialogFragment dialog) {
        // Confirming hands the dialog's image path to the current sketcher; with no sketcher
        // active the path is dropped.
        final TSMarkupSketcher sketcher = ONXMarkupManager.getInstance(getActivity()).getMarkupSketcher();
        if (sketcher != null) {
            sketcher.setImagePath(dialog.getImagePath());
        }
    }

    /**
     * Cancelling leaves the markup unchanged.
     */
    @Override
    public void onImageDialogCancel(ImageDialogFragment dialog) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // store the params, the order of the events can be:
        // onActivityResult
        // onResume
        // or:
        // onResume
        // onActivityResult
        resultHolder = new ActivityResultHolder();
        resultHolder.requestCode = requestCode;
        resultHolder.resultCode = resultCode;
        resultHolder.data = data;
    }

    /**
     * Broadcasts a media scan so the captured photo shows up in gallery apps; skipped when the
     * fragment has no activity.
     */
    private void galleryAddPic(String photoPath) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoPath);
        Uri contentUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", f);
        mediaScanIntent.setData(contentUri);
        this.getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Plain copy of onActivityResult's arguments kept until onResume.
     */
    private static class ActivityResultHolder {
        public int requestCode;
        public int resultCode;
        public Intent data;
    }

    private void handleDelayedOnActivityResult() {
        Log.d(TAG, "handleDelayedOnActivityResult()");
        if (resultHolder != null) {
            // extract the params
            int requestCode = resultHolder.requestCode;
            int resultCode = resultHolder.resultCode;
            Intent data = resultHolder.data;
            // delete the holder to prevent executing the same result twice
            resultHolder = null;

            // Results that are not RESULT_OK, such as a cancelled pick, show nothing.
            if (requestCode == MARKUPS_GALLERY_ACTIVITY_RESULT || requestCode == MARKUPS_PHOTO_ACTIVITY_RESULT) {
                // A result with a data URI, as the gallery returns, is shown directly by that URI.
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    Uri selectedImage = data.getData();
                    this.showImageViewDialog(selectedImage.toString());

                } else if (resultCode == Activity.RESULT_OK && imageTempFile != null) {
                    this.showImageViewDialog("file:" + File.separator + File.separator + imageTempFile);
                    this.galleryAddPic(imageTempFile);
                }
            }
        } else {
            Log.d(TAG, "resultHolder null");
        }
    }

    /**
     * Entry point for a photo markup: when the permission is granted it opens the camera or
     * gallery picker; otherwise it sets doPhotoMarkup so onResume checks again once the user
     * returns from the prompt, rationale or settings.
     */
    public void showImageDialog() {
        Log.i(TAG, "showImageDialog");
        PermissionHandler permissionHandler = PermissionHandler.getInstance(getActivity());
        if(permissionHandler.getReadWritePermission() == PermissionHandler.PermissionState.Granted) {
            // the user has previously granted the READ_WRITE permission, show the dialog now
            ImageSourceDialogFragment imageSourceDialog = ImageSourceDialogFragment.newInstance();
            imageSourceDialog.show(getChildFragmentManager(), IMAGE_SOURCE_DIALOG_TAG);
        } else if(permissionHandler.getReadWritePermission() == PermissionHandler.PermissionState.Denied) {
            // request the read/write permission and show an explanation of why it's needed
            this.doPhotoMarkup = true;
            this.showReadWriteRationaleDialog();
        } else if(permissionHandler.getReadWritePermission() == PermissionHandler.PermissionState.DeniedForever) {
            // explain to the user how they can re-enable read/write permission
            this.doPhotoMarkup = true;
            this.showReadWriteUnavailableDialog();
        } else {
            // the user has not yet been asked for read/write permission, ask for it
            // request the permission
            this.doPhotoMarkup = true;
            permissionHandler.requestReadWritePermission();
        }
    }

    @Override
    public void onMessageDialogOk(MessageDialogFragment messageDialogFragment) {
        // The flag limits the permission request to the case where a photo markup is waiting for
        // it.
        if(this.doPhotoMarkup) {
            // we need to ask for READ/WRITE permission to do a photo markup
            // the user tapped the OK button in the rationale dialog, request it now
            PermissionHandler permissionHandler = PermissionHandler.getInstance(getActivity());
            permissionHandler.requestReadWritePermission();
        }
    }

    private void showReadWriteUnavailableDialog() {
        String title = "Read/Write Permission Unavailable";
        String message = "To create photo markups, please grant HUNT permission to access your device's file system.";

        // Uses READ_WRITE_UNAVAILABLE_DIALOG as the dialog id with OK and Not Now buttons.
        SimpleTextDialogFragment simpleTextDialogFragment = SimpleTextDialogFragment.newInstance(READ_WRITE_UNAVAILABLE_DIALOG, title, message, "OK", "Not Now");
        simpleTextDialogFragment.show(this.getChildFragmentManager(), "ReadWriteUnavailable");
    }

    private void showReadWriteRationaleDialog() {
        String title = "Read/Write Permission Required";
        String message = "In order to save your photo, HUNT will need permission to write to your device. If you wish to" +
                "select an existing photo, HUNT will need permission to access your saved photos.";

        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, "Ok");
        messageDialogFragment.show(this.getChildFragmentManager(), "NeedReadWrite");
    }

    /**
     * Logs a share screen view to analytics, then sends the screenshot.
     */
    private void share() {
        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.setScreenName("Share Screen");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // On Android 6.0 and later the explanation dialog appears until the user taps Ok, which
        // stores false so later shares go straight to sendScreenshot; dismissing it another way
        // sends nothing and keeps the flag set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && UserDefaults.getInstance(getActivity()).getBoolean("ExternalAppPermission", true)) {
            String title = getString(R.string.share_permission_title);
            String message = getString(R.string.share_permission_message);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserDefaults.getInstance(getActivity()).setBoolean("ExternalAppPermission", false);
                            sendScreenshot();
                        }
                    }).create().show();
        } else {
           sendScreenshot();
        }
    }

    /**
     * Gets the map bitmap from the host, saves it to a temp file, and shares it through a
     * FileProvider URI; a null bitmap shows an error dialog instead.
     */
    private void sendScreenshot() {
        Bitmap screenshot = interactionListener.getMapScreenshot();
        if (screenshot != null) {
            File screenshotFile = ShareUtils.savePhotoTemp(screenshot, getActivity());
            Activity activity = getActivity();
            // Sharing is skipped if the fragment has lost its activity.
            if (activity != null) {
                Uri screenshotUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", screenshotFile);
                ShareUtils.sendGeneric(screenshotUri, getActivity());
            }
        } else {
            // show dialog saying there could be a low memory issue
            String title = "Screenshot Error";
            String message = "Something went wrong while trying to take a screenshot of your map. " +
                    "Your device may be low on memory.";

            MessageDialogFragment lowMemoryDialog = MessageDialogFragment.newInstance(title, message, "Ok");
            lowMemoryDialog.show(getChildFragmentManager(), "LowMemory");
        }
    }

    /**
     * Contract the host activity must implement, checked in onAttach; this fragment calls it for
     * the map screenshot, to start or cancel markups and to show the offline maps dialog.
     */
    public interface OnONXMarkupsFragmentInteractionListener {
        Bitmap getMapScreenshot();
        void onActivateMarkups(TSMarkupElementType type);
        void onCancelSaveMarkup();
        void showOfflineMapsModeOnDialog();
        List<TSMarkup> getAllMarkups();
        TSMarkup getMarkup();
    }
}
