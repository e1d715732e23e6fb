package com.galrotra.xgps.menumap;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmelio.sdk.EventBuilder;
import com.welmelio.sdk.Welmelio;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.ONXProductModel;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXMembershipAccess;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.bundles.ONXBundle;
import com.galrotra.coredata.db.ONXDBBundle;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.regions.ONXRegionsLayer;
import com.galrotra.coredata.regions.ONXRegionsOperationType;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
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
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.Utils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

    private static final String LOG_TAG = "MapFragment";
	private static final String EXPIRED_FRAGMENT_TAG = "ExpiredPurchasableDialog";

    private static final String PREF_PREVIOUS_REFRESH = "PreviousRefresh";

    /**
     * Guards handleTrial so trial decisions do not overlap.
     */
    private Object trialLock = new Object();

    /**
     * Set once a trial query has started, or for Elite, so the trial is not requested again.
     */
    private volatile boolean productsTrialHandled = false;
    private volatile boolean membershipTrialHandled = false;

    /**
     * While true, accessUpdated does not start another restore or layer load.
     */
    private volatile boolean restorePurchasesInProgress = false;

    /**
     * Records whether the latest access came from the server; handleTrial requires it.
     */
    private volatile boolean accessServerUpdated = false;

    private boolean notifyFailedLayers = true;
    private boolean forceSmallSynchronizationDelay = false;

    private boolean shouldCheckExpirations = true;

    private ONXRegionsLayer regionsLayer = null;

    private OnMapFragmentInteractionListener menuListener = null;

    private MarkupSynchronizer markupSynchronizer = new MarkupSynchronizer(this);

    private TrackSynchronizer trackSynchronizer = new TrackSynchronizer(this);

	private MapDisplayState mapDisplayState;


    private TSMapView map;

    /**
     * Set when the Elite state selector could not be shown because the fragment's state was
     * already saved.
     */
    private boolean showEliteStateList = false;

    /***************************************************************
     *   Trial and purchase handling
     **************************************************************/

    private void checkExpirations(){
        Log.d(LOG_TAG, "checkExpirations");
        if (userAccess != null) {
            int expiredPurchasableID = -1;
            Date expirationDate = null;
            Map<Integer, Integer> expiringTrials = new HashMap<>();
            String purchasableType = null;

            //go through products and validate expired state for the ones that show a warning
            List<ONXProductAccess> productAccessList = userAccess.getProductsAccess();
            for (ONXProductAccess access : productAccessList) {
                if (access.isExpired() && access.getProduct() != null && access.getProduct().isShowExpirationWarning()) {
                    // Each expired match overwrites the previous one and memberships are scanned
                    // after products, so only the last expired purchasable gets the dialog.
                    expiredPurchasableID = access.getProductID();
                    expirationDate = access.getExpirationDate();
                    purchasableType = "Product";

                    Tracker tracker2 = GoogleAnalyticsTrackers.getTracker(getActivity());
                    // Build and send an Event.
                    tracker2.send(new HitBuilders.EventBuilder()
                            .setCategory("event")
                            .setAction("Product Expired")
                            .setLabel("Product Expired")
                            .build());
                } else if(access.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial){
                    int daysLeft = daysUntilExpiration(access.getExpirationDate());
                    // Only trials with 1 to 3 calendar days left are collected. Products and
                    // memberships share this map by ID, so a membership with the same ID as a
                    // product overwrites its entry.
                    if(daysLeft <= 3 && daysLeft > 0){
                        expiringTrials.put(access.getProductID(), daysLeft);
                    }
                }
            }

            List<ONXMembershipAccess> membershipAccessList = userAccess.getMembershipsAccess();
            for(ONXMembershipAccess access : membershipAccessList){
                if(access.isExpired() && access.getMembership() != null && access.getMembership().isShowExpirationWarning()){
                    expiredPurchasableID = access.getMembershipID();
                    expirationDate = access.getExpirationDate();
                    purchasableType = "Membership";

                    Tracker tracker2 = GoogleAnalyticsTrackers.getTracker(getActivity());
                    // Build and send an Event.
                    tracker2.send(new HitBuilders.EventBuilder()
                            .setCategory("event")
                            .setAction("Membership Expired")
                            .setLabel("" + access.getMembershipID())
                            .build());
                }else if(access.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial){
                    int daysLeft = daysUntilExpiration(access.getExpirationDate());
                    if(daysLeft <= 3 && daysLeft > 0){
                        expiringTrials.put(access.getMembershipID(), daysLeft);
                    }
                }
            }

            // An expired purchasable takes precedence: when one exists, no expiring-trial dialogs
            // are shown in this pass.
            if(expiredPurchasableID >= 0) {
                Log.i(LOG_TAG, "Expired Purchasable: " + expiredPurchasableID);
                ExpiredPurchasableDialogFragment expiredPurchasableDialogFragment = ExpiredPurchasableDialogFragment.newInstance(1, expiredPurchasableID, purchasableType, expirationDate);
                // Not cancelable, so the user must answer and the result arrives through
                // onExpiredDialogResult.
                expiredPurchasableDialogFragment.setCancelable(false);

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.add(expiredPurchasableDialogFragment, EXPIRED_FRAGMENT_TAG);
                    // commitAllowingStateLoss lets this run after the fragment's state is saved,
                    // where commit() would throw IllegalStateException.
                    transaction.commitAllowingStateLoss();
            } else if(expiringTrials.size() > 0){
                for(int key : expiringTrials.keySet()){
                    Log.i(LOG_TAG, "Expiring Trial: " + key);
                    ExpiringTrialDialogFragment expiringTrialDialogFragment = ExpiringTrialDialogFragment.newInstance(1, key, expiringTrials.get(key));
                    expiringTrialDialogFragment.setCancelable(false);

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    // Each expiring trial gets its own dialog, tagged by ID so several can be
                    // added at once.
                    transaction.add(expiringTrialDialogFragment, "Trial: " + key);
                    transaction.commitAllowingStateLoss();
                }

            }

            // Only reached with a non-null access. A null access leaves the flag set so a later
            // call retries the check.
            shouldCheckExpirations = false;
        }
    }

    private int daysUntilExpiration(Date expirationDate){
        int days = 0;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            // Formatting to yyyy-MM-dd and parsing back truncates both times to local midnight, so
            // the difference counts calendar days rather than elapsed hours. An expiry at 08:00
            // two days ahead, checked at 23:00 today, gives 172800000 / 86400000 = 2, where raw
            // times would give 1.
            long expirationTime = dateFormat.parse(dateFormat.format(expirationDate)).getTime();
            long currentTime = dateFormat.parse(dateFormat.format(new Date())).getTime();
            // Math.abs means the result is never negative.
            days = (int) Math.abs((expirationTime - currentTime) / (24 * 60 * 60 * 1000));
        } catch (Exception e){
            Log.e(LOG_TAG, "daysUntilExpiration");
        }

        return days;
    }

    public void accessUpdated(ONXAccess access, boolean fromServer){
        // Defaults useExpirations to true, which allows billing initialization and purchase
        // restore.
        accessUpdated(access, fromServer, true);
    }
	
	/**
	 * Written under the fragment's monitor in accessUpdated but read under trialLock in
	 * handleTrial; volatile keeps the latest reference visible across both.
	 */
	private volatile ONXAccess userAccess = null;
    
    public synchronized void accessUpdated(ONXAccess access, boolean fromServer, boolean useExpirations){
		// Captured before the field is overwritten; the comparisons below rely on it to detect a
		// new access object or a user switch.
		ONXAccess previousAccess = userAccess;
			accessServerUpdated = fromServer;
			// An anonymous ID is only logged; processing continues with it.
			if(access.getUserID() <= 0){
				Log.e(LOG_TAG, "Anonymous ID");
			}
        userAccess = access;

		if(ONXUserHelper.getInstance().getAccountStateForUser(userAccess.getUserID()) == ONXAccountState.ONXTrial && mapDisplayState == MapDisplayState.Full){
			toggleTrialNoticeLayout(true);
		}else{
			toggleTrialNoticeLayout(false);
		}

        ONXAccountState state = ONXUserHelper.getInstance().getAccountStateForUser(userAccess.getUserID());
        if(!ONXUserHelper.getInstance().isUserLayersInitialized(userAccess.getUserID())){
            // The second argument is true for every state except Elite.
            ONXUserHelper.getInstance().initializeExistingUser(userAccess, state != ONXAccountState.ONXElite);
            if (state == ONXAccountState.ONXElite) {
                try {
                    // SkipEliteSelector is a one-shot flag: it suppresses the selector once and is
                    // cleared.
                    if (UserDefaults.getInstance(getActivity()).getBoolean("SkipEliteSelector", false)) {
                        UserDefaults.getInstance(getActivity()).setBoolean("SkipEliteSelector", false);
                    } else {
                        SelectStateDialogFragment selectStateDialogFragment = SelectStateDialogFragment.newInstance(0, SelectStateDialogFragment.SelectStateMode.Elite);
                        selectStateDialogFragment.show(getChildFragmentManager(), "EliteStateSelect");
                        // Set only after show() succeeds, so the else-if branch below offers the
                        // selector again on a later update if showing failed.
                        UserDefaults.getInstance(getActivity()).setBoolean("EliteInitialSelect", true);
                    }
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, "presenting after savedInstanceState");
                    showEliteStateList = true;
                }
            }
        }else if(state == ONXAccountState.ONXElite && !UserDefaults.getInstance(getActivity()).getBoolean("EliteInitialSelect", false)){
            try {
                if (UserDefaults.getInstance(getActivity()).getBoolean("SkipEliteSelector", false)) {
                    Log.e("TEMP_TRACE", "Skip it");
                    UserDefaults.getInstance(getActivity()).setBoolean("SkipEliteSelector", false);
                } else {
                    SelectStateDialogFragment selectStateDialogFragment = SelectStateDialogFragment.newInstance(0, SelectStateDialogFragment.SelectStateMode.Elite);
                    selectStateDialogFragment.show(getChildFragmentManager(), "EliteStateSelect");
                    UserDefaults.getInstance(getActivity()).setBoolean("EliteInitialSelect", true);
                }
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "presenting after savedInstanceState");
                showEliteStateList = true;
            }
        }

        if(Utils.getCurrentApp() == AppFlavor.Roam && !ONXUserHelper.getInstance().isUserTagsInitialized(userAccess.getUserID())){
            ONXUserHelper.getInstance().initializeUserTags(userAccess.getUserID());
        }

		// Layer info is reloaded only for a new access object that came from the server or belongs
		// to a different user than before.
		if(access != previousAccess && (fromServer || (previousAccess != null && previousAccess.getUserID() != access.getUserID()))){
			getLayersInfo(true);
		}
		
		// The first access received has no previous access, so the listener notification, trial
		// cleanup and purchase history events are skipped for it.
		if(previousAccess != null && access != previousAccess){
			Log.i(LOG_TAG, "User access has updated.");
		
			menuListener.onAccessUpdated(userAccess, false);

			//remove the layers of a trial product that is no longer in the access
            ONXProduct trialProduct = null;
            List<ONXProductAccess> productsAccess = previousAccess.getProductsAccess();
            // If several trials exist, the last one in the list is used.
            for (ONXProductAccess previousProductAccess : productsAccess){
                if (previousProductAccess.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial) {
                    trialProduct = previousProductAccess.getProduct();
                }
            }

            // Trial layers are removed only when the new access lists at least one product and
            // none of them has the trial's product ID. An empty or null list removes nothing.
            if(trialProduct != null && access.getProductsAccess() != null && access.getProductsAccess().size() > 0) {
                boolean expiredTrial = true;
                for (ONXProductAccess productAccess : access.getProductsAccess()) {
                    if(productAccess.getProductID() == trialProduct.getProductID()){
                        expiredTrial = false;
                    }
                }

                if(expiredTrial){
                    removeTrialLayers(trialProduct);
                }
            }

            List<ONXProductAccess> accessList = userAccess.getProductsAccess();
            for (ONXProductAccess productAccess : accessList) {
                ONXProduct myProduct = productAccess.getProduct();
                if(myProduct != null){
                    EventBuilder event = new EventBuilder("Purchase History");
                    if(productAccess.isExpired()){
                        event.addProperty(myProduct.getName(), "Expired");
                    }else if(productAccess.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial){
                        event.addProperty(myProduct.getName(), "Trial");
                    }else{
                        event.addProperty(myProduct.getName(), "Purchased");
                    }
                    Welmelio.getInstance().track(event.build());
                }
            }

            List<ONXMembershipAccess> membershipList = userAccess.getMembershipsAccess();
            for(ONXMembershipAccess membershipAccess : membershipList){
                ONXMembership myMembership = membershipAccess.getMembership();
                if(myMembership != null){
                    EventBuilder event = new EventBuilder("Purchase History");
                    if(membershipAccess.isExpired()){
                        event.addProperty(myMembership.getName(), "Expired");
                    }else if(membershipAccess.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial){
                        event.addProperty(myMembership.getName(), "Trial");
                    }else{
                        event.addProperty(myMembership.getName(), "Purchased");
                    }
                    Welmelio.getInstance().track(event.build());
                }
            }
		}
        if(fromServer){
            //If billing is not initialized, we need to initialize it and restore purchases,
            // otherwise we'll only load bundles and layers
            if(useExpirations && !ONXPurchaseHelper.getInstance(getActivity()).isInitialized()) {
                initializePurchaseHelper();
            } else {
                // A display string with no year and no AM/PM marker, stored under
                // PREF_PREVIOUS_REFRESH.
                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, h:mm", Locale.US);
                String date = formatter.format(new Date());
                UserDefaults.getInstance(getActivity()).setString(PREF_PREVIOUS_REFRESH, date);

                // Skips the work while a restore is already running.
                if (!restorePurchasesInProgress){
                    if(useExpirations) {
                        restorePurchases();
                    } else {
                        // A started trial query takes over this path; layers and sync timers start
                        // only when no trial was started and the regions layer is loaded.
                        if (!handleTrial() && regionsLayer.isLoaded()) {
                            // Dynamic layers load only if bundles have been fetched at least once.
                            if(ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetBundles) != null) {
                                executeDynamicLayersLoad();
                            }
                            markupSynchronizer.startContentSynchronizationTimer(forceSmallSynchronizationDelay);
                            trackSynchronizer.startContentSynchronizationTimer(forceSmallSynchronizationDelay);
                            // The small delay is one-shot and is cleared after both timers use it.
                            forceSmallSynchronizationDelay = false;
                            notifyFailedLayers = true;
                            setDefaultRegion();
                        }
                    }
                }
            }
        }
	}

    @Override
    public void onExpiredDialogResult(Integer dialogTagKey, boolean confirmed, boolean preventWarning, ONXPurchasable purchasable){
        if(confirmed){
            startPurchase(purchasable);
        }else if(preventWarning){
            // Stores the preference so isShowExpirationWarning() stops this purchasable from
            // triggering the expired dialog in checkExpirations.
            purchasable.updateShowExpirationWarning(false, getActivity());
        }
    }

    @Override
    public void onExpiringTrialDialogResult(Integer dialogTagKey, boolean confirmed, ONXPurchasable purchasable){
        if(confirmed){
            startPurchase(purchasable);
        }
    }

	private void removeTrialLayers(ONXProduct myProduct){
		List<ONXBundle> myBundles = ONXDBBundle.getBundles(ONXDBHelper.getInstance());
		List<ONXLayer> myLayers = null;
		for(ONXBundle myBundle : myBundles){
			// myLayers is reassigned on each match, so when several bundles belong to the product
			// only the last matching bundle's layers are unloaded.
			if(myProduct.getBundleIDs().contains(myBundle.getBundleId())){
				myLayers = myBundle.getLayers();
			}
		}

		if(myLayers != null){
			for(ONXLayer myLayer : myLayers){
				map.unloadGRIDLayerWithID(myLayer.getLayerID());
			}
		}
	}
	
	/**
	 * Returns true only when a trial geometry query was started. The handled flag takes that
	 * result, so a failed attempt is retried on a later call.
	 */
	private boolean handleProductTrial(){
		boolean result = false;
		if(menuListener != null && menuListener.checkPurchaseInProgress()){
			//do nothing. Don't use trial while the purchase is in progress
		} else {
			//Elite can not have trial product, if that is the case, just mark handled and move on
            if (ONXUserHelper.getInstance().getAccountStateForUser(userAccess.getUserID()) == ONXAccountState.ONXElite) {
                // Marked handled permanently for Elite, so no trial query is made for that
                // account.
                productsTrialHandled = true;
            }

			if(!productsTrialHandled){
                // Requires products to have been fetched from the server at least once.
                if (ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetProducts) == null) {
                    Log.i(LOG_TAG, "handleProductTrial(): Products not loaded.");
                } else {
                    int userProductsCount = 0;
                    List<ONXProductAccess> userProductsAccess = userAccess.getProductsAccess();

                    for (ONXProductAccess productAccess : userProductsAccess) {
                        ONXProduct product = productAccess.getProduct();
                        // Free, free-for-account and free-for-subscriber products do not count as
                        // owned, so a user holding only those can still get a trial.
                        if (product != null && product.getProductModel() != ONXProductModel.ONXProductModelFree
                                && product.getProductModel() != ONXProductModel.ONXProductModelFreeForAccount
                                && product.getProductModel() != ONXProductModel.ONXProductModelFreeForSubscriber) {
                            ++userProductsCount;
                        }
                    }

                    if (userProductsCount == 0) {
                        result = tryQueryGeometryForTrial(ONXRegionsOperationType.ONXRegionsLayerOperationTypeProducts);
                        productsTrialHandled = result;
                    } else {
                        Log.i(LOG_TAG, "handleProductTrial(): User already has a product access.");
                    }
                }
			}
		}
		
		return result;
	}
	
	private boolean handleMembershipTrial(){
		boolean result = false;

        // No trial while a purchase is in progress.
        if(!menuListener.checkPurchaseInProgress()) {
            List<ONXMembership> products = ONXDBMembership.getMemberships(ONXDBHelper.getInstance());
            // Without any memberships in the database there is nothing to trial.
            if (products != null && products.size() != 0) {
                if (!membershipTrialHandled) {
                    if (ONXDBHelper.getInstance().getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetMemberships) == null) {
                        Log.i(LOG_TAG, "handleMembershipTrial(): Memberships not loaded.");
                    } else {
                        int userMembershipsCount = 0;
                        List<ONXMembershipAccess> userMembershipsAccess = userAccess.getMembershipsAccess();
                        // Any membership access counts, expired ones included, and blocks the
                        // trial.
                        userMembershipsCount = userMembershipsAccess.size();

                        if (userMembershipsCount == 0) {
                            result = tryQueryGeometryForTrial(ONXRegionsOperationType.ONXRegionsLayerOperationTypeMemberships);
                            membershipTrialHandled = result;
                        } else {
                            Log.i(LOG_TAG, "handleMembershipTrial(): User already has a membership access.");
                        }
                    }
                }
            }
        }

		return result;
	}
	
	private boolean handleTrial(){
		Log.i(LOG_TAG, "handleTrial()");
		boolean result = false;
		
		// trialLock serializes trial handling so two callers cannot both start a trial query
		// before the handled flags are set.
		synchronized (trialLock) {
			if(userAccess == null){
				Log.i(LOG_TAG, "handleTrial(): Do not have user access.");
				return result;
			}
		
			// A trial is decided only from server-fresh access, never from a cached one.
			if(!accessServerUpdated){
				Log.i(LOG_TAG, "handleTrial(): Access not updated from the server.");
				return result;
			}
			
			if (!regionsLayer.isLoaded()) {
	            Log.i(LOG_TAG, "handleTrial(): Regions layer not loaded.");
	            return result;
	        } else {
	            if (!CoreDataLoader.getInstance(getActivity()).isDeviceOnline()) {
	                Log.i(LOG_TAG, "handleTrial(): No internet connection.");
	                return result;
	            }
	        }

            // The product attempt does not short-circuit the membership attempt; both run, and the
            // result is true if either started a query.
            if (handleProductTrial()) {
                result = true;
            }

            // Membership trials apply only to the Roam flavor.
            if(Utils.getCurrentApp() == AppFlavor.Roam) {
                if (handleMembershipTrial()) {
                    result = true;
                }
            }
		}
		return result;
	}

}
