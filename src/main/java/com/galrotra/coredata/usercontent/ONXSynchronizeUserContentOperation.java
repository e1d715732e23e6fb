/*
 * Synchronizes one markup between the device and the user content service by chaining requests
 * whose replies all come back through coreDataRequestFinished. run fetches the user's content
 * list. The list reply compares local and server modification and synchronization dates, then
 * imports the server data, exports the local markup as JSON, deletes the local markup, asks the
 * delegate to resolve a conflict, or fails. An export of a markup with images is followed by one
 * attachment upload per image, each picking the next image after the previous index. Fields such
 * as markupToSynchronize, serverContent, exportedContentGuid and synchronizationDate carry state
 * between these steps, and the static markupToJsonArray builds the export payload.
 */
package com.galrotra.coredata.usercontent;

import android.content.Context;
import android.util.Log;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementStore;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXResolveConflictStrategy;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXUserContentStatus;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.usercontent.ONXUserContentError.ONXContentError;

import java.util.Date;
import java.util.List;

/**
 * Operation for synchronizing user content with the server.
 */
public class ONXSynchronizeUserContentOperation implements ONXRequestDelegate, Runnable {

    private static final String TAG = "ONXSynchronizeOp";

    /**
     * Local markup being synchronized. It is null when the operation has only server content,
     * becomes the newly built markup after an import into no markup, and is cleared by
     * deleteMarkup.
     */
    private TSMarkup markupToSynchronize;
    /**
     * Server record for this markup. When set before run, it is swapped for the entry with the
     * same guid from the fresh content list, and its guid and type are reused on export. Null
     * means no server counterpart is known.
     */
    private ONXUserContent serverContent;
    /**
     * Selects the main-markup content type and enables the merge path for a main markup that has
     * no content id yet.
     */
    private boolean mainMarkup;
    /**
     * Passed unchanged into the send request on export.
     */
    private String email;

    private ONXConnector connector;
    /**
     * Consulted only when both the local markup and the server content changed since the last
     * synchronization.
     */
    private ONXResolveConflictStrategy resolveConflictStrategy;
    /**
     * Passed through to the content conversion calls; stays null unless setEmptyMarkupResourceId
     * is called.
     */
    private Integer emptyMarkupResourceId;

    private ONXSynchronizeUserContentOperationDelegate delegate;
    /**
     * Send or attachment request awaiting its reply; set before each such send and reset to null
     * when that reply is handled.
     */
    private ONXRequest request;
    private Context appContext;

    /**
     * Volatile so that a cancel from another thread is seen by run. It is read only at the start
     * of run, so a chain already under way is not stopped.
     */
    private volatile boolean canceled;
    /**
     * Server content id, as a string, from the last successful send. It becomes the guid of a
     * newly created local record and is parsed back to an Integer for attachment uploads; a failed
     * send or upload clears it.
     */
    private String exportedContentGuid;
    /**
     * Server timestamp written to the local record as its synchronization date, and also as its
     * modification date when the record is new.
     */
    private Date synchronizationDate;

