/*
 * Synchronizes one local track with its copy on the server, deciding whether to import, export,
 * delete or hand a conflict to the user. run() checks cancellation, change and expiry, then sends
 * an ONXGetUserTrackRequest marked synchronous, with this object as its delegate.
 * coreDataRequestFinished routes each response by request type: the metadata response drives the
 * decision tree, the data response rebuilds the track from JSON, and the send response records the
 * export in the local TSUserContent. trackToSynchronize, serverContent, exportedContentGuid and
 * synchronizationDate are shared and replaced as these steps run, and every outcome is reported to
 * the delegate.
 */
package com.galrotra.coredata.tracks;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;
import com.briritia.utils.collections.CollectionUtils;
import com.briritia.utils.dates.DateUtils;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXResolveConflictStrategy;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXUserContentStatus;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.usercontent.ONXSendUserContentRequest;
import com.galrotra.coredata.usercontent.ONXSendUserContentResponse;
import com.galrotra.coredata.usercontent.ONXUserContent;
import com.galrotra.coredata.usercontent.ONXUserContentError;

import java.util.Date;
import java.util.List;

/**
 * run() is the entry point; because it is also the delegate of every request it sends, later steps
 * continue in coreDataRequestFinished rather than in run().
 */
public class ONXSynchronizeUserTrackOperation implements ONXRequestDelegate, Runnable {

    private static final String TAG = "ONXSynchronizeOp";

    /**
     * Set once in the constructor and compared against validityInterval to decide whether run()
     * may still contact the server.
     */
    private Date operationCreationDate;
    /**
     * Seconds, because isOperationExpired adds it with DateUtils.addSeconds; the default of 240
     * gives the operation four minutes from construction.
     */
    private int validityInterval = 240;
    /**
     * Volatile so that cancel() called on another thread is seen by run(); the flag is read only
     * at the start of run(), so an operation already past that check is not stopped.
     */
    private volatile boolean canceled;
    /**
     * Null means the content exists only on the server; it is replaced by a rebuilt track after an
     * import and set to null after deleteTrack.
     */
    private ONXTrack trackToSynchronize;
    /**
     * Starts as the content passed in and is replaced by the entry with the same guid from the
     * fetched metadata list.
     */
    private ONXUserContent serverContent;
    private ONXConnector connector;
    private ONXResolveConflictStrategy resolveConflictStrategy;
    private ONXSynchronizeUserTrackOperationDelegate delegate;
    /**
     * Filled from the numeric content ID of a successful export and used as the guid when
     * updateContentAttributes creates a new local record.
     */
    private String exportedContentGuid;
    /**
     * The server's update date from the export response, stored as the synchronization date of the
     * local content record.
     */
    private Date synchronizationDate;
    /**
     * Holds the send request while an export is in progress; every branch of the export response
     * sets it back to null.
     */
    private ONXRequest request;
    private String email;
    /**
     * Only the application context is kept, so the operation does not hold on to the context
     * object it was given.
     */
    private Context appContext;

    /**
     * Either the track or the server content may be null, but context must not be, since
     * getApplicationContext is called on it.
     */
    public ONXSynchronizeUserTrackOperation(ONXTrack trackToSynchronize, ONXUserContent userTrackToImport, ONXConnector connector, ONXResolveConflictStrategy strategy, ONXSynchronizeUserTrackOperationDelegate delegate, Context context) {
        this.trackToSynchronize = trackToSynchronize;
        this.serverContent = userTrackToImport;
        this.connector = connector;
        this.resolveConflictStrategy = strategy;
        this.delegate = delegate;
        this.appContext = context.getApplicationContext();
        this.operationCreationDate = new Date();
    }

