package com.galrotra.xgps.menumap;

import static com.galrotra.coredata.ONXResolveConflictStrategy.ONXResolveConflictAskUser;
import static com.galrotra.coredata.ONXResponseStatus.ONXResponseStatusSuccess;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;
import com.briritia.utils.Log;
import com.briritia.utils.collections.CollectionUtils;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXAccessRequest;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBTrack;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.regions.ONXRegionsDelegate;
import com.galrotra.coredata.tracks.ONXSynchronizeUserTrackOperation;
import com.galrotra.coredata.tracks.ONXTrack;
import com.galrotra.coredata.tracks.ONXTrackHelper;
import com.galrotra.coredata.user.ONXUser;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentOperation;
import com.galrotra.coredata.usercontent.ONXUserContent;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.coredataloader.CoreDataLoaderDelegate;
import com.galrotra.xgps.coredataloader.CoreDataUpdateType;
import com.galrotra.xgps.coredataloader.HeartBeat;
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
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.markupsshare.dialogs.ImageDialogFragment;
import com.galrotra.xgps.markupsshare.dialogs.ImageSourceDialogFragment;
import com.galrotra.xgps.search.SearchTypeController;
import com.galrotra.xgps.subscription.ONXPurchaseHelper;
import com.galrotra.xgps.subscription.PurchaseController;
import com.galrotra.xgps.utils.UserUniquePreferences;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import galrotra.xgps.R;

/**
 * The application Map
 */