    /**
     * Initialize the operation with the markup to synchronize or existing markup data from the server.
     *
     * @param markup                  existing markup.
     * @param mainMarkup              is it the main markup or not.
     * @param serverContent           content data from the server.
     * @param connector               connector.
     * @param resolveConflictStrategy strategy to fix sync conflicts.
     * @param delegate                operation delegate.
     * @param context                 context used to obtain the application context.
     */
    public ONXSynchronizeUserContentOperation(TSMarkup markup, boolean mainMarkup, ONXUserContent serverContent,
                                              ONXConnector connector, ONXResolveConflictStrategy resolveConflictStrategy,
                                              ONXSynchronizeUserContentOperationDelegate delegate, Context context) {
        this.markupToSynchronize = markup;
        this.mainMarkup = mainMarkup;
        this.serverContent = serverContent;
        this.connector = connector;
        this.resolveConflictStrategy = resolveConflictStrategy;
        this.delegate = delegate;
        // Only the application context is kept; it is handed to every request and to the
        // cache-path and image-file lookups.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void run() {

        // Cancellation is honoured only here; once the list request is sent, the rest of the chain
        // runs to its end.
        if (!this.canceled) {
            if (this.delegate != null) {
                this.delegate.didStartUserContentSynchronization(this);
            }

            // Get server content.
            try {
                // Fetches the full content list for the user; the reply is handled in the
                // ONXRequestTypeGetUserContents branch of coreDataRequestFinished.
                int userId = this.delegate.getUserId();
                ONXGetUserContentRequest request = new ONXGetUserContentRequest(userId);
                request.setSynchronous(true);
                request.send(this.connector, this, this.appContext);
            } catch (Exception e) {
                // Any exception while building or sending the list request is reported as an
                // Exception-type failure that carries the original exception.
                if (this.delegate != null) {
                    this.delegate.didFailUserContentSynchronization(this,
                            new ONXUserContentError(e.getMessage(), ONXUserContentError.ONXContentError.Exception, e));
                }
            }
        }
    }

    /**
     * Delete local markup and notify the delegate.
     */
    private void deleteMarkup() {
        // Removes the markup from the map view and local storage, and the next line makes
        // getMarkupToSynchronize return null. This is reported as a finish, because it mirrors a
        // server deletion or a delete-flagged export.
        this.markupToSynchronize.delete(getMapView());
        this.markupToSynchronize = null;

        if (this.delegate != null) {
            this.delegate.didFinishUserContentSynchronization(this);
        }
    }

    /**
     * Download markup content from the server and import it locally.
     *
     * @param userContent content metadata from the server.
     */
    private void importContent(final ONXUserContent userContent) {
        // Requests the full data of the given server content; the reply arrives as
        // ONXRequestTypeGetUserContentData and is imported in getUserContentsRequestFinished. A
        // failure to send is logged and reported as ImportFailed.
        try {
            ONXGetUserContentDataRequest request = ONXGetUserContentDataRequest.synchronousRequestWithUserContent(userContent);
            request.send(this.connector, this, this.appContext);
        } catch (Exception e) {
            Log.e(TAG, "Import content failed.", e);
            if (this.delegate != null) {
                this.delegate.didFailUserContentSynchronization(this,
                        new ONXUserContentError("Import failed", ONXUserContentError.ONXContentError.ImportFailed, e));
            }
        }
    }

    /**
     * Export local markup to the server.
     */
    private void export() {
        // hasImages tells the send request whether attachment uploads will follow; the send reply
        // handler walks the elements again to upload them.
        boolean hasImages = false;
        for (TSMarkupElement element : this.markupToSynchronize.getElements()) {
            if (element.getImage() != null) {
                hasImages = true;
                break;
            }
        }

        JsonArray jsonContent = markupToJsonArray(this.markupToSynchronize);

        String guid = null;
        int type;
        // With a known server record, the export overwrites it by reusing its guid and content
        // type. Otherwise guid stays null and the content is typed as main markup or as a markup
        // export.
        if (this.serverContent != null) {
            guid = this.serverContent.getGuid();
            type = this.serverContent.getContentType().GetId();
        } else {
            if (this.mainMarkup) {
                type = TSContentConstants.TSUserContentType.TSUserContentMainMarkup.GetId();
            } else {
                type = TSContentConstants.TSUserContentType.TSUserContentMarkupExport.GetId();
            }
        }

        // The last argument flags deletion: it is true only for an empty markup that is not the
        // main markup. When the send succeeds with that flag, the local markup is deleted as well.
        this.request = new ONXSendUserContentRequest(this.markupToSynchronize.getUserID(),
                this.markupToSynchronize.getName(), "", jsonContent, hasImages, this.email,
                guid,
                type,
                (this.markupToSynchronize.getElements().size() == 0) && !isMainMarkup());

        this.request.setSynchronous(true);
        this.request.send(this.connector, this, this.appContext);
    }

