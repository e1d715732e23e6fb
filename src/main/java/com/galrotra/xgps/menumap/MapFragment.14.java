package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmelio.sdk.Welmelio;
import com.briritia.neotreksgrid.TSLayerType;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tslayers.TSLayerView;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.utils.Log;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.bundles.ONXBundle;
import com.galrotra.coredata.db.ONXDBBundle;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBSublayer;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.layer.ONXSublayer;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.utils.Holder;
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
import com.galrotra.xgps.subscription.ONXPurchaseError;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utils.CompassRotationManager;
import com.galrotra.xgps.utils.GPSButtonController;
import com.galrotra.xgps.utils.ONXBundleInfo;
import com.galrotra.xgps.utils.ONXSublayerInfo;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galrotra.xgps.R;

/**
 * This is the core Fragment for the app.
 */
public class MapFragment extends Fragment implements TSMapView.ITSMapViewListener,
		MessageDialogFragment.MessageDialogListener, ONXRequestDelegate, ONXRegionsDelegate, CoreDataLoaderDelegate,
		SelectTrialDialogFragment.SelectTrialDialogListener, EditableRetryDialog.EditableRetryDialogListener,
		ITSCacheGeneratorDelegate, OnStatusChangedListener, OnPanListener,
		ONXTrackHelper.TrackHelperInteractionListener, ONXPurchaseHelper.ONXPurchaseHelperInitializedListener,
		SearchTypeController.SearchTypeControllerListener,
		EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener,
		ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener,
		PurchaseController.PurchaseControllerListener,
		SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener,
		ConversionDecisionDialog.ConversionDecisionInteractionListener,
		ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener,
		OverlayDialogFragment.OverlayDialogInteractionListener, ImageDialogFragment.ImageDialogListener,
		ImageSourceDialogFragment.ImageSourceDialogListener, ReportErrorDialog.OnReportErrorDialogInteractionListener,
		CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
		SelectStateDialogFragment.SelectStateDialogListener {

	// region Fields

	// region Map

	private TSMapView map;

	/**
	 * Set once the access server has answered. It is passed on to accessUpdated whenever the
	 * purchase restore ends, fails or cannot start.
	 */
	private volatile boolean accessServerUpdated = false;

	/**
	 * Bundle IDs that intersect the current map extent. getBundlesInfo only reads it, through
	 * contains, to fill visibleForCurrentExtent.
	 */
	private List<Integer> bundlesInMapView = new ArrayList<>();

	private LayerInfoManager layerInfoManager;

	// endregion

	private SearchTypeController currentType;

	private int userID;

	private ImageView compass;

	private volatile ONXAccess userAccess;

	// controller for rotating the compass image.
	private CompassRotationManager compassRotationManager;

	/**
	 * Guards against starting a second restore while one is running. It is cleared only when no
	 * purchases are left to finish or when the restore fails to start.
	 */
	private volatile boolean restorePurchasesInProgress;

	/**
	 * Null or a list of pending purchases. The first entry is always the next one to finish, and
	 * it must be removed before the following one is attempted.
	 */
	private List<ONXPurchaseHelper.PurchasedPurchasableData> purchasesToRestore = null;

	private ListView previousSearchList;

	private SearchView searchInput;

	// endregion

	// region NTGrid Methods

	/**
	 * Method to get the information on the layer's sublayers. Returns null if the layer does not show its sublayers
	 * or has none.
	 *
	 * @param layerInfo layer for which this method loads the sub-layers info.
	 * @return array of sub-layers info objects.
	 */
	public List<ONXSublayerInfo> getSublayersInfo(final ONXLayer layerInfo) {

		List<ONXSublayer> sublayers;

		List<String> sublayerKeysList;

		List<ONXSublayerInfo> sublayerList = null;

		// Layers that do not show sublayers always yield null, not an empty list.
		if (layerInfo.isShowSublayers()) {

			final TSLayerView layerView = map.getLayerViewForLayerID(layerInfo.getLayerID());

			// A loaded layer view supplies live, toggleable sublayer state. Otherwise the database
			// rows are listed as view-only entries.
			if (layerView != null && layerView.getLayerViewStatus() == TSLayerView.NTLayerViewStatus.NTLayerViewStatusLoaded) {

				double mapScale_forTiled = map.getCurrentMapScale(true);

				double mapScale_forDynamic = map.getCurrentMapScale(false);

				final boolean onlineMode = CoreDataLoader.getInstance(getActivity()).isDeviceOnline();

				try {

					// Online, the dynamic scale is used (getCurrentMapScale(false)). Offline, the
					// tiled scale is used (true).
					double currentMapScaleForSublayerVisibilityCalculation;
					if (onlineMode) {
						currentMapScaleForSublayerVisibilityCalculation = mapScale_forDynamic;
					} else {
						currentMapScaleForSublayerVisibilityCalculation = mapScale_forTiled;
					}

					sublayerKeysList = layerView.getSublayers();

					// A null or empty key list leaves the result null rather than an empty list.
					if (sublayerKeysList != null && sublayerKeysList.size() != 0) {

						sublayerList = new ArrayList<>();

						for (String key : sublayerKeysList) {

							// get sublayer
							final ONXSublayer sublayer = ONXDBSublayer.getSublayerWithUID(layerInfo.getLayerID(), key, ONXDBHelper.getInstance());

							// find whether sublayer is hidden
							final boolean sublayerIsHidden = sublayer != null && sublayer.isHidden();

							// filter hidden layers
							if (sublayerIsHidden) {
								continue;
							}

							ONXSublayerInfo sublayerInfo = new ONXSublayerInfo();
							sublayerInfo.setKey(key);
							sublayerInfo.setIsSelected(layerView.getVisibilityOfSubLayer(key));
							sublayerInfo.setName(layerView.getTitleForSubLayer(key));
							sublayerInfo.setSublayerDescription(layerView.getDescriptionForSubLayer(key));
							sublayerInfo.setIsVisible(layerView.isSublayerVisibleForScale(key, currentMapScaleForSublayerVisibilityCalculation, map.getCurrentMapResolution(true)));
							sublayerInfo.setTreeLevel(layerView.getTreeLevelForSubLayer(key));
							sublayerInfo.setThumbnailLink(layerView.getThumbnailLinkForSubLayer(key, "https://maps.example"));
							sublayerInfo.setViewOnly(false);
							// The default sublayer is matched against the sublayer title, ignoring
							// case, not against the key.
							sublayerInfo.setIsDefaultSublayer(layerView.getDefaultSublayer() != null && layerView.getDefaultSublayer().equalsIgnoreCase(sublayerInfo.getName()));

							sublayerList.add(sublayerInfo);

						}

					}

				} catch (TSLayerView.InvalidLayerViewStatusException e) {
					// An exception part way through the loop discards the entries already built.
					// The caller gets null, never a partial list.
					Log.e("MapFragment", "LayerView error");
					sublayerList = null;
				}

			} else {

				sublayers = ONXDBSublayer.getSublayersForLayerID(layerInfo.getLayerID(), ONXDBHelper.getInstance());

				if (sublayers != null && sublayers.size() != 0) {

					sublayerList = new ArrayList<>();

					for (ONXSublayer sublayer : sublayers) {

						// skip sublayer if it is hidden
						if (sublayer.isHidden()) {
							continue;
						}

						ONXSublayerInfo sublayerInfo = new ONXSublayerInfo();
						// The key is the numeric sublayer ID as a string, for example 42 becomes
						// "42".
						sublayerInfo.setKey("" + sublayer.getSublayerID());
						// A missing default visibility counts as not selected.
						sublayerInfo.setIsSelected(sublayer.getDefaultVisibility() != null && sublayer.getDefaultVisibility());
						sublayerInfo.setName(sublayer.getName());
						sublayerInfo.setSublayerDescription(sublayer.getDesc());
						sublayerInfo.setIsVisible(true);
						sublayerInfo.setTreeLevel(0);
						sublayerInfo.setThumbnailLink(sublayer.getThumbnailLink());
						sublayerInfo.setViewOnly(true);
						sublayerInfo.setIsDefaultSublayer(layerInfo.getDefaultSublayer() != null && layerInfo.getDefaultSublayer().equalsIgnoreCase(sublayerInfo.getName()));

						sublayerList.add(sublayerInfo);

					}

				}

			}

		}

		return sublayerList;
	}

	/**
	 * Method to get the information on all bundles.
	 *
	 * @return array of bundle info objects.
	 */
	public List<ONXBundleInfo> getBundlesInfo() {

		List<ONXBundle> bundles;

		List<ONXBundleInfo> bundleList;

		// The list is used without a null check, so getBundles must return a list, even if it is
		// empty.
		bundles = ONXDBBundle.getBundles(ONXDBHelper.getInstance());

		bundleList = new ArrayList<>(bundles.size());

		for (ONXBundle bundle : bundles) {

			ONXBundleInfo bundleInfo = new ONXBundleInfo();

			bundleInfo.setBundle(bundle);

			// Preset to false. canAccessBundle may overwrite it, and if userAccess is null it is
			// never touched.
			Holder<Boolean> expiredHolder = new Holder<>();
			expiredHolder.value = false;

			final boolean purchased = userAccess != null && userAccess.canAccessBundle(bundle, expiredHolder, getActivity());

			bundleInfo.setPurchased(purchased);
			// A null written back by canAccessBundle is treated as not expired.
			if (expiredHolder.value == null) {
				bundleInfo.setExpired(false);
			} else {
				bundleInfo.setExpired(expiredHolder.value);
			}
			bundleInfo.setFree(bundle.isFree());
			bundleInfo.setFreeWithAccount(bundle.isFreeWithAccount());

			bundleInfo.setVisibleForCurrentExtent(bundlesInMapView.contains(bundle.getBundleId()));

			bundleList.add(bundleInfo);

		}

		return bundleList;
	}

	/**
	 * Restarts the map's location display manager.
	 */
	public void reloadDisplayManager() {
		// Does nothing until the map exists.
		if (map != null) {
			map.getLocationDisplayManager().start();
		}
	}

	/**
	 * Updates the layer ID and whether it is marked as a favorite or not.
	 *
	 * @param layerID layer ID to update.
	 * @param favorite layer updated as favorite
	 * @param setSelected flag whether the layer would be set visible.
	 */
	private void updateLayer(final int layerID, final boolean favorite, final boolean setSelected) {

		// create the manager instance if first update
		if (layerInfoManager == null) {
			layerInfoManager = new LayerInfoManager();
		}
		layerInfoManager.updateLayerInfo(layerID, favorite, setSelected);
	}

	/**
	 * Updates the layer ID and whether it is marked as a favorite or not.
	 *
	 * @param layerID layer ID to update.
	 * @param favorite layer updated as favorite
	 * The layer is set visible.
	 */
	public void updateLayer(final int layerID, final boolean favorite) {
		// The public overload always marks the layer visible.
		updateLayer(layerID, favorite, true);
	}

	/**
	 * Call after a batch of updateLayer calls so the dynamic layers are loaded once, with the new
	 * settings.
	 */
	public void finishedUpdatingLayers() {
		executeDynamicLayersLoad();
	}

	/**
	 * Sets the visibility for the layer ID layer's sublayer.
	 *
	 * @param layerID layer ID to update.
	 * @param subLayer key of the sub-layer to update, or null to update the whole layer
	 * @param visible layer visible
	 *
	 * @throws com.briritia.neotreksgrid.tslayers.TSLayerView.InvalidLayerViewStatusException
	 * 			if the Layer View is not initialized yet.
	 */
	public void setVisibility(final int layerID, final String subLayer, final boolean visible) throws TSLayerView.InvalidLayerViewStatusException {

		// map must already exist. An unknown layer ID is only logged and throws nothing.
		final TSLayerView layerView = map.getLayerViewForLayerID(layerID);

		if (layerView == null) {

			Log.i("MapFragment", "TSLayerView is null");

		} else {

			updateVisibilityForLayerView(layerView, subLayer, visible);

		}

	}

	/**
	 * A null subLayer applies the change to the whole layer. Otherwise only that sublayer is
	 * changed.
	 */
	private void updateVisibilityForLayerView(final TSLayerView layerView, final String subLayer, final boolean visible) throws TSLayerView.InvalidLayerViewStatusException {

		if (subLayer == null) {

			// when selecting, keep only the last sublayer shown; when deselecting, hide all sublayers
			if (visible) {
				layerView.setSelected(true);
				layerView.hideAllSublayersButLast();
			} else {
				layerView.setSelected(false);
				layerView.hideAllSublayers();

			}

			// deselect all sublayers of the previously selected background layer
			if (layerView.getLayerType() == TSLayerType.TSLayerTypeBackground && visible) {

				for (TSLayerView otherLayer : map.getGRIDLayers()) {
					if (otherLayer.getLayerType() == TSLayerType.TSLayerTypeBackground && otherLayer != layerView && otherLayer.isSelected()) {
						otherLayer.setSelected(false);
						otherLayer.hideAllSublayers();
						otherLayer.save();
					}
				}

			}

			// Whole-layer changes notify the grid only while it is visible. Sublayer changes below
			// notify it every time.
			if (map.getGRID().isVisible()) {
				map.getGRID().layersVisibilityChanged();
			}

			// Refresh layer, if needed
			if (layerView.isSelected() && layerView.isLayerValid()) {
				layerView.refreshLayerView();
			}

		} else {

			// Only sublayer toggles are reported to analytics.
			Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("event")
					.setAction(visible ? "Sublayer Selected" : "Sublayer Deselected")
					.setLabel(subLayer)
					.build());

			layerView.setVisibilityOfSublayer(subLayer, visible);

			if (visible) {
				// A sublayer turned on in an unselected layer clears every other selected
				// background layer. This happens whatever this layer's own type is.
				if (!layerView.isSelected()) {
					// deselect all sublayers of the previously selected background layer
					for (TSLayerView otherLayer : map.getGRIDLayers()) {
						if (otherLayer.getLayerType() == TSLayerType.TSLayerTypeBackground && otherLayer != layerView && otherLayer.isSelected()) {
							otherLayer.hideAllSublayers();
							otherLayer.setSelected(false);
							otherLayer.save();
						}
					}
				}
			} else {
				// if user deselects the visible sublayer
				if (layerView.getSublayers() != null) {

					// The layer is deselected once none of its sublayers is visible. With a null
					// sublayer list it keeps its selection.
					boolean allHidden = true;

					for (String sublayer : layerView.getSublayers()) {
						if (layerView.getVisibilityOfSubLayer(sublayer)) {
							allHidden = false;
							break;
						}
					}

					if (allHidden) {
						layerView.setSelected(false);
					}

				}
			}

			map.getGRID().layersVisibilityChanged();

			if (layerView.isSelected()) {
				layerView.refreshLayerView();
			}

		}

		// Both branches persist here. An exception thrown earlier skips the save.
		layerView.save();
	}

	public TSLayerView getLayerView(final int layerID) {
		final TSLayerView layerView = map.getLayerViewForLayerID(layerID);
		return layerView;
	}

	private void sendWelmelioEvent(String eventName) {
		Welmelio welmelio = Welmelio.getInstance();
		welmelio.trackEvent(eventName);
	}

	@Override
	public void prePointerMove(float v, float v1, float v2, float v3) {
	}

	@Override
	public void postPointerMove(float v, float v1, float v2, float v3) {

		// Any pointer move switches GPS following off, so a pan does not snap back to the
		// position.
		if (GPSButtonController.getInstance(getActivity()).getCurrentState() != GPSButtonController.GPSButtonState.Off) {
			setGPSButtonState(GPSButtonController.GPSButtonState.Off);
		}

		UserDefaults.getInstance(getActivity()).setBoolean("FirstZoomDone", true);

	}

	@Override
	public void prePointerUp(float v, float v1, float v2, float v3) {
	}

	@Override
	public void postPointerUp(float v, float v1, float v2, float v3) {
	}

	public TSMarkup getMarkup() {

		final List<TSMarkup> markups = getMarkups(false);

		// Null markups mean they are not loaded yet, so null is returned. A loaded list with no
		// match yields a new markup instead.
		if (markups != null) {

			for (TSMarkup markup : markups) {
				// Matched by exact equality with the localized main markup name.
				if (markup.getName().equals(getResources().getString(R.string.main_markup_name))) {
					return markup;
				}
			}

		} else {

			Log.i("MapFragment", "Markup not ready. Returning null for a markup.");

			return null;
		}

		return new TSMarkup(getResources().getString(R.string.main_markup_name), true, userID, getActivity());
	}

	public void configureCompass() {
		if (compass != null) {
			// init the compass rotation manager for compass rotation.
			if (compassRotationManager == null) {
				// Created only once; later calls reuse it. Rotation events arrive off the UI
				// thread and are posted to it.
				compassRotationManager = new CompassRotationManager(new IMapRotationListener() {
					@Override
					public void onMapRotation(final float rotation) {
						// No activity means the fragment is detached, so the event is dropped.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Checked when the posted task runs, so a rotation that
									// arrives after the manager stops does not turn the compass.
									if (compassRotationManager.isRunning()) {
										compass.setRotation(rotation);
									}
								}
							});
						}
					}
				});
			}

			// Runs on every call, even when the manager already existed.
			configureMapCompassRotation();
		}
	}

	public ONXAccess getUserAccess() {
		return this.userAccess;
	}

	// endregion

	// region Purchase Stuff

	@Override
	public void onONXPurchaseHelperInitialized() {

		Log.d("MapFragment", "onONXPurchaseHelperInitialized");

		final Activity activity = getActivity();

		// Ignored while detached, because the restore needs the activity.
		if (activity != null) {
			restorePurchases();
		}
	}

	@Override
	public void onONXPurchaseHelperInitializationFailed() {

		Log.d("MapFragment", "onONXPurchaseHelperInitializationFailed");

		final Activity activity = getActivity();

		if (activity != null) {
			// Access is pushed only if the server update already happened. Otherwise that update
			// reports access itself.
			if (userAccess != null && accessServerUpdated) {
				accessUpdated(userAccess, accessServerUpdated, false);
			}
		}

	}

	/**
	 * Restores purchases if user has some unfinished purchases.
	 */
	private void restorePurchases() {

		// if acquire process started, skip the purchase restore
		if (restorePurchasesInProgress) {
			Log.i("MapFragment", "Repurchase already started and in progress. Not retrieving the products.");
		} else {

			Log.i("MapFragment", "Starting the attempt to finish unfinished purchases.");

			// load all purchased and unfinished products.
			restorePurchasesInProgress = true;
			// The flag is set before the async call. If the call throws synchronously, it is reset
			// and access is updated right away.
			try {
				ONXPurchaseHelper.getInstance(getActivity()).getPurchasedProductsAsync(retrieveProductsToConsumeListener);
			} catch (final Exception ex) {
				Log.e("MapFragment", "Error starting attempt to detect unfinished purchases and finish them.");
				restorePurchasesInProgress = false;
				if (userAccess != null) {
					accessUpdated(userAccess, accessServerUpdated, false);
				}
			}

		}

	}

	/**
	 * Removes the purchasable from list of those whose purchase must be finished.
	 *
	 * @param purchasable purchasable to remove
	 * @return true if element has been removed successfully, false otherwise.
	 */
	private boolean removeFromUnfinishedPurchases(final ONXPurchasable purchasable) {
		boolean result = false;

		if (purchasesToRestore != null && !purchasesToRestore.isEmpty()) {

			// get the iterator and iterate through values, if there is any equal to our purchasable, remove it.
			final Iterator<ONXPurchaseHelper.PurchasedPurchasableData> iter = purchasesToRestore.iterator();

			while (iter.hasNext()) {
				final ONXPurchaseHelper.PurchasedPurchasableData data = iter.next();

				// remove the purchasable, if it has been found.
				if (purchasable == data.getPurchasable()) {
					iter.remove();
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Starts finishing the first unfinished purchase. If there is none, the restore ends and the user's access is
	 * updated.
	 */
	private void checkUnfinishedItemPurchase() {

		Log.d("MapFragment", "startUnfinishedItemPurchase");

		if (purchasesToRestore != null && !purchasesToRestore.isEmpty()) {

			// get topmost data object
			final ONXPurchaseHelper.PurchasedPurchasableData data = purchasesToRestore.get(0);

			try {
				// check whether we are purchasing auto or manual
				boolean isRecurringBilling = "subs".equals(data.getPurchase().getItemType());

				// restart the purchase process with unfinished purchasable, helper purchase object and the data delegate to feedback the restore to.
				ONXPurchaseHelper.getInstance(getActivity()).acquirePurchase(data.getPurchasable(), isRecurringBilling, data.getPurchase(), finishConsumeDelegate);
			} catch (final Exception ex) {
				Log.e("MapFragment", "Could not acquire previously purchased item.", ex);
				showErrorStartingPurchaseDialog();
			}

		} else {
			Log.i("MapFragment", "No products whose purchase would have to be finished.");
			restorePurchasesInProgress = false;
			if (userAccess != null) {
				accessUpdated(userAccess, accessServerUpdated, false);
			}
		}

	}

	private void showProductsToConsumeRetryDialog() {
		final String title = getResources().getString(R.string.unfinished_purchase_title);
		final String message = getResources().getString(R.string.error_obtaining_purchases_to_consume);
		final String button1 = getResources().getString(R.string.retry);
		final String button2 = getResources().getString(R.string.cancel);
		// The response tag (6, 7 or 8) tells the dialog listener which of these dialogs the user
		// answered.
		showProductsToConsumeEditableDialog(title, message, button1, button2, 6);
	}

	private void showPurchaseFailedDialog(final ONXPurchasable purchasable, final ONXPurchaseError error) {

		try {

			// show the dialog
			final String title = getResources().getString(R.string.purchase_failed_title);
			final String message = String.format("Finishing the purchase of the product %s failed.", purchasable.getName());
			final String button1 = getResources().getString(R.string.retry);

			String button2;

			// if there are more purchases to restore, adjust the text of the second button
			if (purchasesToRestore == null || purchasesToRestore.size() <= 1) {
				button2 = getResources().getString(R.string.cancel);
			} else {
				button2 = getResources().getString(R.string.skip);
			}

			showProductsToConsumeEditableDialog(title, message, button1, button2, 7);

		} catch (final Exception ex) {
			Log.e("MapFragment", "Showing of failed purchase dialog failed.", ex);
		}

	}

	private void showErrorStartingPurchaseDialog() {
		final String title = getResources().getString(R.string.purchase_failed_title);
		final String message = getResources().getString(R.string.start_acquire_failed);
		final String button1 = getResources().getString(R.string.retry);
		final String button2 = getResources().getString(R.string.cancel);
		showProductsToConsumeEditableDialog(title, message, button1, button2, 8);
	}

	/**
	 * Shows the editable dialog for finishing purchases, unless it is already shown.
	 */
	private void showProductsToConsumeEditableDialog(final String title, final String message, final String button1Text, final String button2Text,
																									 final int responseTag) {

		// Only one retry dialog is shown at a time, found by its tag. A request made while one is
		// up is dropped, even if its message or response tag differs.
		EditableRetryDialog purchaseDialog = (EditableRetryDialog) getActivity().getSupportFragmentManager()
				.findFragmentByTag("PurchasesToConsumeRetryDialog");

		if (purchaseDialog != null) {
			Log.d("MapFragment", "Purchase dialog already showing.");
			return;
		}

		// initialize the editable dialog fragment
		purchaseDialog = EditableRetryDialog.newInstance(title, message, button1Text, button2Text, responseTag);

		// disable canceled property
		purchaseDialog.setCancelable(false);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		purchaseDialog.show(fm, "PurchasesToConsumeRetryDialog");

	}

	// endregion

	// region Search stuff

	@Override
	public void onButtonClicked(final SearchTypeController newType) {

		// get the button, set it selected and deselect previous button
		final Button button = newType.getButton();
		// The button's parent must be the RadioGroup. Checking it there clears the previously
		// selected type.
		RadioGroup radioGroup = (RadioGroup) button.getParent();
		radioGroup.check(button.getId());

		currentType = newType;

		// set a completely different hint
		searchInput.setQueryHint(newType.getSearchHint());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, android.R.id.text1, newType.getPreviousSearchesArray());

		previousSearchList.setAdapter(adapter);

		// The chosen type is stored by its ID so it can be selected again later.
		UserDefaults.getInstance(getActivity()).setInt("SelectedSearchType", newType.getSearchType().getId());

	}

	// endregion

}