    @Override
    public void run() {
        // A canceled operation returns without calling any delegate method, not even didStart.
        if (canceled) {
            return;
        }

        if (delegate != null) {
            delegate.didStartUserContentSynchronization(this);
        }

        // The server is contacted only when something may have changed and the operation is still
        // valid; otherwise it finishes at once. Example: created at 10:00:00 with the default 240
        // seconds and run at 10:04:01, it is expired and reports finished without a request.
        if (isContentChanged(this.trackToSynchronize, this.serverContent) && !isOperationExpired()) {
            Integer contentID = null;
            if (this.serverContent != null) {
                // contentID stays null when no server content was supplied, so the request is not
                // narrowed to a known content.
                contentID = this.serverContent.getUserContentID();
            }

            try {
                int userID = delegate.getUserId();
                ONXGetUserTrackRequest getUserContentRequest = new ONXGetUserTrackRequest(userID);
                getUserContentRequest.setContentID(contentID);
                getUserContentRequest.setSynchronous(true); // force synchronous request
                // The response arrives in coreDataRequestFinished with type
                // ONXRequestTypeGetUserTracks and is handled by handleUserTrackConvertFinished.
                getUserContentRequest.send(this.connector, this, this.appContext);
            } catch (Exception ex) {
                // Any exception while building or sending the request is reported as a failure
                // with the Exception error code.
                if (delegate != null) {
                    delegate.didFailUserContentSynchronization(this, new ONXUserContentError(ex.getMessage(), ONXUserContentError.ONXContentError.Exception, ex));
                }
            }
        } else {
            callDelegateDidFinishUserContentSynchronization();
        }
    }


    private boolean isOperationExpired() {
        // Example: creation at 12:00:00 plus 240 seconds gives an expiration at 12:04:00; only a
        // time strictly after that counts as expired.
        Date expirationDate = DateUtils.addSeconds(operationCreationDate, validityInterval);
        Date now = new Date();
        return DateUtils.isAfter(now, expirationDate);
    }

    /**
     * A missing track or missing server content always counts as a change; otherwise only a stored
     * local record can mark a change.
     */
    private boolean isContentChanged(ONXTrack trackToSynchronize, ONXUserContent userTrackToImport) {
        boolean changed = true;
        if (trackToSynchronize == null || userTrackToImport == null) {
            return true;
        } else if (userTrackToImport != null && trackToSynchronize != null) {
            // Only a stored local content that differs counts as a change
            changed = false;
            // A negative content id means the track was never linked to a stored content record,
            // so the result stays false.
            if (trackToSynchronize.getContentId() >= 0) {
                TSUserContent c = TSUserContent.getContentFromDB(trackToSynchronize.getContentId(), trackToSynchronize.getUserID());
                if (c != null) {
                    // Example: last synchronized at 12:00 and edited locally at 12:05 makes
                    // dateModifiedChanged true and so the content counts as changed.
                    boolean dateModifiedChanged = DateUtils.isAfter(c.getDateModified(), c.getSynchronizationDate());
                    // A server modification date that differs from the recorded synchronization
                    // date means the server copy changed since the last sync.
                    boolean serverChange = !DateUtils.areEqualDates(c.getSynchronizationDate(), userTrackToImport.getDateModified());
                    changed = dateModifiedChanged || serverChange;
                }
            }
        }
        return changed;
    }

    /**
     * Deletes the local track, drops the reference and reports the synchronization as finished
     * rather than failed.
     */
    private void deleteTrack() {
        this.trackToSynchronize.delete();
        this.trackToSynchronize = null;
        if (this.delegate != null) {
            this.delegate.didFinishUserContentSynchronization(this);
        }
    }

    private void importContent(ONXUserContent userContent) {
        try {
            // The data response arrives in getUserContentsRequestFinished, where the geometry is
            // turned into a track.
            ONXGetUserTrackDataRequest request = ONXGetUserTrackDataRequest.synchronousRequestWithUserContent(userContent);
            request.send(this.connector, this, this.appContext);
        } catch (Exception ex) {
            Log.e(TAG, "Import content failed.", ex);
            if (this.delegate != null) {
                delegate.didFailUserContentSynchronization(this, new ONXUserContentError("Import failed", ONXUserContentError.ONXContentError.ImportFailed, ex));
            }
        }
    }