    /**
     * Update markup properties after sync.
     */
    private void updateContentAttributes() {
        TSUserContent content;
        // Writes the result of an export or first import to the local content record. Callers must
        // set synchronizationDate and exportedContentGuid first, because a new record takes its
        // date and guid from them; a positive content id instead reloads the existing record.
        if (this.markupToSynchronize.getContentId() > 0) {
            content = TSUserContent.getContentFromDB(this.markupToSynchronize.getContentId(), this.markupToSynchronize.getUserID());
        } else {
            content = new TSUserContent();
            content.setDateModified(this.synchronizationDate);
            content.setGuid(this.exportedContentGuid);
            // New records are typed as main markup or plain markup, not as the markup-export type
            // used when sending new content.
            content.setContentType(this.mainMarkup ? TSContentConstants.TSUserContentType.TSUserContentMainMarkup : TSContentConstants.TSUserContentType.TSUserContentMarkup);
        }

        content.setName(this.markupToSynchronize.getName());
        // Stamping the server date as the synchronization date lets the next run treat both sides
        // as in step until either one changes.
        content.setSynchronizationDate(this.synchronizationDate);
        content.save();

        // Links a markup that had no content id to the record just saved, so the next run takes
        // the content-id path.
        if (this.markupToSynchronize.getContentId() < 1) {
            this.markupToSynchronize.updateContentId(content.getDbID(), this.synchronizationDate);
        }
    }

