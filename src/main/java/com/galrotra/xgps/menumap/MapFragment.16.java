package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.GraphicsLayerSketchState;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupSketcher;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSCacheHistory;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerDownloadEstimate;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.regions.ONXUserState;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.coredataloader.CoreDataLoaderDelegate;
import com.galrotra.xgps.dialogs.CheckableOptionDialogFragment;
import com.galrotra.xgps.dialogs.ConversionDecisionDialog;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.dialogs.EnterTextDialogFragment;
import com.galrotra.xgps.dialogs.ExpiredPurchasableDialogFragment;
import com.galrotra.xgps.dialogs.ExpiringTrialDialogFragment;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.dialogs.OverlayDialogFragment;
import com.galrotra.xgps.dialogs.ReportErrorDialog;
import com.galrotra.xgps.dialogs.SelectStateDialogFragment;
import com.galrotra.xgps.dialogs.SelectTrialDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.dialogs.StateListItem;
import com.galrotra.xgps.markupsshare.ONXMarkupManager;
import com.galrotra.xgps.markupsshare.SymbolLoadTask;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.PermissionHandler;
import com.galrotra.xgps.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import galrotra.xgps.R;

public class MapFragment extends Fragment implements TSMapView.ITSMapViewListener,
        MessageDialogFragment.MessageDialogListener, ONXRequestDelegate, ONXRegionsDelegate,
        CoreDataLoaderDelegate, SelectTrialDialogFragment.SelectTrialDialogListener,
        EditableRetryDialog.EditableRetryDialogListener, ITSCacheGeneratorDelegate,
        OnStatusChangedListener, OnPanListener, ONXTrackHelper.TrackHelperInteractionListener,
        ONXPurchaseHelper.ONXPurchaseHelperInitializedListener, SearchTypeController.SearchTypeControllerListener,
        EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener, ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener,
        PurchaseController.PurchaseControllerListener, SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
        ConversionDecisionDialog.ConversionDecisionInteractionListener,
        ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener,
        OverlayDialogFragment.OverlayDialogInteractionListener,
        ImageDialogFragment.ImageDialogListener, ImageSourceDialogFragment.ImageSourceDialogListener,
        ReportErrorDialog.OnReportErrorDialogInteractionListener, CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener, SelectStateDialogFragment.SelectStateDialogListener {

    private static int MARKUPS_GALLERY_ACTIVITY_RESULT = 10;
    private static int MARKUPS_PHOTO_ACTIVITY_RESULT = 20;

    private TextView activeMarkupTitle;

    private GraphicsLayerSketchState graphicsLayerSketchState;

    private TSMapView map;

    private int userID;

    private OnMapFragmentInteractionListener menuListener;
    private String imageTempFile;
    private boolean doPhotoMarkup = false;

    /**
     * Hunt and any non-Basic account may always save maps. A Basic account in another flavor may
     * save only while it has no cache history, which means one saved map at most. A null history
     * counts as empty.
     */
    private boolean shouldAllowCache(){
        if (Utils.getCurrentApp() == AppFlavor.Hunt ||
            getAccountState() != ONXAccountState.ONXBasic) {
            return true;
        }

        List<TSCacheHistory>caches = TSCacheHistory.getCacheHistory(userID);
        // When the limit is hit, the user is told why and nothing is downloaded.
        if(caches != null && caches.size() > 0){
            String title = "Saved Map Limit Reached";
            String message = "You have reached your saved map limit. Delete a saved map to continue or purchase a Premium product for unlimited downloads!";
            showMessageDialog(title, message, "Ok");
            return false;
        } else {
            return true;
        }
    }

    private boolean shouldAllowMarkup(){
        AppFlavor flavor = Utils.getCurrentApp();
        ONXAccountState accountState = getAccountState();

        // These tiers skip every markup limit, whatever the flavor.
        if(accountState == ONXAccountState.ONXPremium ||
           accountState == ONXAccountState.ONXElite ||
           accountState == ONXAccountState.ONXUltimate ){
            return true;
        }

        boolean allow;
        if(flavor == AppFlavor.Hunt) {
            allow = true;
            // The limit counts elements across all markups, not markups. For example, two markups
            // with 1 and 2 elements count as 3.
            List<TSMarkup> markups = getMarkups(true);
            int elementCount = 0;
            for (TSMarkup m : markups) {
                elementCount += m.getElements().size();
            }
            int markupLimit = 50;
            // At the limit this starts the purchase flow instead of allowing the markup. The
            // element that would pass the limit is never created.
            if (elementCount >= markupLimit) {
                menuListener.onBeginPurchaseProcess(null, false);
                allow = false;
            }
        } else if(flavor == AppFlavor.Roam && accountState == ONXAccountState.ONXBasic) {
            allow = true;
            List<TSMarkup> markups = getMarkups(true);
            int elementCount = 0;
            for (TSMarkup m : markups) {
                elementCount += m.getElements().size();
            }
            int markupLimit = 3;
            if (elementCount >= markupLimit) {
                menuListener.onBeginPurchaseProcess(null, false);
                allow = false;
            }
        }  else {
            return true;
        }

        return allow;
    }

    public void manageMarkup(TSMarkup markup, TSMarkupElement element){

        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());
        // The delegate is set before the element is loaded, so callbacks raised during init reach
        // this fragment.
        markupManager.setDelegate(markupManagerDelegate);
        markupManager.initExistingElementInView(getActivity(), map, markup, element);
        // The title and property buttons are read from the manager after init, because they depend
        // on the element just loaded.
        activeMarkupTitle.setText(markupManager.getElementTypeName());
        setMapDisplayState(MapDisplayState.EditMarkup);

        configurePropertyButtons(markupManager.getMarkupSketcher().getSketchType());
    }

    /**
     * Asks whether the changes to the markup should be saved or discarded
     */
    private void showCancelMarkupDialog(){
        String title = "Save Changes?";
        String message = "Would you like to save your changes?";
        // Dialog key 2 tells this save/discard prompt apart from other SimpleTextDialogFragment
        // results.
        SimpleTextDialogFragment cancelMarkupDialog =
                                    SimpleTextDialogFragment.newInstance(2, title, message, "Save", "Discard");
        cancelMarkupDialog.show(getChildFragmentManager(), "CancelMarkup");
    }

    private void showSaveMarkupDialog(){

        ONXMarkupManager markupManager = ONXMarkupManager.getInstance(getActivity());

        String title;
        String markupType;

        switch(markupManager.getMarkupSketcher().getSketchType()){
            case TSMarkupPhoto:     title = "Name this Photo";      markupType = "PHOTO";  break;
            case TSMarkupPolyline:  title = "Name this Line";       markupType = "LINE"; break;
            case TSMarkupPolygon:   title = "Name this Shape";      markupType = "SHAPE"; break;
            case TSMarkupSymbol:    title = "Name this Waypoint";   markupType = "WAYPOINT"; break;
            default:                title = "Name this Markup";     markupType = "MARKUP"; break;
        }

        // The US locale keeps default names the same whatever the device locale. The name is the
        // type word followed by a timestamp in "M/dd/yy, h:mm a" form.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/dd/yy, h:mm a", Locale.US );
        String defaultName = String.format(Locale.US, "%s %s", markupType, simpleDateFormat.format(new Date()));
        // An existing element keeps its own name. Only a new element gets the generated default.
        String currentName = markupManager.getMarkupElement() == null ? defaultName : markupManager.getMarkupElement().getName();

        EnterTextDialogFragment saveMarkupDialog =
                                    EnterTextDialogFragment.newInstance(3, title, currentName, "Save", "Cancel", false);
        saveMarkupDialog.show( getChildFragmentManager(), "SaveMarkup");
    }

    public void showImageDialog(){
        Log.i("MapFragment", "showImageDialog");
        final PermissionHandler permissionHandler = PermissionHandler.getInstance(getActivity());
        //If permission is granted, show the dialog.. Otherwise prompt what they want
        if(permissionHandler.getReadWritePermission() == PermissionHandler.PermissionState.Granted) {
            ImageSourceDialogFragment imageSourceDialog = ImageSourceDialogFragment.newInstance();
            imageSourceDialog.show(getChildFragmentManager(), "ImageSource");
        } else if(permissionHandler.getReadWritePermission() == PermissionHandler.PermissionState.Denied) {
            doPhotoMarkup = true;
            showReadWriteRationaleDialog();
        } else if(permissionHandler.getReadWritePermission() == PermissionHandler.PermissionState.DeniedForever) {
            doPhotoMarkup = true;
            showReadWriteUnavailableDialog();
        } else {
            doPhotoMarkup = true;
            permissionHandler.requestReadWritePermission();
        }
    }

    private void showReadWriteUnavailableDialog(){
        String title = "Read/Write Permission Unavailable";
        String message = "To create photo markups, please grant HUNT permission to access your device's file system.";
        SimpleTextDialogFragment simpleTextDialogFragment = SimpleTextDialogFragment.newInstance(3, title, message, "OK", "Not Now");
        simpleTextDialogFragment.show(getChildFragmentManager(), "ReadWriteUnavailable");
    }

    private void showReadWriteRationaleDialog(){
        String title = "Read/Write Permission Required";
        String message = "In order to save your photo, HUNT will need permission to write to your device. If you wish to select an existing photo, HUNT will need permission to access your saved photos.";
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, "Ok");
        messageDialogFragment.show(getChildFragmentManager(), "NeedReadWrite");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*
            Keep the result of the camera or gallery activity so that it
            can be handled later, once the fragment is ready for it.
         */
        this.resultHolder = new ActivityResultHolder();
        // Only the latest result is kept. A second result that arrives before handling replaces
        // the first.
        resultHolder.requestCode = requestCode;
        resultHolder.resultCode = resultCode;
        resultHolder.data = data;
    }

    // region ImageSourceDialogListener
    @Override
    public void cameraSourceChosen() {
        callPhoto();
    }

    @Override
    public void gallerySourceChosen() {
        callGallery();
    }

    @Override
    public void cancelPhotoMarkup() {
        ONXMarkupManager.getInstance(getActivity()).cancelMarkup();
    }
    // endregion

    //region PhotoMarkups
    // The following code is used to manage the flow of events to create markups.
    /**
     * Handles the activity result that was stored in onActivityResult
     */
    private void handleDelayedOnActivityResult(){
        Log.d("MapFragment", "handleDelayedOnActivityResult()");
        if(resultHolder != null) {
            int requestCode = resultHolder.requestCode;
            int resultCode = resultHolder.resultCode;
            Intent data = resultHolder.data;
            // The holder is cleared before any dialog is shown, so the same result is handled at
            // most once.
            resultHolder = null; //Let's clear it out now.

            // This notice appears only after the first camera capture. The flag defaults to true
            // and is set to false once shown.
            if (requestCode == MARKUPS_PHOTO_ACTIVITY_RESULT &&
                    UserDefaults.getInstance(getActivity()).getBoolean("ShowPhotoMarkupNotice", true)) {
                String title = getString(R.string.notify_photo_markup_title);
                String message = getString(R.string.notify_photo_markup_messages);
                showMessageDialog(title, message, "Ok");
                UserDefaults.getInstance(getActivity()).setBoolean("ShowPhotoMarkupNotice", false);
            }

            if (requestCode == MARKUPS_GALLERY_ACTIVITY_RESULT ||
                    requestCode == MARKUPS_PHOTO_ACTIVITY_RESULT) {
                // A gallery pick returns its image as a content URI in data. It is checked first.
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    //Get the image path out and use it to create the graphic

                    Uri selectedImage = data.getData();
                    showImageViewDialog(selectedImage.toString());

                } else if (resultCode == Activity.RESULT_OK && imageTempFile != null) {
                    //The image path
                    showImageViewDialog("file:" + File.separator + File.separator + imageTempFile);
                    galleryAddPic("file:" + File.separator + File.separator + imageTempFile);
                } else {
                    String title = getString(R.string.share_photo_failed_title);
                    String message = getString(R.string.share_photo_failed_message);
                    showMessageDialog(title, message, getString(R.string.share_photo_failed_button));

                    //Let's clean up markup.
                    ONXMarkupManager.getInstance(getActivity()).cancelMarkup();
                    graphicsLayerSketchState = null;
                }
            }
        } else {
            Log.d("MapFragment", "resultHolder null");
        }
    }


    /**
     * Gets a location for the image using the UUID
     */
    private File getPhotoDirectory(){
        // Each call returns a new UUID name, so a capture never overwrites an earlier photo.
        File myFile = new File(Environment.getExternalStorageDirectory()
                + "/DCIM/Camera/" + UUID.randomUUID().toString() + ".jpg");
        return myFile;
    }

    private void showImageViewDialog(String image){
        Log.d("MapFragment", "showImageViewDialog path: " + image);
        ImageDialogFragment imageDialogFragment = ImageDialogFragment.newInstance(image);
        // The dialog cannot be dismissed by tapping outside. The user must confirm or cancel, so
        // one of the two callbacks below always runs.
        imageDialogFragment.setCancelable(false);
        imageDialogFragment.show(getChildFragmentManager(), "ImageDialog");
    }

    @Override
    public void onImageDialogConfirm(ImageDialogFragment dialog) {
        TSMarkupSketcher sketcher = getSketcher();
        // If no sketcher is active, the chosen image path is dropped.
        if(sketcher != null){
            sketcher.setImagePath(dialog.getImagePath());
        }
    }

    @Override
    public void onImageDialogCancel(ImageDialogFragment dialog) {
        cancelPhotoMarkup();
    }

    /**
     * Starts the gallery intent
     */
    private void callGallery(){
        Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);
        gallIntent.setType("image/*");
        // The pending flag is cleared once an intent is actually launched.
        doPhotoMarkup = false;
        startActivityForResult(gallIntent, MARKUPS_GALLERY_ACTIVITY_RESULT);
    }

    /**
     * Starts the photo intent
     */
    private void callPhoto(){
        Log.d("MapFragment", "callPhoto()");
        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File image;

        try{
            image = getPhotoDirectory();
        } catch (Exception e) {
            // On failure the camera is not started and the markup stays as it is.
            Log.e("MapFragment", e.getMessage());
            return;
        }

        Activity activity = getActivity();
        // The absolute path is kept because the camera result normally carries no URI.
        // handleDelayedOnActivityResult needs this path to find the file.
        imageTempFile = image.getAbsolutePath();

        // The authority must match a FileProvider declared in the manifest. getUriForFile throws
        // if the file lies outside that provider's configured paths.
        Uri uriSavedImage = FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".provider", image);

        camIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);

        doPhotoMarkup = false;
        startActivityForResult(camIntent, MARKUPS_PHOTO_ACTIVITY_RESULT);
    }


    /**
     * Call to ensure the image shows up in gallery
     */
    private void galleryAddPic(String photoPath) {
        Activity activity = getActivity();
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File photoFile = new File(photoPath);
        Uri contentUri = FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".provider", photoFile);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    private void showAttemptIconDownloadDialog(boolean allUnavailable){
        Log.d("MapFragment", "showAttemptIconDownloadDialog");
        String title, message;
        if(allUnavailable){
            title = getString(R.string.no_waypoints_title);
        } else {
            title = getString(R.string.not_all_waypoints_title);
        }

        if(allUnavailable){
            // The app name is inserted into the message so the same strings serve every flavor.
            message = getString(R.string.no_waypoints_message, getString(R.string.app_name));
        } else {
            message = getString(R.string.not_all_waypoints_message, getString(R.string.app_name));
        }
        String checkboxText = getString(R.string.no_waypoints_checkbox);
        String positiveButton = getString(R.string.no_waypoints_positive_button);
        String negativeButton = getString(R.string.no_waypoints_negative_button);

        //Build and show the dialog
        CheckableOptionDialogFragment fragment =
                CheckableOptionDialogFragment.newInstance(1,
                        title, message, checkboxText, positiveButton, negativeButton);
        fragment.show(getChildFragmentManager(), "DownloadWaypoints");
    }

    @Override
    public void onCheckableOptionResult(Integer dialogTagKey, boolean confirmed, boolean checked) {
        // Nothing loads on decline. The checkbox state goes to SymbolLoadTask only when the user
        // confirms.
        if (confirmed) {
            SymbolLoadTask task = new SymbolLoadTask(getActivity(), checked, symbolLoadTaskDelegate);
            task.execute();
        }
    }

    private void exitMarkupMode(){
        setMapDisplayState(MapDisplayState.Full);

        // This clears any photo-markup request left pending by showImageDialog.
        doPhotoMarkup = false;

        DrawerManager.closeRightDrawer();
        DrawerManager.enableLeftDrawer();
    }


    @Override
    public void onReportSuccessfull() {
        String title = "Thank You";
        String message = "Your error has been submitted to our mapping team for review.";
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, "Ok");
        messageDialogFragment.show(getChildFragmentManager(), "ReportSuccess");
    }

    @Override
    public void onReportFailed() {
        //NOOP
    }

    @Override
    public void onSelectStateDialogCancel(SelectStateDialogFragment dialog) {
        //NOOP
    }

    @Override
    public void onStateSelected(Integer dialogTag, StateListItem state, SelectStateDialogFragment dialog) {
        //NOOP
    }

    @Override
    public void onStatesSelected(Integer dialogTag, List<StateListItem> stateListItems, SelectStateDialogFragment dialog) {
        Set<Integer> userStateIds = ONXUserHelper.getInstance().getUserStateIDs(getUserId());
        // If either list is null, no state changes are made and the dialog is still dismissed.
        if(stateListItems != null && userStateIds != null) {
            // This local userID is read from UserDefaults and hides the field of the same name.
            int userID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");

            List<Integer> selectedIDs = new ArrayList<>();

            for(StateListItem item : stateListItems){
                selectedIDs.add(item.getItemID());
            }

            ArrayList<Integer>statesRemoved = new ArrayList<>();
            ArrayList<Integer>statesAdded = new ArrayList<>();

            //Check if user removed any selected states
            if(!selectedIDs.containsAll(userStateIds)){
                for(Integer stateID : userStateIds){
                    if(!selectedIDs.contains(stateID)){
                        ONXUserHelper.getInstance().removeUserState(
                                new ONXUserState(userID, stateID));
                        statesRemoved.add(stateID);
                    }
                }
                // Removals are broadcast before additions, as two separate intents.
                sendRegionChangedBroadcast(statesRemoved, false);
            }

            //Check if user added any states
            if(!userStateIds.containsAll(selectedIDs)){
                for(Integer stateID : selectedIDs){
                    if(!userStateIds.contains(stateID)){
                        ONXUserHelper.getInstance().addUserState(
                                new ONXUserState(userID, stateID));
                        statesAdded.add(stateID);
                    }
                }
                sendRegionChangedBroadcast(statesAdded, true);
            }
        }

        dialog.dismiss();
    }

    private void sendRegionChangedBroadcast(ArrayList<Integer>regionIDs, boolean added){
        // LocalBroadcastManager delivers only to receivers in this process. Receivers read
        // "RegionAdded" to tell the removed list from the added list.
        Intent regionIntent = new Intent("RegionChanged");
        regionIntent.putExtra("RegionAdded", added);
        regionIntent.putExtra("RegionIDs", regionIDs);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(regionIntent);
    }

    //endregion

    /*
        Holds the delayed activity result until it is handled.
     */
    private static class ActivityResultHolder{
        public int requestCode;
        public int resultCode;
        public Intent data;
    }
    /**
     * This is set in onActivityResult and consumed by handleDelayedOnActivityResult.
     */
    private ActivityResultHolder resultHolder;
    private boolean resumed;

    OnMapFragmentInteractionListener getMenuListener(){
        return menuListener;
    }

    public interface OnMapFragmentInteractionListener {
        boolean locationEnabled(boolean checkPermission);

        //Purchase related methods
        boolean checkPurchaseInProgress();

        void onBeginPurchaseProcess(Integer dialogKey, boolean showLoadingAnimation);
        void onUpdateSelectionDownloadEstimate(TSLayerDownloadEstimate layerDownloadEstimate);
        void onSaveMapSuccess();
        void onMapToolbarItemClick(MapToolbarItem mapToolbarItem);
        void onToggleSearch(boolean showSearchBar);
        void onGridZoomLevelChanged();
        void onMenuItemClicked(MenuItem menuItem);
        void onReceivedLocationPoint();
        void onNavTo();
        void setSearchResultFragment(String tag, boolean clear, SpatialReference spatialReference);
        void showMarkupMenuBySketchType(TSMarkupElementType elementType);
        void onMarkupsSyncComplete();
        void onTilesConversionFinished();
        void onAccessUpdated(ONXAccess access, boolean fetchSuccessful);
    }

    int getMarkupConflictDialogResponseTag(){
        return 5;
    }
    int getTrackConflictDialogResponseTag(){
        return 10;
    }

    boolean isMapFragmentResumed() {
        return resumed;
    }

    public TSMapView getMapView(){
        return map;
    }
}