    private void export() {
        // Without a track or track points nothing is sent, and a failure is reported to the delegate.
        if (this.trackToSynchronize == null || CollectionUtils.isEmpty(this.trackToSynchronize.getTrackPoints())) {
            callDelegateDidFailUserContentSynchronization("No elements to export.",
                    ONXUserContentError.ONXContentError.TerminatedNoElements, null);
            return;
        }
        JsonArray jsonArray = new JsonArray();
        // The single track is wrapped in a JSON array, which is the payload form the send request
        // takes.
        jsonArray.add(trackToSynchronize.getAsJSON());
        String contentGUID = null;
        Integer contentTypeID;
        // With known server content its guid and type are sent so that content is targeted;
        // without it the guid stays null and the track content type is used.
        if (this.serverContent != null) {
            contentGUID = this.serverContent.getGuid();
            contentTypeID = this.serverContent.getContentType().GetId();
        } else {
            contentTypeID = TSContentConstants.TSUserContentType.TSUserContentTrack.GetId();
        }
        // The track's deleted flag is passed along, and sendUserContentRequestFinished reads it
        // back through getDeleteContent to decide between deleting and updating locally.
        this.request = new ONXSendUserContentRequest(this.trackToSynchronize.getUserID(), this.trackToSynchronize.getName(), "", jsonArray, false, this.email, contentGUID, contentTypeID, trackToSynchronize.isDeleted());
        this.request.setSynchronous(true); // force synchronous request processing
        request.send(this.connector, this, this.appContext);
    }

    /**
     * Runs after a successful export: a linked track (content id above 0) reuses its stored
     * record, anything else gets a new record built from the export's guid and date.
     */
    private void updateContentAttributes() {
        TSUserContent tsUserContent;
        if (this.trackToSynchronize.getContentId() > 0) {
            tsUserContent = TSUserContent.getContentFromDB(this.trackToSynchronize.getContentId(), this.trackToSynchronize.getUserID());
        } else {
            tsUserContent = new TSUserContent();
            tsUserContent.setDateModified(synchronizationDate);
            tsUserContent.setGuid(exportedContentGuid);
            tsUserContent.setContentType(TSContentConstants.TSUserContentType.TSUserContentTrack);
            tsUserContent.setDescription("Track content");
        }
        tsUserContent.setName(this.trackToSynchronize.getName());
        tsUserContent.setSynchronizationDate(synchronizationDate);
        tsUserContent.save();
        // A content id below 1 means the record was just created here, so the track is linked to
        // its newly saved database id.
        if (this.trackToSynchronize.getContentId() < 1) {
            this.trackToSynchronize.updateContentId(tsUserContent.getDbID());
        }
    }


    @Override
    public void coreDataRequestFinished(ONXRequest request, ONXResponse response) {
        // Request types not listed here are ignored, so no delegate method is called for them.
        switch (request.getRequestType()) {
            case ONXRequestTypeGetUserTracks:
                handleUserTrackConvertFinished(response);
                break;

            case ONXRequestTypeGetUserTracksData:
                getUserContentsRequestFinished(request, response);
                break;

            case ONXRequestTypeSendUserContent:
                sendUserContentRequestFinished(request, response);
                break;
        }
    }

