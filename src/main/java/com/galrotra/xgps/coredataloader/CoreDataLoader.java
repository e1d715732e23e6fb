/*
 * Keeps one loader per process that sends core data requests, tracks one RequestInfo per request
 * type, and drives periodic refreshes through HeartBeat timers. A timer tick calls
 * heartbeatAction. Until the ICD flag is stored, that queues the ICD request alone on the
 * heartbeat; after that it queues the full set of data requests. getRequest either joins an
 * in-progress request of the same type or builds and sends a new one. Each completion arrives in
 * coreDataRequestFinished, which updates the tracked state and notifies the callers. Once every
 * request on an executing heartbeat is done, it appends an access request if a user is signed in,
 * then reports the batch to the CoreDataLoaderDelegate. The requests map serves as the lock for
 * this shared state.
 */
package com.galrotra.xgps.coredataloader;

import android.content.Context;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXRequestStatus;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.access.ONXAccessRequest;
import com.galrotra.coredata.bundles.ONXBundlesRequest;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBSortList;
import com.galrotra.coredata.icd.ONXICDRequest;
import com.galrotra.coredata.icontypes.ONXIconTypesRequest;
import com.galrotra.coredata.layer.ONXBasemapsRequest;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.memberships.ONXMembershipsRequest;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.products.ONXProductsRequest;
import com.galrotra.coredata.sortlists.ONXSortList;
import com.galrotra.coredata.sortlists.ONXSortListType;
import com.galrotra.coredata.sortlists.ONXSortListsRequest;
import com.galrotra.coredata.tag.ONXTagsRequest;
import com.galrotra.coredata.tutorials.ONXTutorialsRequest;
import com.galrotra.xgps.layersbasemaps.FavoriteBasemaps;
import com.galrotra.xgps.markupsshare.RoamSymbolMarkupGenerator;
import com.galrotra.xgps.markupsshare.SymbolLoadTask;
import com.galrotra.xgps.markupsshare.SymbolLoadTaskDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoreDataLoader implements ONXRequestDelegate, HeartBeatDelegate, SymbolLoadTaskDelegate {
    private final static String TAG = "CoreDataLoader";

    private static CoreDataLoader instance;
    private Context appContext;
    /**
     * One entry per request type; submitting the same type again replaces the entry, so only the
     * latest request of each type is tracked.
     */
    private Map<ONXRequestType, RequestInfo> requests;
    /**
     * Heartbeats keyed by update type; the constructor registers only Full.
     */
    private Map<CoreDataUpdateType, HeartBeat> heartbeats;
    /**
     * Supplies the user id and the start decision and receives finished batches; heartbeatAction
     * starts nothing while it is null.
     */
    private CoreDataLoaderDelegate delegate;

    /**
     * Synchronized so that concurrent first calls build only one loader; later calls ignore their
     * context argument.
     */
    public static synchronized CoreDataLoader getInstance(Context context) {
        if (instance == null) {
            instance = new CoreDataLoader(context);
        }
        return instance;
    }

    private CoreDataLoader(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to a short-lived context such as an activity.
        this.appContext = context.getApplicationContext();
        this.requests = new HashMap<ONXRequestType, RequestInfo>();
        this.heartbeats = new HashMap<CoreDataUpdateType, HeartBeat>();

        // Starts the Full refresh timer at once; its first tick comes one interval later.
        this.registerHeartBeat(CoreDataUpdateType.Full);
    }

    /**
     * Builds a heartbeat that ticks every 300 seconds, with an empty request list and this loader
     * as its timer target. setInterval already starts a timer before the delegate is set. That is
     * harmless because the first tick is a full interval away, and resumeHeartBeat below restarts
     * the timer anyway.
     */
    private void registerHeartBeat(CoreDataUpdateType updateType) {
        HeartBeat hb = new HeartBeat();
        hb.setUpdateType(updateType);
        hb.setInterval(300);
        hb.setExecuting(false);
        hb.setRequests(new ArrayList<ONXRequest>());
        hb.setDelegate(this);
        this.heartbeats.put(updateType, hb);
        hb.resumeHeartBeat();
    }

    /**
     * Runs for every request this loader sent. Holding the requests lock for the whole method
     * keeps the status checks and the heartbeat bookkeeping consistent with getRequest and
     * cancelRequestType running on other threads.
     */
    public void coreDataRequestFinished(final ONXRequest request, final ONXResponse response){
        synchronized (this.requests) {
            RequestInfo requestInfo = this.getRequestInfoForType(request.getRequestType());

            // Results arriving after cancellation are dropped without notifying delegates, but
            // still reach the heartbeat check below.
            if (requestInfo != null
                    && requestInfo.getRequestStatus() != ONXRequestStatus.ONXRequestStatusCanceled){
                requestInfo.setResponseStatus(response.getStatusCode());
                requestInfo.setError(response.getError());
                requestInfo.setRequestStatus(ONXRequestStatus.ONXRequestStatusFinished);

                // Delegates sit in a weak-keyed set, so callers that were garbage collected are
                // gone from it. A null entry comes from a request submitted with no delegate and
                // is skipped.
                for (ONXRequestDelegate dlg : requestInfo.getDelegates()){                
                    if (dlg != null){
                        dlg.coreDataRequestFinished(request, response);
                    }
                }
            }
            // A heartbeat is done only when every request on it has left the in-progress state.
            // Any earlier completion returns from the whole method here, and the check repeats on
            // the next completion.
            for (HeartBeat hb : this.heartbeats.values()) {
                if (hb.isExecuting()){

                    List<RequestInfo> reqInfos = new ArrayList<RequestInfo>();
                    boolean updateAccess = false;
                    for (ONXRequest req : hb.getRequests()) {
                        RequestInfo reqInfo = this.getRequestInfoForType(req.getRequestType());
                        // A missing or cancelled entry means this batch can never complete, so the
                        // heartbeat is freed for a later tick and nothing is reported.
                        if (reqInfo == null
                                || reqInfo.getRequestStatus() == ONXRequestStatus.ONXRequestStatusCanceled) {
                            hb.setExecuting(false);
                            return;
                        }
                        // Still waiting on this request; returning leaves the heartbeat executing.
                        if (reqInfo.getRequestStatus() == ONXRequestStatus.ONXRequestStatusInProgress){
                            return;
                        }

                        reqInfos.add(reqInfo);
                        
                        // Runs only when the completion being handled is the ICD one. The stored
                        // flag makes later ticks switch to the full request set; on failure the
                        // flag stays false, so a later tick asks for the ICD again. Favorites and
                        // roam symbols are set up whether or not the load succeeded.
                        if (req.getRequestType() == ONXRequestType.ONXRequestTypeGetICD
                                && request.getRequestType() == ONXRequestType.ONXRequestTypeGetICD) {
                            if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
                            	Log.i(TAG, "ICD Load Success");
                                UserDefaults defaults = UserDefaults.getInstance(this.appContext);
                                defaults.setBoolean("ONXICDLoaded", true);
                            } else {
                            	Log.e(TAG, "ICD Load Unsuccessful: " + response.getError());
                            }
                            initializeFavoriteBasemaps();

                            // Load roam symbols
                            SymbolLoadTask task = new SymbolLoadTask(this.appContext, false, this);
                            task.execute(new Context[0]);

                        }
                        if (req.getRequestType() == ONXRequestType.ONXRequestTypeGetAccess) {
                            updateAccess = true;
                        }
                    }

                    // A user id above zero counts as signed in.
                    boolean hasToken  = (delegate != null) && (delegate.getCurrentUserId() > 0);

                    // Access is fetched as one more step of the same batch. Adding it keeps the
                    // heartbeat executing, and its own completion comes back through here with
                    // updateAccess true to finish. For example, with seven Full requests and user
                    // 42 signed in, the report is sent only after the access request also
                    // finishes.
                    if (!updateAccess && hasToken) {
                        hb.getRequests().add(getAccess(null, delegate.getCurrentUserId()));
                        return;
                    }

                    // Cleared before notifying, so a call to updateCoreData from inside the
                    // callback is not refused as already running.
                    hb.setExecuting(false);
                    if (this.delegate != null) {
                        this.delegate.onHeartBeatUpdateFinished(hb, reqInfos);
                    }

                }
            }
        }
    }
    
    /**
     * Locking the same map again from callers that already hold it works because Java monitors are
     * reentrant.
     */
    private RequestInfo getRequestInfoForType(ONXRequestType type) {
        synchronized (this.requests) {
            RequestInfo requestInfo = this.requests.get(type);
            return requestInfo;
        }
    }

    /**
     * Cancels the given object and also the request tracked for its type, which may be a newer
     * one; later results of that type are then dropped.
     */
    public void cancelRequest(ONXRequest request){
    	request.cancel();
    	
    	this.cancelRequestType(request.getRequestType());
    }

    /**
     * Marks the entry cancelled, so coreDataRequestFinished ignores its result and ends any
     * heartbeat waiting on it; a type with no entry is left alone.
     */
    public void cancelRequestType(ONXRequestType requestType) {
        synchronized (this.requests) {
            RequestInfo oldRequestInfo = this.getRequestInfoForType(requestType);
            if (oldRequestInfo != null) {
                oldRequestInfo.getRequest().cancel();
                oldRequestInfo.setRequestStatus(ONXRequestStatus.ONXRequestStatusCanceled);
            }
        }
    }

    /**
     * Registers the entry before sending, so the completion finds an in-progress entry. The loader
     * itself is the request's delegate and forwards results to the caller's delegate.
     */
    private void submitRequest(ONXRequest request, ONXRequestDelegate delegate) {
        synchronized (this.requests) {
            RequestInfo requestInfo = new RequestInfo(request, delegate);
            this.requests.put(request.getRequestType(), requestInfo);
            request.send(ONXConnector.getInstance(), this, this.appContext);
        }
    }

    /**
     * Returns the request of the given type, either by joining one already in progress or by
     * building and sending a new one. userID matters only for access requests; the other getters
     * pass Integer.MIN_VALUE. Returns null for an access request with userID 0. It also returns
     * null for the products, bundles, memberships, sort lists and tags types while an ICD request
     * is in progress.
     */
    private ONXRequest getRequest(ONXRequestType type, ONXRequestDelegate delegate, int userID) {
        synchronized (this.requests) {
            RequestInfo icdRequestInfo = this.getRequestInfoForType(ONXRequestType.ONXRequestTypeGetICD);
            RequestInfo requestInfo = this.getRequestInfoForType(type);
            // A blank entry has no status, so it falls into the branch that builds a new request.
            if (requestInfo == null) {
                requestInfo = new RequestInfo();
            }
            ONXRequest request = null;

            // Cancel request if user id has been changed.
            switch (type) {
                // An access request made for another user is cancelled, which marks its entry
                // cancelled so the code below builds a fresh request for userID.
                case ONXRequestTypeGetAccess:
                    ONXAccessRequest accessRequest = (ONXAccessRequest) requestInfo.getRequest();
                    if (accessRequest != null && accessRequest.getUserID() != userID) {
                        accessRequest.cancel();
                        this.cancelRequestType(type);
                    }
                    break;
                default:
                    break;
            }

            // Deduplicates concurrent callers: the new delegate joins the set notified by the
            // running request, and no second network call is made.
            if (requestInfo.getRequestStatus() == ONXRequestStatus.ONXRequestStatusInProgress) {
                if (delegate != null) {
                    requestInfo.getDelegates().add(delegate);
                }
                request = requestInfo.getRequest();
            } else if (requestInfo.getRequestStatus() != ONXRequestStatus.ONXRequestStatusInProgress) {
                switch (type) {
                    case ONXRequestTypeGetAccess:
                        if (userID == 0) {
                            return null;
                        } else {
                            request = new ONXAccessRequest(userID);
                        }
                        break;
                    case ONXRequestTypeGetTutorials:
                        request = new ONXTutorialsRequest();
                        break;
                    case ONXRequestTypeGetBasemaps:
                        request = new ONXBasemapsRequest();
                        break;
                    case ONXRequestTypeGetProducts:
                        // These types wait for the ICD load; the caller gets null, and
                        // heartbeatAction removes that null from the batch.
                        if (icdRequestInfo != null && (icdRequestInfo.getRequestStatus() == ONXRequestStatus.ONXRequestStatusInProgress)) {
                            return null;
                        }
                        request = new ONXProductsRequest();
                        break;
                    case ONXRequestTypeGetBundles:
                        if (icdRequestInfo != null && (icdRequestInfo.getRequestStatus() == ONXRequestStatus.ONXRequestStatusInProgress)) {
                            return null;
                        }
                        request = new ONXBundlesRequest();
                        break;
                    case ONXRequestTypeGetMemberships:
                        if (icdRequestInfo != null && (icdRequestInfo.getRequestStatus() == ONXRequestStatus.ONXRequestStatusInProgress)) {
                            return null;
                        }
                        request = new ONXMembershipsRequest();
                        break;
                    case ONXRequestTypeGetICD:
                        request = new ONXICDRequest();
                        break;
                    case ONXRequestTypeGetIconTypes:
                        request = new ONXIconTypesRequest(ONXConnector.getInstance().getServiceUrl(), new RoamSymbolMarkupGenerator(), false);
                        break;
                    case ONXRequestTypeSortLists:
                        if (icdRequestInfo != null && (icdRequestInfo.getRequestStatus() == ONXRequestStatus.ONXRequestStatusInProgress)) {
                            return null;
                        }
                        request = new ONXSortListsRequest();
                        break;
                    case ONXRequestTypeGetTags:
                        if (icdRequestInfo != null && (icdRequestInfo.getRequestStatus() == ONXRequestStatus.ONXRequestStatusInProgress)) {
                            return null;
                        }
                        request = new ONXTagsRequest();
                        break;
                    default:
                        throw new IllegalArgumentException("The request type is not implemented. Type: " + type.name());
                }
                // Replaces the finished, cancelled or blank entry for this type with a fresh
                // in-progress one.
                this.submitRequest(request, delegate);
            } else {
                request = requestInfo.getRequest();
            }
            return request;
        }
    }

    /**
     * Reads the persisted flag set after a successful ICD load; it is false until then, including
     * on first run.
     */
    public boolean isICDLoaded() {
        boolean loaded = false;
        UserDefaults defaults = UserDefaults.getInstance(this.appContext);
        loaded = defaults.getBoolean("ONXICDLoaded", false);
        return loaded;
    }
    
    /**
     * Starts a Full update now instead of waiting for the timer; returns whether a batch was
     * started.
     */
    public boolean heartBeat() {
    	return this.updateCoreData(CoreDataUpdateType.Full);
    }

    /**
     * Called on the heartbeat's timer thread and by updateCoreData. Starts nothing when offline,
     * without a delegate, or while the heartbeat is already executing, so ticks never overlap a
     * running batch.
     */
    public boolean heartbeatAction(HeartBeat hb) {
        boolean didStart = false;
        if (this.isDeviceOnline()) {
            if (this.delegate != null && hb != null && !hb.isExecuting()) {
                
            	// Until the ICD flag is stored, a Full tick sends only the ICD request, without
            	// asking the delegate.
            	if (!this.isICDLoaded() && (hb.getUpdateType() == CoreDataUpdateType.Full)) {
                    hb.getRequests().clear();
                    hb.getRequests().add(this.getICD(null));
                    hb.setExecuting(true);
                    didStart = true;
                } else if (this.delegate.shouldStartHeartbeat(hb)) {
                    hb.getRequests().clear();
                    switch (hb.getUpdateType()) {
                        case Full:
                            hb.getRequests().add(this.getBasemaps(null));
                            hb.getRequests().add(this.getBundles(null));
                            hb.getRequests().add(this.getProducts(null));
                            hb.getRequests().add(this.getMemberships(null));
                            hb.getRequests().add(this.getIcons(null));
                            hb.getRequests().add(this.getSortLists(null));
                            hb.getRequests().add(this.getTags(null));
                            // Drops the nulls that getRequest returns for types blocked by a
                            // running ICD load, so coreDataRequestFinished waits only on real
                            // requests.
                            hb.getRequests().removeAll(Collections.singleton(null));
                            hb.setExecuting(true);
                            didStart = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return didStart;
    }
    
    /**
     * Returns false and logs when no heartbeat is registered for the type.
     */
    public boolean updateCoreData(CoreDataUpdateType type) {
        boolean didStart = false;
        HeartBeat hb  = this.heartbeats.get(type);
        if (hb != null) {
            didStart = this.heartbeatAction(hb);
        } else {
        	Log.i(TAG, "No heartbeat is registered for this update type. Update type: " + type.name());
        }
        return didStart;
    }
    
    public boolean isDeviceOnline() {
        return TSUtils.isNetworkAvailable(this.appContext);
    }

    /**
     * This and the other typed getters go through getRequest and cast its result; a null from
     * getRequest comes back as null.
     */
    public ONXTutorialsRequest getTutorials(ONXRequestDelegate delegate){
        ONXTutorialsRequest request = (ONXTutorialsRequest)this.getRequest(ONXRequestType.ONXRequestTypeGetTutorials, delegate, Integer.MIN_VALUE);
        return request;
    }

    public ONXBasemapsRequest getBasemaps(ONXRequestDelegate delegate){
        ONXBasemapsRequest request = (ONXBasemapsRequest)this.getRequest(ONXRequestType.ONXRequestTypeGetBasemaps, delegate, Integer.MIN_VALUE);
        return request;
    }

    public ONXProductsRequest getProducts(ONXRequestDelegate delegate){
        ONXProductsRequest request = (ONXProductsRequest)this.getRequest(ONXRequestType.ONXRequestTypeGetProducts, delegate, Integer.MIN_VALUE);
        return request;
    }

    public ONXBundlesRequest getBundles(ONXRequestDelegate delegate){
        ONXBundlesRequest request = (ONXBundlesRequest)this.getRequest(ONXRequestType.ONXRequestTypeGetBundles, delegate, Integer.MIN_VALUE);
        return request;
    }

    public ONXMembershipsRequest getMemberships(ONXRequestDelegate delegate){
    	ONXMembershipsRequest request = (ONXMembershipsRequest)this.getRequest(ONXRequestType.ONXRequestTypeGetMemberships, delegate, Integer.MIN_VALUE);
        return request;
    }

    /**
     * Returns null when userID is 0; a different userID cancels the running access request of the
     * previous user first.
     */
    public ONXAccessRequest getAccess(ONXRequestDelegate delegate, int userID){
    	ONXAccessRequest request = (ONXAccessRequest) this.getRequest(ONXRequestType.ONXRequestTypeGetAccess, delegate, userID);
    	return request;
    }

    public ONXICDRequest getICD(ONXRequestDelegate delegate){
    	ONXICDRequest request = (ONXICDRequest)this.getRequest(ONXRequestType.ONXRequestTypeGetICD, delegate, Integer.MIN_VALUE);
    	return request;
    }

    public ONXSortListsRequest getSortLists(ONXRequestDelegate delegate){
    	ONXSortListsRequest request = (ONXSortListsRequest)this.getRequest(ONXRequestType.ONXRequestTypeSortLists, delegate, Integer.MIN_VALUE);
    	return request;
    }

    public ONXTagsRequest getTags(ONXRequestDelegate delegate){
    	ONXTagsRequest request = (ONXTagsRequest)this.getRequest(ONXRequestType.ONXRequestTypeGetTags, delegate, Integer.MIN_VALUE);
    	return request;
    }

    public CoreDataLoaderDelegate getDelegate() {
    	return delegate;
    }

    public void setDelegate(CoreDataLoaderDelegate delegate) {
    	this.delegate = delegate;
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller affect which
     * heartbeat updateCoreData finds.
     */
    public Map<CoreDataUpdateType, HeartBeat> getHeartbeats() {
    	return this.heartbeats;
    }

    public ONXIconTypesRequest getIcons(ONXRequestDelegate delegate){
    	ONXIconTypesRequest request = (ONXIconTypesRequest)this.getRequest(ONXRequestType.ONXRequestTypeGetIconTypes, delegate, Integer.MIN_VALUE);
        return request;
    }

    @Override
    public void iconTypeLoadComplete() {
    }

    /**
     * Seeds favorites only when the favorites store is empty. It takes the public basemaps from
     * the local database, sorts them by the list sort list and adds the first min(count, limit).
     * With a limit of 5, eight public basemaps add the first five and three add all three. Without
     * a stored sort list nothing is added.
     */
    private void initializeFavoriteBasemaps() {
        Log.d(TAG, "initializeFavoriteBasemaps");
        FavoriteBasemaps mFavoriteBasemaps = FavoriteBasemaps.getInstance(this.appContext);
        if (!mFavoriteBasemaps.favoritesEmpty()){
            // Already initialized
            return;
        }
        
        ONXBasemapsRequest request = new ONXBasemapsRequest();
        List<ONXLayer> basemapList = request.getAllFromDB(this.appContext);
        List<ONXLayer> publicBasemapList = new ArrayList<ONXLayer>();

        // Only include public basemaps
        for (ONXLayer currentBasemap : basemapList) {
            if (currentBasemap.isPublic()) {
                publicBasemapList.add(currentBasemap);
            }
        }
        ONXSortList sortList = ONXDBSortList.getSortList(ONXSortListType.ONXSortListTypeListSort, ONXDBHelper.getInstance());
        if (sortList != null){
            sortList.sortLayers(publicBasemapList);

            // Add the first basemaps, up to the favorites limit, to favorites
            if (publicBasemapList.size() >= mFavoriteBasemaps.getFavoritesLimit()) {
                for (int i = 0; i < mFavoriteBasemaps.getFavoritesLimit(); i++) {
                    mFavoriteBasemaps.addFavorite(publicBasemapList.get(i).getLayerID());
                }
            } else {
                for (ONXLayer bmap : publicBasemapList) {
                    mFavoriteBasemaps.addFavorite(bmap.getLayerID());
                }
            }
        } else {
            Log.e(TAG, "SortList not loaded");
        }
    }
}