public class MapFragment extends Fragment implements TSMapView.ITSMapViewListener, MessageDialogFragment.MessageDialogListener, ONXRequestDelegate, ONXRegionsDelegate, CoreDataLoaderDelegate,
        SelectTrialDialogFragment.SelectTrialDialogListener, EditableRetryDialog.EditableRetryDialogListener, ITSCacheGeneratorDelegate,
        OnStatusChangedListener, OnPanListener, ONXTrackHelper.TrackHelperInteractionListener, ONXPurchaseHelper.ONXPurchaseHelperInitializedListener,
        SearchTypeController.SearchTypeControllerListener, EnterTextDialogFragment.EnterTextDialogFragmentInteractionListener,
        ExpiredPurchasableDialogFragment.ExpiredPurchasableDialogFragmentInteractionListener, PurchaseController.PurchaseControllerListener,
        SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener, ConversionDecisionDialog.ConversionDecisionInteractionListener,
        ExpiringTrialDialogFragment.ExpiringTrialDialogFragmentInteractionListener,
        OverlayDialogFragment.OverlayDialogInteractionListener,
        ImageDialogFragment.ImageDialogListener, ImageSourceDialogFragment.ImageSourceDialogListener, ReportErrorDialog.OnReportErrorDialogInteractionListener,
        CheckableOptionDialogFragment.CheckableOptionDialogFragmentInteractionListener,
        SelectStateDialogFragment.SelectStateDialogListener {

    private View acquiringTrial;
    private ONXLayer basemapLayer;
    private TSMapView map;
    private ONXTrackHelper trackHelper;
    private int userID;
    private boolean mapGraphicsLayerLoaded = false;
    private boolean forceSmallSynchronizationDelay = false;
    private MarkupSynchronizer markupSynchronizer = new MarkupSynchronizer(this);
    private TrackSynchronizer trackSynchronizer = new TrackSynchronizer(this);

    /**
     * Handles a finished core data request by its type. Sync replies are matched against local
     * markups and tracks, access and basemap replies update the map, and trial replies close the
     * acquiring overlay.
     */
    private void coreDataRequestFinishedInternal(ONXRequest request, ONXResponse response) {
        // If getting basemaps fails, prompt for retry or figure out how the offline download notification will handle it
        switch (request.getRequestType()) {
            case ONXRequestTypeGetUserContents:
                // The last request is reset before the status check, so both a success and a
                // failure free the synchronizer for its next request.
                markupSynchronizer.resetLastRequest();
                if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
                    markupSynchronizer.resetCounting();
                    // Operations are built and queued while holding the scheduled operations list.
                    // The executor is ensured inside the same lock, so nothing is queued before it
                    // exists.
                    synchronized (markupSynchronizer.getScheduledOperations()) {
                        markupSynchronizer.ensureExecutor();
                        List<ONXUserContent> serverContentList = (List<ONXUserContent>) response.getResult();
                        ONXUserContent serverMainContent = null;
                        // Takes the first main markup that is not deleted and belongs to this
                        // application. Any further main markups stay in the list and are handled
                        // as ordinary server content below.
                        for (ONXUserContent userContent : serverContentList) {
                            if (userContent.getContentType() == TSContentConstants.TSUserContentType.TSUserContentMainMarkup && !userContent.isDeleted() && userContent.getApplicationName().equals(ONXConnector.getInstance().getApplicationName())) {
                                serverMainContent = userContent;
                                break;
                            }
                        }

                        for (TSMarkup markup : getMarkups(false)) {
                            boolean isMainMarkup = markup.getName().equals(getResources().getString(R.string.main_markup_name));
                            // The local main markup is paired with the server main markup by role,
                            // not by content id. It is removed from the list so the loop after
                            // this one does not add it locally a second time.
                            if (isMainMarkup && serverMainContent != null) {
                                ONXSynchronizeUserContentOperation synchronizeOperation = new ONXSynchronizeUserContentOperation(
                                        markup, true, serverMainContent, ONXConnector.getInstance(),
                                        ONXResolveConflictAskUser, markupSynchronizer, getActivity());
                                markupSynchronizer.addCountAndExecute(synchronizeOperation);
                                serverContentList.remove(serverMainContent);
                            } else if (markup.getContentId() <= 0) { // local markup doesn't exist on server yet
                                ONXSynchronizeUserContentOperation synchronizeOperation = new ONXSynchronizeUserContentOperation(
                                        markup, isMainMarkup, null, ONXConnector.getInstance(),
                                        ONXResolveConflictAskUser, markupSynchronizer, getActivity());
                                markupSynchronizer.addCountAndExecute(synchronizeOperation);
                            } else {
                                // Local and server content are matched by GUID. A local markup
                                // that has a content id but no matching GUID on the server gets no
                                // operation.
                                TSUserContent localContent = TSUserContent.getContentFromDB(markup.getContentId(), getUserId());
                                ONXUserContent serverContent = null;
                                for (ONXUserContent userContent : serverContentList) {
                                    if (userContent.getGuid().equals(localContent.getGuid())) {
                                        serverContent = userContent;
                                        break;
                                    }
                                }
                                if (serverContent != null) {
                                    ONXSynchronizeUserContentOperation synchronizeOperation = new ONXSynchronizeUserContentOperation(
                                            markup, isMainMarkup, serverContent, ONXConnector.getInstance(),
                                            ONXResolveConflictAskUser, markupSynchronizer, getActivity());
                                    // Each matched server entry is removed so that only unmatched
                                    // server content is left for the local-add loop.
                                    serverContentList.remove(serverContent);
                                    markupSynchronizer.addCountAndExecute(synchronizeOperation);
                                }
                            }
                        }

                        // Add remaining contents to synchronizer - all of them should be added locally
                        for (ONXUserContent serverContent : serverContentList) {
                            // Deleted content and content of other applications are never created
                            // locally.
                            if (serverContent.isDeleted() || !serverContent.getApplicationName().equals(ONXConnector.getInstance().getApplicationName())) {
                                continue;
                            }

                            ONXSynchronizeUserContentOperation synchronizeOperation = new ONXSynchronizeUserContentOperation(
                                    null, false, serverContent, ONXConnector.getInstance(),
                                    ONXResolveConflictAskUser, markupSynchronizer, getActivity());
                            markupSynchronizer.addCountAndExecute(synchronizeOperation);
                        }
                    }
                } else {
                    // The error flag makes sure a failed response is logged and reported to the
                    // synchronizer only once.
                    if (!response.isErrorHandled()) {
                        response.setErrorHandled(true);
                        Log.e("MapFragment", "Failed to read user content, " + response.getError());
                        markupSynchronizer.notifyCouldNotStartSynchronization(response);
                    }
                }
                break; // request type getUserContents

            case ONXRequestTypeGetUserTracks:
                trackSynchronizer.resetLastRequest();
                if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
                    // Counts the queued track operations. When none are queued, the synchronizer
                    // is told there is nothing to do, because no operation will report back.
                    int executedOperations = 0;
                    synchronized (trackSynchronizer.getScheduledOperations()) {
                        trackSynchronizer.ensureExecutor();
                        List<ONXUserContent> serverContentList = (List<ONXUserContent>) response.getResult();
                        // This includes tracks marked as deleted, so their deletion can be pushed
                        // to the server.
                        List<ONXTrack> localTracks = getTracksForSynchronization();
                        ONXTrack localTrack;
                        TSUserContent localContent;
                        ONXUserContent serverContent;

                        if (CollectionUtils.isNotEmpty(localTracks)) {
                            for (Iterator<ONXTrack> localTrackIterator = localTracks.iterator(); localTrackIterator.hasNext(); ) {
                                localTrack = localTrackIterator.next();
                                // A content id of zero or less means the track was never uploaded.
                                if (localTrack.getContentId() <= 0) { // local track doesn't exist on server
                                    ONXSynchronizeUserTrackOperation synchronizeOperation = new ONXSynchronizeUserTrackOperation(localTrack, null, ONXConnector.getInstance(), ONXResolveConflictAskUser, trackSynchronizer, getActivity());
                                    // Every track operation gets the same validity window, which
                                    // is slightly shorter than the sync interval.
                                    synchronizeOperation.setValidityInterval(getTrackOperationValidity());
                                    trackSynchronizer.addCountAndExecute(synchronizeOperation);
                                    executedOperations++;
                                } else {
                                    localContent = TSUserContent.getContentFromDB(localTrack.getContentId(), getUserId());
                                    serverContent = null;

                                    for (ONXUserContent userContent : serverContentList) {
                                        if (userContent.getGuid().equals(localContent.getGuid())) {
                                            serverContent = userContent;
                                            break;
                                        }
                                    }

                                    if (serverContent != null) {
                                        ONXSynchronizeUserTrackOperation synchronizeOperation = new ONXSynchronizeUserTrackOperation(localTrack, serverContent, ONXConnector.getInstance(), ONXResolveConflictAskUser, trackSynchronizer, getActivity());
                                        synchronizeOperation.setValidityInterval(getTrackOperationValidity());
                                        // The matched server track is removed so the loop below
                                        // does not create it locally again.
                                        serverContentList.remove(serverContent);
                                        trackSynchronizer.addCountAndExecute(synchronizeOperation);
                                        executedOperations++;
                                    }
                                }
                            }
                        }

                        // Add remaining contents to synchronizer - all of them should be added locally
                        for (ONXUserContent serverContent2 : serverContentList) {
                            // Deleted server tracks and tracks of other applications are never
                            // added locally.
                            if (serverContent2.isDeleted() || !serverContent2.getApplicationName().equals(ONXConnector.getInstance().getApplicationName())) {
                                continue;
                            }

                            ONXSynchronizeUserTrackOperation synchronizeOperation = new ONXSynchronizeUserTrackOperation(null, serverContent2, ONXConnector.getInstance(), ONXResolveConflictAskUser, trackSynchronizer, getActivity());
                            synchronizeOperation.setValidityInterval(getTrackOperationValidity());
                            trackSynchronizer.addCountAndExecute(synchronizeOperation);
                            executedOperations++;
                        }
                    }
                    if (executedOperations == 0) {
                        trackSynchronizer.nothingToSynchronize();
                    }
                } else {
                    if (!response.isErrorHandled()) {
                        response.setErrorHandled(true);
                        Log.e("MapFragment", "Failed to read track content, " + response.getError());
                        trackSynchronizer.notifyCouldNotStartSynchronization(response);
                    }
                }
                break; // request type getUserTracks

            case ONXRequestTypeGetAccess:
                if (response.getStatusCode() != ONXResponseStatusSuccess) {
                    Log.i("MapFragment", "GetAccess request failed. Error:" + response.getError());
                    showRetryDialog(getResources().getString(R.string.request_failed),
                            getResources().getString(R.string.access_request_failed),
                            3);
                } else {
                    Log.i("MapFragment", "GetAccess request finished");
                    accessUpdated((ONXAccess) response.getResult(), true);
                    // Force user to enable location if service is not enabled
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            && !locationEnabled(false)
                            && UserDefaults.getInstance(getActivity()).getBoolean("ShowLocationDialog", true)) {
                        showLocationDialog();
                    }
                }

                break;

            case ONXRequestTypeGetBasemaps:
                if (response.getStatusCode() != ONXResponseStatusSuccess) {
                    Log.i("MapFragment", "GetBasemaps request failed. Error: " + response.getError());
                    showRetryDialog(getResources().getString(R.string.request_failed),
                            getResources().getString(R.string.basemaps_request_failed),
                            1);
                } else {
                    Log.i("MapFragment", "GetBasemaps request finished.");

                    // No basemap is displayed yet, so request a full core data update
                    if (basemapLayer == null) {
                        Log.i("MapFragment", "Sending update core data on-demand request.");
                        CoreDataLoader.getInstance(getActivity()).updateCoreData(CoreDataUpdateType.Full);
                    }

                    displayBasemap();
                }
                break;

            case ONXRequestTypeAcquireProduct:
                if (response.getStatusCode() != ONXResponseStatusSuccess) {
                    Log.i("MapFragment", String.format("AcquireProduct request failed, %s", response.getError()));
                    // The product trial is marked as not handled again before the failure message
                    // is shown.
                    setProductsTrialHandled(false);
                    showMessageDialog(getString(R.string.request_failed),
                            getString(R.string.product_trial_request_failed), getString(R.string.cancel));
                } else {
                    Log.i("MapFragment", "AcquireProduct request finished.");
                    accessUpdated((ONXAccess) response.getResult(), true);
                    // The trial length goes to both strings, and twice to the second one. With a
                    // friend referral that is 14, otherwise 7.
                    int duration = getTrialDays();
                    showMessageDialog(
                            getString(R.string.trial_acquired, duration),
                            getString(R.string.product_trial_acquired, duration, duration),
                            getString(R.string.ok), "TrialAcquired");
                }
                // The acquiring overlay is hidden on both success and failure.
                acquiringTrial.setVisibility(View.GONE);

                break;

            case ONXRequestTypeAcquireMembership:
                if (response.getStatusCode() != ONXResponseStatusSuccess) {
                    Log.i("MapFragment", String.format("AcquireMembership request failed, %s", response.getError()));
                    // The membership trial is marked as not handled again after a failure.
                    setMembershipTrialHandled(false);
                    showMessageDialog(getString(R.string.request_failed),
                            getString(R.string.membership_trial_request_failed), getString(R.string.cancel));
                } else {
                    Log.i("MapFragment", "AcquireMembership request finished.");
                    accessUpdated((ONXAccess) response.getResult(), true);
                }
                // The acquiring overlay is hidden on both success and failure.
                acquiringTrial.setVisibility(View.GONE);

                break;
            default:
                break;
        }
    }

    /**
     * Validity is the synchronization interval minus 60, in the same unit. An interval of 900
     * gives 840.
     */
    private int getTrackOperationValidity() {
        return TrackSynchronizer.getSynchronizationInterval() - 60;
    }

    /**
     * Get user tracks for track synchronization. This list contains tracks displayed on map with not deleted status
     * and deleted tracks that should be deleted on server.
     */
    private List<ONXTrack> getTracksForSynchronization() {
        List<ONXTrack> tracksForSync = new ArrayList<>();

        // The map or its values may be null. In that case only the deleted tracks are returned.
        Map<Integer, ONXTrack> drawnTracks = getTracks(false);
        if (drawnTracks != null && drawnTracks.values() != null) {
            tracksForSync.addAll(drawnTracks.values());
        }

        // Tracks marked deleted are not drawn, so they are read from the database to push their
        // deletion.
        List<ONXTrack> deletedTracks = ONXDBTrack.getMarkDeletedTracks(ONXDBHelper.getInstance(), getUserId());
        if (CollectionUtils.isNotEmpty(deletedTracks)) {
            tracksForSync.addAll(deletedTracks);
        }

        return tracksForSync;
    }

    /**
     * Get two weeks of trial days if the user completed a friend referral, otherwise one week
     *
     * @return number of trial days
     */
    private int getTrialDays() {
        // Returns 14 if the user completed a friend referral, otherwise 7.
        boolean doubleTrial = ONXUserHelper.getInstance().didUserCompleteFriendReferral(getUserId());
        return doubleTrial ? 14 : 7;
    }

    public void userDidLogin(ONXUser user, boolean firstRun) {
        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        Activity activity = getActivity();
        int basemapID;
        // The per-user saved basemap is used only while attached to an activity. Otherwise the
        // default basemap id resource is used.
        if (activity != null) {
            UserUniquePreferences preferences = new UserUniquePreferences(getActivity(), user.getUserID());
            basemapID = preferences.getSelectedBasemap();
        } else {
            basemapID = getResources().getInteger(R.integer.default_basemap_id);
        }

        handleFirstZoom(true);
        updatedCoords();

        ONXLayer basemap = ONXUserHelper.getInstance().getBasemapWithLayerID(basemapID, user.getUserID(), ONXDBHelper.getInstance());
        changeBasemap(basemap);

        if (firstRun) {
            // Locale.US keeps the month abbreviation in English on any device. The "kk" pattern
            // gives hours 1 to 24, so times just after midnight show hour 24.
            String installTimeStamp = new SimpleDateFormat("LLL d, y kk:mm", Locale.US).format(new Date());
            userDefaults.setString("FirstRunTimestamp", installTimeStamp);
        }

        updateWelmelioUser(user);
        // This flag is set just before access is requested for the new user.
        forceSmallSynchronizationDelay = true;
        // This must run before the Zendesk identity below is built. It sets the userID field that
        // the identity reads, and without it the identity would carry the previous user's id.
        getAccessForUser(user.getUserID());

        // Markups are reloaded only once the map graphics layer has loaded. Before that there is
        // nothing to reload into.
        if (mapGraphicsLayerLoaded) {
            reloadMarkups();
        }

        Tracker tracker = GoogleAnalyticsTrackers.getTracker(getActivity());
        tracker.send(new HitBuilders.EventBuilder().setCategory("event").setAction("User Login")
                .setLabel(Integer.toString(getUserId())).build());

        // Identify the user for Zendesk support
        String email = userDefaults.getString("UserLoginNameKey");
        String userName = userDefaults.getString("UserDisplayNameKey");
        // The identity uses the stored login name and display name together with the userID field.
        Identity anonymousIdentity = new AnonymousIdentity.Builder().withEmailIdentifier(email)
                .withExternalIdentifier(String.valueOf(userID)).withNameIdentifier(userName).build();
        ZendeskConfig.INSTANCE.setIdentity(anonymousIdentity);

        // The track helper is initialized only if it already exists, and it is bound to the map's
        // tracks layer for the current user.
        if (trackHelper != null) {
            trackHelper.initialize(getActivity(), this, map.getTracksLayer(), getUserId());
        }
    }

    /**
     * Continues without a user. Access is requested with id -1 and both synchronizers are stopped.
     */
    public void userDidSkipLogin() {
        // With id -1, no stored access is applied and no server request is sent, because both
        // require a positive id. The -1 is still saved under UserIDKey.
        getAccessForUser(-1);
        // A missing flag counts as a first run.
        boolean firstRun = UserDefaults.getInstance(getActivity()).getBoolean("FirstTimeRun", true);
        if (!firstRun) {
            // On later runs the grid layers are unloaded and the basemap is put back at index 0,
            // below all other layers.
            map.unloadGRIDLayers();
            insertLayer(basemapLayer, 0);
        } else {
            String installTimeStamp = new SimpleDateFormat("LLL d, y kk:mm", Locale.US).format(new Date());
            UserDefaults.getInstance(getActivity()).setString("FirstRunTimestamp", installTimeStamp);
        }

        markupSynchronizer.stopSynchronizationOperations();
        trackSynchronizer.stopSynchronizationOperations();

        if (mapGraphicsLayerLoaded) {
            reloadMarkups();
        }
    }

    private void getAccessForUser(int userID) {
        // The id is saved to the field and to preferences before any access lookup, including
        // non-positive ids.
        this.userID = userID;
        UserDefaults.getInstance(getActivity()).setInt("UserIDKey", this.userID);
        ONXAccessRequest accessRequest = new ONXAccessRequest(userID);
        // Apply the stored access first, then refresh it from the server when online
        if (userID > 0) {
            accessUpdated(accessRequest.getFromDB(getActivity()), false);
        }
        if (CoreDataLoader.getInstance(getActivity()).isDeviceOnline() && this.userID > 0) {
            CoreDataLoader.getInstance(getActivity()).getAccess(this, this.userID);
        }
    }

    @Override
    public void onHeartBeatUpdateFinished(final HeartBeat heartBeat, final List<RequestInfo> requestInfos) {
        // The layer loading error counters are reset at the start of every heartbeat result,
        // whether it succeeded or failed.
        map.resetLayersLoadingErrorCounters();
        boolean requestsFailed = false;


        // A single failed request marks the whole heartbeat as failed. Each failure is logged with
        // its request type.
        for (RequestInfo request : requestInfos) {
            if (request.getResponseStatus() != ONXResponseStatusSuccess) {
                Log.e("MapFragment", String.format("Heartbeat request failed. Request type: %s. Error: %s",
                        request.getRequest().getRequestType().name(), request.getError()));
                requestsFailed = true;
            }
        }

        if (requestsFailed) {
            Activity activity = getActivity();
            // If the fragment is detached, no retry happens and the retry flag is left as it was.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Retry the heart beat once with a full core data update
                        if (heartBeat.isRetry()) {
                            heartBeat.setIsRetry(false);
                        } else {
                            heartBeat.setIsRetry(true);
                            CoreDataLoader.getInstance(getActivity()).updateCoreData(CoreDataUpdateType.Full);
                        }
                    }
                });
            }
        } else {
            // On success the flag is cleared, so the next failure may retry again.
            heartBeat.setIsRetry(false);
            coreDataUpdated(requestInfos);
        }
    }

    @Override
    public boolean shouldStartHeartbeat(HeartBeat heartBeat) {
        Log.i("MapFragment", "shouldStartHeartbeat");
        // A heartbeat starts only when no cache generator exists or none is in progress.
        return getTSCacheGenerator() == null || !getTSCacheGenerator().isInProgress();
    }

}