    /**
     * Turns the fetched metadata into one of import, export, delete, finish, fail or a conflict
     * decision, depending on task status, local presence and dates.
     */
    private void handleUserTrackConvertFinished(ONXResponse response) {
        if (response.getStatusCode() != ONXResponseStatus.ONXResponseStatusSuccess) {
            // Retrieving a single content failed
            if (this.delegate != null) {
                this.delegate.didFailUserContentSynchronization(this, new ONXUserContentError(response.getError(), ONXUserContentError.ONXContentError.Other));
            }
        } else {
            // The metadata response result is cast to a list of user contents.
            List<ONXUserContent> contents = (List<ONXUserContent>) response.getResult();
            if (this.serverContent != null) {
                // Find matching content by guid
                for (ONXUserContent c : contents) {
                    // If no fetched entry has the same guid, serverContent keeps the instance
                    // passed to the constructor.
                    if (c.getGuid().equals(this.serverContent.getGuid())) {
                        this.serverContent = c;
                        break;
                    }
                }
            }
            // We have the one content retrieved by content ID
            if (this.serverContent != null) {
                // Only contents whose server task reached a final state (succeeded, failed or
                // canceled) are processed; any other status is reported as a failure.
                if (this.serverContent.getTaskStatus() != ONXUserContentStatus.ONXUserContentStatusSucceeded
                        && this.serverContent.getTaskStatus() != ONXUserContentStatus.ONXUserContentStatusFailed
                        && this.serverContent.getTaskStatus() != ONXUserContentStatus.ONXUserContentStatusCanceled) {
                    if (this.delegate != null) {
                        // Failed with invalid task status
                        this.delegate.didFailUserContentSynchronization(this, new ONXUserContentError("Failed with invalid task status. Name: " + this.serverContent.getTaskStatus().name(),
                                ONXUserContentError.ONXContentError.InvalidTaskStatus));
                    }
                } else if (this.trackToSynchronize == null) {
                    // Content is not stored in local database
                    if (this.serverContent.isDeleted()) {
                        // Deleted on the server with no local copy leaves nothing to do and is
                        // reported as a failure with the ContentDeleted code.
                        if (this.delegate != null) {
                            // Content not present on local and deleted on server
                            this.delegate.didFailUserContentSynchronization(this,
                                    new ONXUserContentError("Content deleted.", ONXUserContentError.ONXContentError.ContentDeleted));
                        }
                    } else if (this.serverContent.getTaskStatus() != ONXUserContentStatus.ONXUserContentStatusSucceeded) {
                        // Content is not stored in local database and it should not exists on server
                        if (this.delegate != null) {
                            // A server task that failed or was canceled has no data to import, so
                            // this case finishes without importing.
                            this.delegate.didFinishUserContentSynchronization(this);
                        }
                    } else {
                        // Lets try to import the content
                        importContent(this.serverContent);
                    }
                } else if (this.trackToSynchronize.getContentId() < 0) {
                    // We want to export the content
                    export();
                } else {
                    // Content is stored in local database
                    TSUserContent tsUserContent = TSUserContent.getContentFromDB(this.trackToSynchronize.getContentId(), this.trackToSynchronize.getUserID());
                    // && binds tighter than ||, so this is true either when the recorded sync date
                    // equals the server modification date, or when the server task did not
                    // succeed.
                    if (tsUserContent.getSynchronizationDate() != null && tsUserContent.getSynchronizationDate().equals(this.serverContent.getDateModified())
                            || this.serverContent.getTaskStatus() != ONXUserContentStatus.ONXUserContentStatusSucceeded) {
                        // Server content unchanged since the last synchronization or its task did not succeed
                        if (tsUserContent.getSynchronizationDate() != null
                                && tsUserContent.getDateModified().compareTo(tsUserContent.getSynchronizationDate()) <= 0
                                && this.serverContent.getTaskStatus() == ONXUserContentStatus.ONXUserContentStatusSucceeded) {
                            // TSUserContent did not change and we have server same version then sync is done
                            if (this.delegate != null) {
                                // No local edit since the last sync (modified date not after sync
                                // date) and a succeeded server copy means both sides already
                                // match.
                                this.delegate.didFinishUserContentSynchronization(this);
                            }
                        } else {
                            // Lets try to export this content
                            export();
                        }
                    } else if (tsUserContent.getSynchronizationDate() != null && tsUserContent.getSynchronizationDate().compareTo(this.serverContent.getDateModified()) >= 0) {
                        // Local synchronization date is later than synchronization date on server - it should never happen
                        callDelegateDidFailUserContentSynchronization("Inconsistent status, check date and time on the device",
                                ONXUserContentError.ONXContentError.InconsistentStatus, null);
                    } else if (tsUserContent.getSynchronizationDate() != null && tsUserContent.getDateModified().compareTo(tsUserContent.getSynchronizationDate()) <= 0) {
                        // The server changed while the local copy did not, so the server side
                        // wins: a server deletion removes the local track, otherwise the content
                        // is imported.
                        if (this.serverContent.isDeleted()) {
                            deleteTrack();
                        } else {
                            // Lets try to import the content
                            importContent(this.serverContent);
                        }
                    } else {
                        // Content changed locally and also on the server
                        switch (this.resolveConflictStrategy) {
                            // Content changed on both sides; this strategy leaves the choice to
                            // the delegate, which receives this operation.
                            case ONXResolveConflictAskUser:
                                if (this.delegate != null) {
                                    this.delegate.resolveSynchronizationConflict(this);
                                }
                                break;
                            // Local edits win and overwrite the server copy through export.
                            case ONXResolveConflictPreserveLocalChanges:
                                // Push local changes to server
                                export();
                                break;
                            // Server edits win; a server deletion also deletes the local track.
                            case ONXResolveConflictPreserveServerChanges:
                                // Rewrite local changes by server content
                                if (this.serverContent.isDeleted()) {
                                    deleteTrack();
                                } else {
                                    // Lets try to import the content
                                    importContent(this.serverContent);
                                }
                                break;
                        }
                    }
                }
            } else if (this.trackToSynchronize.getId() >= 0
                    && !CollectionUtils.isEmpty(this.trackToSynchronize.getTrackPoints())) {
                // With no server content, a local track with an id of zero or more and at least
                // one track point is exported as new content.
                export();
            } else {
                // Nothing to export
                if (this.delegate != null) {
                    // Reported with TerminatedNoElements, the same code export() uses when there
                    // is nothing to send.
                    this.delegate.didFailUserContentSynchronization(this, new ONXUserContentError("No elements to export.", ONXUserContentError.ONXContentError.TerminatedNoElements));
                }
            }
        }
    }

