package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.welmelio.sdk.Welmelio;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXProductModel;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXAccessRequest;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.memberships.ONXAcquireMembershipRequest;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.products.ONXAcquireProductRequest;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.regions.ONXRegionsLayer;
import com.galrotra.coredata.regions.ONXRegionsOperationType;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.coredataloader.CoreDataLoaderDelegate;
import com.galrotra.xgps.coredataloader.CoreDataUpdateType;
import com.galrotra.xgps.coredataloader.RequestInfo;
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
import com.galrotra.xgps.dialogs.SelectTrialDialogFragment.PurchasableType;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import galrotra.xgps.R;

public class MapFragment extends Fragment implements
                            TSMapView.ITSMapViewListener,
                            MessageDialogFragment.MessageDialogListener,
                            ONXRequestDelegate,
                            ONXRegionsDelegate,
                            CoreDataLoaderDelegate,
                            SelectTrialDialogFragment.SelectTrialDialogListener,
                            EditableRetryDialog.EditableRetryDialogListener,
                            ITSCacheGeneratorDelegate,
                            OnStatusChangedListener,
                            OnPanListener,
                            ONXTrackHelper.TrackHelperInteractionListener,
                            ONXPurchaseHelper.ONXPurchaseHelperInitializedListener,
                            SearchTypeController.SearchTypeControllerListener,
                            EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener,
                            ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener,
                            PurchaseController.PurchaseControllerListener,
                            SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
                            ConversionDecisionDialog.ConversionDecisionInteractionListener,
                            ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener,
                            OverlayDialogFragment.OverlayDialogInteractionListener,
                            ImageDialogFragment.ImageDialogListener,
                            ImageSourceDialogFragment.ImageSourceDialogListener,
                            ReportErrorDialog.OnReportErrorDialogInteractionListener,
                            CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
                            SelectStateDialogFragment.SelectStateDialogListener {
    private View acquiringTrial;
    private Object trialLock = new Object(); //lock used to make productsTrialHandled and membershipTrialHandled threadsafe.
    private boolean dialogShowing = false;
    private boolean _checkIfCurrentLayersHaveUpdated;
    private boolean _checkifCurrentBasemapHasUpdated;

    private TSMapView map;
    private ONXRegionsLayer regionsLayer;
    private int userID;
    private volatile boolean productsTrialHandled;
    private volatile boolean membershipTrialHandled;
    private volatile ONXAccess userAccess;
    // Prefers the device's GPS position and falls back to the visible map extent. Returns false
    // only when neither is available and no query was sent. Otherwise it returns true once the
    // query for the given operation type has been issued.
    private boolean tryQueryGeometryForTrial(ONXRegionsOperationType operationType) {

        Point currentPosition = map.getCurrentGPSPosition();
        if (currentPosition != null) {

            Log.i("MapFragment", "tryQueryGeometryForTrial(): Checking for trial - current GPS position.");
            regionsLayer.queryInGeometry(currentPosition, EnumSet.of(operationType));

        } else {

            Envelope searchArea = getMapEnvelopeFromExtent();
            if (searchArea == null) {

                Log.i("MapFragment", "tryQueryGeometryForTrial(): Envelope is not available, not checking trial");
                return false;
            }

            Log.i("MapFragment", "tryQueryGeometryForTrial(): Envelope info available.");
            regionsLayer.queryInGeometry(searchArea, EnumSet.of(operationType));
        }

        return true;
    }

    // Returns null when the map is not set yet or its extent cannot be converted to an envelope.
    // Callers treat null as "skip this query".
    private Envelope getMapEnvelopeFromExtent() {

        if (map == null) {
            return null;
        }

        Envelope envelope = TSUtils.polygonToEnvelope(map.getExtent());

        if (envelope == null) {
            Log.i("MapFragment", "getMapEnevelope() is null extent.");
        }

        return envelope;
    }
    // Does nothing until the regions layer has loaded and the map extent can be turned into an
    // envelope. Both layers and bundles are requested in one query.
    private void executeDynamicLayersLoad() {
        Log.d("MapFragment","executeDynamicLayersLoad");
        if( !regionsLayer.isLoaded() ) {
            return;
        }

        Envelope searchArea = getMapEnvelopeFromExtent();
        if (searchArea == null) {
            return;
        }

        Geometry queryGeometry = searchArea;

        // While the grid is visible, its selected tiles are added to the visible extent, so tiles
        // selected outside the current view are still covered.
        if (map.getGRID().isVisible()) {
            queryGeometry = GeometryEngine.union(new Geometry[]{queryGeometry, map.getGRID().getSelectedTilesGeometry()}, map.getSpatialReference());
        }

        regionsLayer.queryInGeometry(queryGeometry, EnumSet.of(ONXRegionsOperationType.ONXRegionsLayerOperationTypeLayers, ONXRegionsOperationType.ONXRegionsLayerOperationTypeBundles));
    }

    // A null ID list clears productsTrialHandled so the trial check can run again. When the user
    // already has access or has used up the trials, the flag is left as it is. Expects nothing of
    // the list's order; only its size and first element are used.
    private void shouldAcquireProductTrial(List<Integer> arrayOfProductsIDs) {

        if( userAccess == null ) {

            //no access yet.
            Log.i("MapFragment", "shouldAcquireProductTrial(): userAccess is null");
            return;
        }

        //check if we need to autocheck for a trial
        if (arrayOfProductsIDs != null) {

            //check user paid product access
            int userPaidProductsCount = 0;
            // Products whose model is one of the three free models do not count as paid access.
            for (ONXProductAccess pa : userAccess.getProductsAccess()) {
                ONXProduct p = pa.getProduct();
                if (p != null
                        && p.getProductModel() != ONXProductModel.ONXProductModelFree
                        && p.getProductModel() != ONXProductModel.ONXProductModelFreeForAccount
                        && p.getProductModel() != ONXProductModel.ONXProductModelFreeForSubscriber)
                    userPaidProductsCount++;
            }

            //return if user has already access to products or if user has already used 3 trials.
            if (userPaidProductsCount > 0 || userAccess.getTrialCount() >= 3)
                return;

            // An empty list passes null to the dialog instead of a list of IDs.
            if (arrayOfProductsIDs.size() == 0) {

                //No products available for the device trial - query the user to choose
                Log.i("MapFragment", "Trial autodetect failed, will present list to user.");
                showSelectTrialDialog(PurchasableType.Product, null, "SelectProductTrialDialogFragment");

            } else if (arrayOfProductsIDs.size() > 1) {

                //More than one product returned - query the user to choose from them.
                Log.i("MapFragment", "Trial autodetect failed, multiple products available, will present list to user.");
                showSelectTrialDialog(PurchasableType.Product, arrayOfProductsIDs, "SelectProductTrialDialogFragment");

            } else {

                //Only one result, automatically begin trial acquisition for that product.
                ONXProduct product = ONXDBProduct.getProductWithProductID(arrayOfProductsIDs.get(0), ONXDBHelper.getInstance());

                Log.i("MapFragment", "Trial autodetect finished, will acquire product: " + (product != null ? product.getName() : "null"));

                // A single ID that is missing from the database or points to a disabled product
                // falls back to the unfiltered selection dialog rather than acquiring it.
                if (product == null || !product.isEnabled()) {
                    showSelectTrialDialog(PurchasableType.Product, null, "SelectProductTrialDialogFragment");
                } else {
                    acquireTrial(product);
                }
            }

        } else {
            setProductsTrialHandled(false);
        }
    }

    // Any membership access at all stops the trial. Unlike products, there is no paid-model filter
    // and no trial-count limit.
    private void shouldAcquireMembershipTrial(List<Integer> arrayOfMembershipsIDs) {
        if( userAccess == null ) {

            //no access yet.
            Log.i("MapFragment","shouldAcquireProductTrial(): userAccess is null");
            return;
        }

        //check if user has membership access
        int userMembershipsCount = userAccess.getMembershipsAccess().size();

        //check if we need to autocheck for a trial
        if (arrayOfMembershipsIDs != null) {

            //return if user has already access to memberships.
            if ( userMembershipsCount > 0) {
                return;
            }

            // With no autodetected membership, a single enabled membership in the database is
            // acquired directly. Zero or several enabled memberships open the selection dialog
            // instead.
            if (arrayOfMembershipsIDs.size() == 0) {

                //No memberships available for the device trial - query the user to choose
                Log.i("MapFragment", "Trial autodetect failed, will present list to user.");
                List<ONXMembership> allMemberships = ONXDBMembership.getMemberships(ONXDBHelper.getInstance());
                List<ONXMembership> enabledMemberships = new ArrayList<>();
                for(ONXMembership m : allMemberships) {
                    if( m.isEnabled() ) enabledMemberships.add(m);
                }

                if( enabledMemberships.size() == 1 ) {
                    acquireTrial(enabledMemberships.get(0));
                } else {
                    showSelectTrialDialog(PurchasableType.Membership, null, "SelectMembershipTrialDialogFragment");
                }

            } else if (arrayOfMembershipsIDs.size() > 1) {

                //More than one membership returned - query the user to choose from them.
                Log.i("MapFragment", "Trial autodetect failed, multiple products available, will present list to user.");
                showSelectTrialDialog(PurchasableType.Membership, arrayOfMembershipsIDs, "SelectMembershipTrialDialogFragment");

            } else {

                //Only one result, automatically begin trial acquisition for that membership.
                ONXMembership membership = ONXDBMembership.getMembershipWithMembershipID(arrayOfMembershipsIDs.get(0), ONXDBHelper.getInstance());

                Log.i("MapFragment", "Trial autodetect finished, will acquire membership: " + (membership != null ? membership.getName() : "null"));

                if (membership == null || !membership.isEnabled()) {
                    showSelectTrialDialog(PurchasableType.Membership, null, "SelectMembershipTrialDialogFragment");
                } else {
                    acquireTrial(membership);
                }
            }
        } else {

            setMembershipTrialHandled(false);
        }
    }
    // If the fragment is detached, or the dialog cannot be shown after state was saved, the
    // matching handled flag is reset so a later check can try again.
    private void showSelectTrialDialog(final PurchasableType type, final List<Integer> arrayOfPurchasablesIDs, final String tag) {

        final Activity activity = getActivity();
        if (activity == null) {

            Log.e("MapFragment", "not displaying the trial selection dialog - fragment is not attached to an activity.");
            if(type == PurchasableType.Product) {

                setProductsTrialHandled(false);
            } else {

                setMembershipTrialHandled(false);
            }

            return;
        }

        //Lock screen orientation while the dialog is open.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Runs the dialog on the UI thread because this method can be reached from delegate
        // callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SelectTrialDialogFragment trialDialog = SelectTrialDialogFragment.newInstance(1,type,arrayOfPurchasablesIDs);
                trialDialog.setCancelable(false);
                try {
                    trialDialog.show(getChildFragmentManager(), tag);
                } catch (IllegalStateException e) {
                    Log.e("MapFragment", "Launching SelectTrialDialog after saved instance state");
                    if(type == PurchasableType.Product) {

                        setProductsTrialHandled(false);
                    } else {

                        setMembershipTrialHandled(false);
                    }
                }
            }
        });
    }

    // Reports only whether a fragment with this tag is attached to the child FragmentManager, not
    // whether it is visible.
    private boolean isSelectTrialDialogShowing(String tag) {

        FragmentManager fm = getChildFragmentManager();

        return (fm.findFragmentByTag(tag) != null);
    }

    @Override
    public void onTrialPurchasableSelected(Integer dialogTag, ONXPurchasable purchasable, SelectTrialDialogFragment f) {

        // Releases the orientation lock taken in showSelectTrialDialog before the trial request
        // starts.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        f.dismiss();
        acquireTrial(purchasable);
    }

    @Override
    public void onTrialNotSelected(Integer dialogTag, PurchasableType type, SelectTrialDialogFragment f) {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        f.dismiss();

        //No trial was chosen, so reset the matching trial handled flag.
        switch (type) {
            case Product:
                setProductsTrialHandled(false);
                break;
            case Membership:
                setMembershipTrialHandled(false);
                break;
            default:
                throw new AssertionError("Unknown PurchasableType: " + type.name());
        }
    }

    @Override
    public void onReloadFull(Integer dialogTag, SelectTrialDialogFragment f) {

        f.dismiss();
        showSelectTrialDialog(PurchasableType.Product, null, "SelectProductTrialDialogFragment");
    }

    // Writes go through trialLock; the field is also volatile, so reads elsewhere see the latest
    // value.
    private void setProductsTrialHandled (boolean value) {
        synchronized (trialLock) {
            productsTrialHandled = value;
        }
    }

    private void setMembershipTrialHandled (boolean value) {
        synchronized (trialLock) {
            membershipTrialHandled = value;
        }
    }
    // Expects userAccess to be non-null. Access is checked again here because it may have changed
    // while the selection dialog was open.
    private void acquireTrial (ONXPurchasable purchasable) {
        Log.i("MapFragment", "Acquiring Trial Purchasable: " + purchasable.getName());
        ONXAcquireProductRequest request;
        if (purchasable instanceof ONXProduct) {

            //check user paid product access
            int userPaidProductsCount = 0;
            for (ONXProductAccess pa : userAccess.getProductsAccess()) {
                ONXProduct p = pa.getProduct();
                if (p != null
                        && p.getProductModel() != ONXProductModel.ONXProductModelFree
                        && p.getProductModel() != ONXProductModel.ONXProductModelFreeForAccount
                        && p.getProductModel() != ONXProductModel.ONXProductModelFreeForSubscriber)
                    userPaidProductsCount++;
            }

            boolean userHasAccessToProducts = userPaidProductsCount > 0;

            // The default region is saved before the access check, so it is updated even when no
            // trial is acquired.
            UserDefaults.getInstance(this.getActivity()).setInt("DefaultRegion",((ONXProduct)purchasable).getRegionUID());

            if (userHasAccessToProducts) {
                //user already has access to products. Let's not acquire the trial in that case.
                Log.i("MapFragment","User already has access to products, stopping trial acquire.");
                return;
            }

            //create trial for product
            request = new ONXAcquireProductRequest();

            //Track product trial in Welmelio
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
            Map<String, String> dic = new HashMap<>();
            dic.put("trial_product",purchasable.getName());
            dic.put("product_trial_start_date",sdf.format(new Date()));
            Welmelio.getInstance().setUserAttributes(dic);
            sendWelmelioEvent("Started Product Trial");
        } else if (purchasable instanceof ONXMembership) {

            //check user membership access
            int userMembershipsCount = userAccess.getMembershipsAccess().size();
            boolean userHasAccessToMemberships = userMembershipsCount > 0;

            if(userHasAccessToMemberships) {
                Log.i("MapFragment","User already has access to memberships, stopping trial acquire.");
                return;
            }

            //create trial for membership
            request = new ONXAcquireMembershipRequest();

            sendWelmelioEvent("Started Membership Trial");
        } else {
            Log.i("MapFragment", "Unknown type of purchasable, stopping trial acquire");
            return;
        }

        // A trial is sent as zero months plus getTrialDays() days, price 0.0, no receipt and the
        // trial subscription type. The result comes back through the request delegate, which is
        // this fragment.
        int trialDays = getTrialDays();

        request.setSubscriptionDays(trialDays);
        request.setSubscriptionMonths(0);
        request.setProductID(purchasable.getInAppProductIdentifier(false));
        request.setPrice(0.0);
        request.setReceiptData(null);
        request.setSubscriptionType(ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial);
        request.setUserID(this.userID);
        request.send(ONXConnector.getInstance(), this, this.getActivity());

        // Views may only be touched on the main thread. When this runs elsewhere, the progress
        // view is not shown.
        if(Looper.myLooper() == Looper.getMainLooper()) {

            acquiringTrial.setVisibility(View.VISIBLE);
        }
    }

    // Both "check for update" flags are set before any early return, so they stay set even when a
    // follow-up update is triggered.
    private void coreDataUpdated(List<RequestInfo> requestsArray) {

        Log.i("MapFragment","Update Core Data successfully finished.");

        _checkIfCurrentLayersHaveUpdated = true;
        _checkifCurrentBasemapHasUpdated = true;

        for (RequestInfo requestInfo : requestsArray) {

            //If ICD was updated, run the full core data update again.
            if (requestInfo.getRequest().getRequestType() == ONXRequestType.ONXRequestTypeGetICD) {

                Log.i("MapFragment", "Sending update core data on-demand request.");
                CoreDataLoader.getInstance(this.getActivity()).updateCoreData(CoreDataUpdateType.Full);
                return;
            }
            else if (requestInfo.getRequest().getRequestType() == ONXRequestType.ONXRequestTypeGetAccess) {
                // Access read back from the database counts only with a positive user ID.
                // Otherwise the loop keeps scanning the remaining requests.
                ONXAccessRequest accessRequest = new ONXAccessRequest(userID);
                ONXAccess access = accessRequest.getFromDB(getActivity());
                if (access!= null && access.getUserID() > 0) {
                    accessUpdated(access, true);
                    return;
                }
            }
        }

        // Reached only when neither the ICD nor a valid access update ended the method early.
        displayBasemap();
        executeDynamicLayersLoad();
    }

    private void showRetryDialog(String title, String message, Integer messageID) {

        String okButtonTitle = getResources().getString(R.string.retry);
        String cancelButtonTitle = getResources().getString(R.string.cancel);

        try{
            // dialogShowing blocks a second retry dialog. It is set only after show() returns, so
            // a failed show leaves it false and a later call can try again.
            if(!dialogShowing) {
                EditableRetryDialog f = EditableRetryDialog.newInstance(title, message, okButtonTitle, cancelButtonTitle, messageID);
                f.setCancelable(false);
                f.show(getChildFragmentManager(), "RetryDialog");
                dialogShowing = true;
            }
        } catch (Exception e){
            Log.e("MapFragment",e.getMessage());
        }
    }
    private void showMessageDialog(String title, String message, String buttonTitle) {

        showMessageDialog(title, message, buttonTitle,null);
    }
    // A null tag falls back to "MessageDialog". Several dialogs can then share that tag.
    private void showMessageDialog(String title, String message, String buttonTitle, String dialogTag) {

        MessageDialogFragment f = MessageDialogFragment.newInstance(title, message, buttonTitle);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if(dialogTag == null) {

            dialogTag = "MessageDialog";
        }

        ft.add(f, dialogTag);

        // Allowing state loss lets the dialog be added after onSaveInstanceState without an
        // exception. The dialog may then not survive a restore.
        ft.commitAllowingStateLoss();
    }
    @Override
    //May be called off the main thread; the handling is posted to the UI thread.
    public void coreDataRequestFinished(final ONXRequest request, final ONXResponse response) {

        // The thread check only affects logging; both paths post the work to the UI thread below.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            Log.i("MapFragment", "coreDataRequestFinished() is called on the main thread.");
        }
        else
        {
            Log.i("MapFragment", "coreDataRequestFinished() is called on the background thread.");
        }

        Activity activity = this.getActivity();
        // When the fragment is detached, the response is dropped and
        // coreDataRequestFinishedInternal never sees it.
        if (activity == null) {

            Log.i("MapFragment", "ignoring callback in coreDataRequestFinished() because fragment is not attached to an Activity");
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                coreDataRequestFinishedInternal(request, response);
            }
        });
    }
}