    @Override
    public void coreDataRequestFinished(final ONXRequest request, final ONXResponse response) {
        // Every request this operation sends reports back here; the request type selects which
        // step of the chain continues.
        switch (request.getRequestType()) {
            case ONXRequestTypeGetUserContents: {
                // Response from server with info about contents.
                if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
                    List<ONXUserContent> contents = (List<ONXUserContent>) response.getResult();

                    // The serverContent passed in may be stale, so it is replaced by the list
                    // entry with the same guid. If no entry matches, the old object is kept.
                    if (this.serverContent != null) {
                        // We know what content is being synchronized - find the one on the server.
                        for (ONXUserContent content : contents) {
                            if (content.getGuid().equals(this.serverContent.getGuid())) {
                                this.serverContent = content;
                                break;
                            }
                        }
                    }

                    if (this.serverContent != null) {
                        // We have a reference to server content.

                        // Check task status: the server task must have finished.
                        if (this.serverContent.getTaskStatus() != ONXUserContentStatus.ONXUserContentStatusSucceeded
                                && this.serverContent.getTaskStatus() != ONXUserContentStatus.ONXUserContentStatusFailed
                                && this.serverContent.getTaskStatus() != ONXUserContentStatus.ONXUserContentStatusCanceled) {
                            // The server task is still neither succeeded, failed nor canceled, so
                            // its content cannot be compared yet and the operation fails with
                            // InvalidTaskStatus.
                            if (this.delegate != null) {
                                this.delegate.didFailUserContentSynchronization(this,
                                        new ONXUserContentError("Failed with invalid task status. Name: "
                                                + this.serverContent.getTaskStatus().name(),
                                                ONXUserContentError.ONXContentError.InvalidTaskStatus));
                            }
                            return;
                        }

                        // With no local markup, a live server item is imported only when its task
                        // succeeded; a failed or canceled one has nothing to import, so the
                        // operation just finishes.
                        if (this.markupToSynchronize == null) {
                            // Markup does not exist locally.
                            if (this.serverContent.isDeleted()) {
                                // Server content is marked as deleted, fail.
                                if (this.delegate != null) {
                                    this.delegate.didFailUserContentSynchronization(this,
                                            new ONXUserContentError("Content deleted.", ONXUserContentError.ONXContentError.ContentDeleted));
                                }
                            } else {
                                if (this.serverContent.getTaskStatus() == ONXUserContentStatus.ONXUserContentStatusSucceeded) {
                                    importContent(this.serverContent);
                                } else {
                                    if (this.delegate != null) {
                                        this.delegate.didFinishUserContentSynchronization(this);
                                    }
                                }
                            }
                        } else {
                            // Markup exists locally.
                            if (this.markupToSynchronize.getContentId() <= 0 && this.mainMarkup) {
                                // This is a main markup never linked to a server record. A usable
                                // server copy is downloaded and merged into it; otherwise the
                                // local markup is exported.
                                if (this.serverContent.getTaskStatus() == ONXUserContentStatus.ONXUserContentStatusSucceeded) {
                                    importContent(this.serverContent);
                                } else {
                                    export();
                                }
                            } else {
                                // found local markup with valid content ID.
                                TSUserContent userContent = TSUserContent.getContentFromDB(
                                        this.markupToSynchronize.getContentId(), this.markupToSynchronize.getUserID());

                                // Check if synchronization date is available.
                                if (userContent.getSynchronizationDate() == null || userContent.getSynchronizationDate().getTime() == 0l) {
                                    // A local record never synchronized takes the server date as
                                    // its synchronization date, and as its modification date when
                                    // that is also missing. After this backfill the dates match,
                                    // so the next test takes the in-step branch.
                                    userContent.setSynchronizationDate(this.serverContent.getDateModified());
                                    if (userContent.getDateModified() == null || userContent.getDateModified().getTime() == 0l) {
                                        userContent.setDateModified(this.serverContent.getDateModified());
                                    }
                                    userContent.save();
                                }

                                // In step: the server has not changed since the last sync, or its
                                // task did not succeed. Local edits made after the sync date are
                                // exported. Without edits, a succeeded task means nothing to do,
                                // and any other status re-exports the local copy. For example,
                                // sync 10:00, server 10:00 and local edit 10:20 give an export.
                                if ((userContent.getSynchronizationDate() != null && userContent.getSynchronizationDate().equals(this.serverContent.getDateModified()))
                                        || this.serverContent.getTaskStatus() != ONXUserContentStatus.ONXUserContentStatusSucceeded) {
                                    // Does local markup have changes after its synchronization date?
                                    if (userContent.getDateModified().compareTo(userContent.getSynchronizationDate()) > 0) {
                                        export();
                                    } else {
                                        if (this.serverContent.getTaskStatus() == ONXUserContentStatus.ONXUserContentStatusSucceeded) {
                                            if (this.delegate != null) {
                                                this.delegate.didFinishUserContentSynchronization(this);
                                            }
                                        } else {
                                            export();
                                        }
                                    }
                                } else {
                                    // The server date differs from the sync date. A sync date at
                                    // or after the server date means the server reports older data
                                    // than was already synchronized, so the operation fails with
                                    // InconsistentStatus.
                                    if (userContent.getSynchronizationDate() != null && userContent.getSynchronizationDate().compareTo(this.serverContent.getDateModified()) >= 0) {
                                        callDelegateDidFailUserContentSynchronization("Inconsistent status, check date and time on the device",
                                                ONXContentError.InconsistentStatus, null);
                                    } else {
                                        // The server is newer. If the local record was not
                                        // modified after the last sync, the server wins: deleted
                                        // content is removed locally, and other content is
                                        // imported. For example, sync 10:00, server 10:05 and
                                        // local 09:50 give an import.
                                        if (userContent.getSynchronizationDate() != null && userContent.getDateModified().compareTo(userContent.getSynchronizationDate()) <= 0) {
                                            if (this.serverContent.isDeleted()) {
                                                deleteMarkup();
                                            } else {
                                                importContent(this.serverContent);
                                            }
                                        } else {
                                            // Both sides changed since the last sync, so the
                                            // configured strategy decides: ask the delegate,
                                            // export the local copy over the server, or take the
                                            // server version.
                                            switch (this.resolveConflictStrategy) {
                                                case ONXResolveConflictAskUser:
                                                    // Nothing further is sent here; the delegate
                                                    // receives the operation itself to decide how to
                                                    // continue.
                                                    if (this.delegate != null) {
                                                        this.delegate.resolveSynchronizationConflict(this);
                                                    }
                                                    break;
                                                case ONXResolveConflictPreserveLocalChanges:
                                                    export();
                                                    break;
                                                case ONXResolveConflictPreserveServerChanges:
                                                    if (this.serverContent.isDeleted()) {
                                                        deleteMarkup();
                                                    } else {
                                                        importContent(this.serverContent);
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Server content did not exist.
                        if (this.markupToSynchronize.getDbID() > 0 && this.markupToSynchronize.getElements().size() != 0) {
                            // Reached with no server record: only a markup stored locally
                            // (positive db id) with at least one element is exported as new
                            // content. Anything else fails with TerminatedNoElements.
                            export();
                        } else {
                            if (this.delegate != null) {
                                this.delegate.didFailUserContentSynchronization(this,
                                        new ONXUserContentError("No elements to export.",
                                                ONXUserContentError.ONXContentError.TerminatedNoElements));
                            }
                        }
                    }
                } else {
                    // A failed list request reports the server's error text with the Other
                    // category.
                    if (this.delegate != null) {
                        this.delegate.didFailUserContentSynchronization(this,
                                new ONXUserContentError(response.getError(), ONXUserContentError.ONXContentError.Other));
                    }
                }
                break;
            }
            case ONXRequestTypeGetUserContentData: {
                // Response from server with content data.
                getUserContentsRequestFinished(request, response);
                break;
            }
            case ONXRequestTypeSendUserContent: {
                // Response from server after content has been sent.
                sendUserContentRequestFinished(request, response);
                break;
            }
            case ONXRequestTypeSendUserContentAttachment: {
                // Response from server after image has been uploaded onto the server.
                sendUserContentAttachmentFinished(request, response);
                break;
            }
        }
    }

    /**
     * User content data has been received and is now imported into a markup.
     *
     * @param request  request with the info.
     * @param response response from server.
     */
    private void getUserContentsRequestFinished(final ONXRequest request, final ONXResponse response) {
        // Handles the content-data reply requested by importContent. The data is imported in one
        // of three ways, depending on whether a local markup exists and whether it is linked to a
        // record.
        if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
            ONXUserContent userContent = (ONXUserContent) response.getResult();

            // Merge path: a main markup with no content id keeps its local elements and gains the
            // server's elements.
            if (this.markupToSynchronize != null && this.markupToSynchronize.getContentId() <= 0 && this.mainMarkup) {
                // Counted before merging, because the merge may add the server's elements to this
                // same markup.
                int numberOfElements = this.markupToSynchronize.getElements().size();

                TSMarkup markup = userContent.convertToMarkupAndMerge(
                        this.markupToSynchronize, getMapView(), getMapView(),
                        GetCachePath.getInstance(this.appContext).getTempPath(),
                        this.emptyMarkupResourceId, this.appContext);

                if (markup != null) {
                    // Local elements existed before the merge, so the merged markup is exported to
                    // give the server the union; the send reply then updates the local record.
                    if (numberOfElements > 0) {
                        export();
                    } else {
                        // An empty local markup is now an exact copy of the server content, so the
                        // server's date and guid are recorded directly without another upload.
                        this.synchronizationDate = userContent.getDateModified();
                        this.exportedContentGuid = userContent.getGuid();
                        updateContentAttributes();

                        // Call delegate.
                        callDelegateDidFinishUserContentSynchronization();
                    }
                } else {
                    callDelegateDidFailUserContentSynchronization("Failed to convert content from the server into a markup.",
                            ONXContentError.ImportFailed, null);
                }
            } else if (this.markupToSynchronize != null) {
                // An existing markup has its contents replaced by the server's, and the listener
                // reports the outcome.
                userContent.convertToMarkupAndReplace(this.markupToSynchronize, getMapView(), getMapView(),
                        GetCachePath.getInstance(this.appContext).getTempPath(),
                        this.emptyMarkupResourceId,
                        new TSUserContent.OnMarkupOperationListener() {
                            @Override
                            public void onFinished(TSMarkup retVal, String result) {
                                if (retVal != null) {
                                    // On success the server's modification date is stored as the
                                    // synchronization date, so the next run finds both sides in
                                    // step.
                                    userContent.setSynchronizationDate(userContent.getDateModified());
                                    userContent.save();

                                    callDelegateDidFinishUserContentSynchronization();
                                } else {
                                    callDelegateDidFailUserContentSynchronization("Failed to convert content from the server into a markup.",
                                            ONXContentError.ImportFailed, null);
                                }
                            }
                        }, this.appContext);
            } else {
                // With no local markup, a new one is built from the server content.
                userContent.convertToNewMarkup(getMapView(), getMapView(),
                        GetCachePath.getInstance(this.appContext).getTempPath(),
                        this.emptyMarkupResourceId,
                        new TSUserContent.OnMarkupOperationListener() {
                            @Override
                            public void onFinished(TSMarkup retVal, String result) {
                                // Assigned before the null check, so getMarkupToSynchronize
                                // returns the new markup, or null after a failed conversion.
                                markupToSynchronize = retVal;

                                if (retVal != null) {
                                    userContent.setSynchronizationDate(userContent.getDateModified());
                                    userContent.save();

                                    callDelegateDidFinishUserContentSynchronization();
                                } else {
                                    callDelegateDidFailUserContentSynchronization("Failed to convert content from the server into a markup.",
                                            ONXContentError.ImportFailed, null);
                                }
                            }
                        }, this.appContext);
            }
        } else {
            // Error returned from the server.
            if (this.delegate != null) {
                this.delegate.didFailUserContentSynchronization(this,
                        new ONXUserContentError(response.getError(), ONXUserContentError.ONXContentError.Other));
            }
        }
    }

    /**
     * JSON content has been uploaded to the server.
     *
     * @param request  request with the info.
     * @param response response from server.
     */
    private void sendUserContentRequestFinished(final ONXRequest request, final ONXResponse response) {
        // Handles the reply to a send made by export.
        if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
            this.request = null;

            ONXSendUserContentResponse contentResponse = (ONXSendUserContentResponse) response.getResult();
            // The server's numeric content id is kept as a string for updateContentAttributes and
            // parsed back for attachment uploads.
            this.exportedContentGuid = Integer.toString(contentResponse.getContentID());

            this.synchronizationDate = contentResponse.getDateUpdated();

            // Check markup elements for any images.
            ONXSendUserContentRequest userContentRequest = (ONXSendUserContentRequest) request;
            // The attachments flag is the hasImages value that export computed.
            if (userContentRequest.hasAttachments()) {
                // There are images that we need to upload.

                int numberOfImages = 0;
                byte[] image = null;
                int index = 0;
                int attachmentIndex = 0;

                // Reads the first element that has an image and counts all image elements. Indexes
                // count every element, not only those with images: for elements A, B with an image
                // and C with an image, the first upload is index 1, and because there are two
                // images it is not marked last.
                for (final TSMarkupElement element : this.markupToSynchronize.getElements()) {
                    if (element.getImage() != null) {
                        if (numberOfImages == 0) {
                            image = TSUtils.ReadFromFile(
                                    TSMarkupElementStore.GetImageName(this.markupToSynchronize.getDbID(),
                                            element.getDbID(), this.appContext));
                            attachmentIndex = index;
                        }
                        numberOfImages++;
                    }
                    index++;
                }

                // exportedContentGuid was just set from an int, so the parse succeeds here.
                Integer guid = (this.exportedContentGuid != null) ? Integer.parseInt(this.exportedContentGuid) : null;
                // The last flag is true only when the markup has a single image; otherwise the
                // reply handler sends the next one.
                ONXSendUserContentAttachmentRequest attachmentRequest = new ONXSendUserContentAttachmentRequest(
                        attachmentIndex, guid, (numberOfImages == 1), image);
                attachmentRequest.setSynchronous(true);
                this.request = attachmentRequest;
                this.request.send(this.connector, this, this.appContext);
            } else {
                this.request = null;

                // A delete-flagged export removes the local markup once the server has accepted
                // the send.
                if (userContentRequest.getDeleteContent()) {
                    deleteMarkup();
                } else {
                    // No images to upload, update content attributes.
                    updateContentAttributes();

                    // Call delegate.
                    callDelegateDidFinishUserContentSynchronization();
                }
            }
        } else {
            // Error returned from the server.
            this.request = null;
            // On failure, the stored guid is dropped and the server's error is reported with the
            // Other category.
            this.exportedContentGuid = null;

            callDelegateDidFailUserContentSynchronization(response.getError(), ONXContentError.Other, null);
        }
    }

    /**
     * Handle markup image upload.
     *
     * @param request  request with the info.
     * @param response response from server.
     */
    private void sendUserContentAttachmentFinished(final ONXRequest request, final ONXResponse response) {
        // Each upload reply either sends the next image or, after the last one, completes the
        // export.
        if (response.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
            this.request = null;

            ONXSendUserContentAttachmentRequest attachmentRequest = (ONXSendUserContentAttachmentRequest) request;

            if (!attachmentRequest.isLast()) {

                int numberOfImages = 0;

                byte[] image = null;
                int index = 0;
                int attachmentIndex = 0;
                // The loop picks the first image element whose index is after the previous
                // upload's index. last is set true when that element is picked and reset by any
                // later image element, so it stays true only for the final image. For example,
                // with images at 1, 3 and 4 and a previous index of 1, image 3 is sent with last
                // false, then image 4 with last true.
                boolean last = false;

                // Find the next image that we haven't uploaded yet.
                for (final TSMarkupElement element : this.markupToSynchronize.getElements()) {
                    if (element.getImage() != null) {
                        if (image == null && index > attachmentRequest.getIndex()) {
                            image = TSUtils.ReadFromFile(
                                    TSMarkupElementStore.GetImageName(this.markupToSynchronize.getDbID(),
                                            element.getDbID(), this.appContext));
                            attachmentIndex = index;
                            last = true;
                        } else {
                            last = false;
                        }
                        numberOfImages++;
                    }
                    index++;
                }

                // The content guid is carried over from the previous attachment request.
                ONXSendUserContentAttachmentRequest newAttachmentRequest = new ONXSendUserContentAttachmentRequest(
                        attachmentIndex, attachmentRequest.getContentGuid(), last, image);
                newAttachmentRequest.setSynchronous(true);
                this.request = newAttachmentRequest;
                this.request.send(this.connector, this, this.appContext);
            } else {
                // All images uploaded, update content attributes.
                this.request = null;
                // All images are on the server, so the local record is updated using the date and
                // guid stored by sendUserContentRequestFinished.
                updateContentAttributes();

                // Call delegate.
                callDelegateDidFinishUserContentSynchronization();
            }
        } else {
            // Error returned from the server.
            this.request = null;
            // A failed upload clears the pending request and the guid, and reports the server's
            // error with the Other category.
            this.exportedContentGuid = null;

            callDelegateDidFailUserContentSynchronization(response.getError(), ONXContentError.Other, null);
        }
    }

    /**
     * Call did finish sync callback on the delegate.
     */
    private void callDelegateDidFinishUserContentSynchronization() {
        // Null-safe wrapper used by the data, send and upload handlers.
        if (this.delegate != null) {
            this.delegate.didFinishUserContentSynchronization(this);
        }
    }

    /**
     * Call did fail sync callback on the delegate.
     *
     * @param error       error description
     * @param contentErro content error.
     * @param exception   exception info.
     */
    private void callDelegateDidFailUserContentSynchronization(final String error, final ONXContentError contentErro, final Exception exception) {
        // Packs the text, the category and an optional exception, which may be null, into one
        // ONXUserContentError.
        if (this.delegate != null) {
            this.delegate.didFailUserContentSynchronization(this,
                    new ONXUserContentError(error, contentErro, exception));
        }
    }

    /**
     * Get map view from the delegate.
     *
     * @return map view to render components.
     */
    private TSMapView getMapView() {
        // The map view is fetched from the delegate on each call; without a delegate the
        // conversion calls receive null.
        if (this.delegate != null) {
            return this.delegate.getMapView();
        } else {
            return null;
        }
    }

    /**
     * cancel the operation.
     */
    public void cancel() {
        // Only stops an operation that has not yet reached the check at the start of run.
        this.canceled = true;
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    public void setEmptyMarkupResourceId(Integer emptyMarkupResourceId) {
        this.emptyMarkupResourceId = emptyMarkupResourceId;
    }

    public TSMarkup getMarkupToSynchronize() {
        return markupToSynchronize;
    }

    /**
     * Replaces the local markup used by every later step.
     */
    public void setMarkupToSynchronize(TSMarkup markupToSynchronize) {
        this.markupToSynchronize = markupToSynchronize;
    }

    public ONXUserContent getUserContentToImport() {
        return serverContent;
    }

    /**
     * Sets serverContent; run then refreshes it from the server list by guid.
     */
    public void setUserContentToImport(ONXUserContent userContentToImport) {
        this.serverContent = userContentToImport;
    }

    public boolean isMainMarkup() {
        return mainMarkup;
    }

    public void setMainMarkup(boolean mainMarkup) {
        this.mainMarkup = mainMarkup;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Converts each element of a markup, in order, into an Esri-style graphic JSON object; an
     * empty markup gives an empty array.
     */
    public static JsonArray markupToJsonArray(TSMarkup markup) {
        // Each element's geometry is projected from its own spatial reference into WGS 84 (WKID
        // 4326) before serialization.
        SpatialReference egs = SpatialReference.create(4326);
        final JsonArray retVal = new JsonArray();

        for (TSMarkupElement element : markup.getElements()) {

            Graphic projectedGraphic = new Graphic(GeometryEngine.project(
                    element.getGeometry(), element.getReference(), egs),
                    element.getMarkupGraphic().getSymbol());

            JsonParser parser = new JsonParser();

            JsonObject geom = (JsonObject) parser.parse(GeometryEngine
                    .geometryToJson(egs, projectedGraphic.getGeometry()));
            JsonObject graphic = new JsonObject();
            graphic.add("geometry", geom);

            Symbol symbol = projectedGraphic.getSymbol();
            if (symbol != null) {
                try {
                    JsonObject symbolObject = (JsonObject) parser
                            .parse(symbol.toJson());
                    // This variable holds the symbol's type field. A picture marker symbol
                    // (esriPMS) on an element that has an icon id loses its embedded imageData,
                    // since TSElementIconGuid identifies the icon instead.
                    JsonElement imageData = symbolObject.get("type");
                    if (element.getIconID() != null
                            && imageData != null
                            && "esriPMS".equals(imageData.getAsString())) {
                        symbolObject.remove("imageData");
                    }
                    graphic.add("symbol", symbolObject);
                } catch (JsonSyntaxException e) {
                    // A symbol that fails to parse is logged, and the graphic is added without a
                    // symbol.
                    Log.e("UserContent", e.toString());
                } catch (Exception e) {
                    Log.e("UserContent", e.toString());
                }
            }

            JsonObject attributes = new JsonObject();
            // The name, description and snippet attributes all carry the element name.
            attributes.add("name", new JsonPrimitive(element.getName()));
            attributes.add("description", new JsonPrimitive(element.getName()));
            attributes.add("snippet", new JsonPrimitive(element.getName()));
            graphic.add("attributes", attributes);

            // The TS-prefixed fields hold the element's type id, its name, its icon id as a string
            // (empty when there is none) and its selection flag.
            graphic.add("TSElementType",
                    new JsonPrimitive(element.getType().getId()));
            graphic.add("TSElementName", new JsonPrimitive(element.getName()));
            graphic.add("TSElementIconGuid", new JsonPrimitive(
                    element.getIconID() != null ? Integer.toString(element
                            .getIconID()) : ""));
            graphic.add("TSElementSelected",
                    new JsonPrimitive(element.isSelected()));

            retVal.add(graphic);

        }
        return retVal;
    }
}