    /**
     * Handles the data response of an import: when the local record's guid matches the imported
     * one the existing track points are cleared to be rebuilt, otherwise the local reference is
     * dropped so a new track is created.
     */
    private void getUserContentsRequestFinished(ONXRequest request, ONXResponse response) {

        if (response.getStatusCode() != ONXResponseStatus.ONXResponseStatusSuccess) {
            // Import request failed
            if (this.delegate != null) {
                this.delegate.didFailUserContentSynchronization(this, new ONXUserContentError(response.getError(), ONXUserContentError.ONXContentError.Other));
            }
        } else {
            ONXUserContent content = (ONXUserContent) response.getResult();

            if (trackToSynchronize != null) {
                TSUserContent userContent = TSUserContent.getContentFromDB(this.trackToSynchronize.getContentId(), this.trackToSynchronize.getUserID());
                // Guids are compared ignoring case.
                if (userContent.getGuid().equalsIgnoreCase(content.getGuid())) {
                    trackToSynchronize.deleteAllTrackpoints((ONXTrackViewDelegate) null);
                } else {
                    trackToSynchronize = null;
                }
                // Both branches end in convertFromJsonToTrack; they differ only in whether
                // trackToSynchronize is kept or set to null first.
                convertFromJsonToTrack(content);
            } else {
                convertFromJsonToTrack(content);
            }
        }
    }

    private void convertFromJsonToTrack(ONXUserContent content) {
        try {
            JsonParser parser = new JsonParser();

            // The geometry string must parse to a JSON object holding a "Data" array, which
            // getTrackObject searches.
            JsonObject jsonObject = parser.parse(content.getGeometry()).getAsJsonObject();
            JsonObject jsonTrack = getTrackObject(jsonObject);

            if (trackToSynchronize == null) {
                // A new track is built with id -1; otherwise the existing track id is passed so
                // the rebuilt track keeps it.
                trackToSynchronize = ONXTrack.fromJSON(jsonTrack, true, -1, getMapView().getContext());
            } else {
                ONXTrack temp = ONXTrack.fromJSON(jsonTrack, true, this.trackToSynchronize.getId(), getMapView().getContext());
                trackToSynchronize = temp;
            }
            // Setting the sync date equal to the server modification date makes serverChange false
            // in the next isContentChanged, so an unchanged server copy is not imported again.
            content.setSynchronizationDate(content.getDateModified());
            content.save();
            // Links the rebuilt track to the saved content record, so later runs find it by
            // content id.
            trackToSynchronize.updateContentId(content.getDbID());
            callDelegateDidFinishUserContentSynchronization();
        } catch (JsonSyntaxException ex) {
            //That means there is something wrong with response object
            callDelegateDidFailUserContentSynchronization("Failed to convert content from the server into a track.",
                    ONXUserContentError.ONXContentError.ImportFailed, null);
        }
    }

    /**
     * Finds the first element of the "Data" array that holds a "track" object.
     *
     * @param parentObject Json that includes the "Data" array.
     * @return JsonObject
     */
    private JsonObject getTrackObject(JsonObject parentObject) {
        // getTrackObject returns the "track" member of the first object element in the "Data"
        // array that has one, skipping non-object elements.
        JsonArray data = parentObject.getAsJsonArray("Data");

        for (JsonElement o : data) {
            if (o.isJsonObject()) {
                if (o.getAsJsonObject().get("track") != null) {
                    return o.getAsJsonObject().get("track").getAsJsonObject();
                }
            }
        }

        // Thrown when no element of the array holds a "track" member; the message includes the
        // whole parent JSON.
        throw new IllegalArgumentException("Cannot get track object from: " + parentObject.toString());
    }

    private void sendUserContentRequestFinished(ONXRequest request, ONXResponse response) {
        // Export failure clears the pending request and the export guid before reporting, so no
        // partial export data remains.
        if (response.getStatusCode() != ONXResponseStatus.ONXResponseStatusSuccess) {
            // Export request failed
            this.request = null;
            this.exportedContentGuid = null;
            callDelegateDidFailUserContentSynchronization(response.getError(), ONXUserContentError.ONXContentError.Other, null);
        } else {
            // Content exported successfully
            this.request = null;
            ONXSendUserContentResponse resp = (ONXSendUserContentResponse) response.getResult();
            // The numeric content ID from the server is stored as a string and later used as the
            // guid of a new local record.
            this.exportedContentGuid = Integer.toString(resp.getContentID());
            this.synchronizationDate = resp.getDateUpdated();
            ONXSendUserContentRequest onxRequest = (ONXSendUserContentRequest) request;
            this.request = null;
            // When the export carried the deleted flag, the local track is deleted after the
            // server accepted it.
            if (onxRequest.getDeleteContent()) {
                deleteTrack();
            } else {
                // The local record is saved and linked before the delegate hears of success, so
                // the delegate sees the updated content id.
                updateContentAttributes();
                callDelegateDidFinishUserContentSynchronization();
            }
        }
    }

    // Helper method
    private void callDelegateDidFinishUserContentSynchronization() {
        if (this.delegate != null) {
            this.delegate.didFinishUserContentSynchronization(this);
        }
    }

    // Helper method
    private void callDelegateDidFailUserContentSynchronization(final String message, ONXUserContentError.ONXContentError code, final Exception ex) {
        // Without a delegate the failure is dropped and no error object is built.
        if (this.delegate != null) {
            final ONXUserContentError error = new ONXUserContentError(message, code, ex);
            this.delegate.didFailUserContentSynchronization(this, error);
        }
    }

    /**
     * Returns null when there is no delegate; convertFromJsonToTrack calls getContext on the
     * result, so imports need a delegate that supplies a map view.
     */
    private TSMapView getMapView() {
        TSMapView mapView = null;
        if (this.delegate != null) {
            mapView = this.delegate.getMapView();
        }
        return mapView;
    }

    /**
     * Takes effect only if set before run() starts; see the check at the top of run().
     */
    public void cancel() {
        this.canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public ONXTrack getTrackToSynchronize() {
        return trackToSynchronize;
    }

    public void setTrackToSynchronize(ONXTrack trackToSynchronize) {
        this.trackToSynchronize = trackToSynchronize;
    }

    public ONXUserContent getUserContentToImport() {
        return serverContent;
    }

    /**
     * Sets the same field that getUserContentToImport returns and that the constructor's
     * userTrackToImport sets.
     */
    public void setUserTrackToImport(ONXUserContent userTrackToImport) {
        this.serverContent = userTrackToImport;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Value in seconds; it only affects runs started after it is set, since expiry is checked once
     * in run().
     */
    public void setValidityInterval(int validityInterval) {
        this.validityInterval = validityInterval;
    }
}
