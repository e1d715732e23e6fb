package com.galrotra.coredata.tracks;

import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.usercontent.ONXGetUserContentRequest;

/**
 * Request that retrieves the metadata for user tracks
 *
 */
public class ONXGetUserTrackRequest extends ONXGetUserContentRequest {


    /**
     * CTR
     *
     * @param userID User ID of the user to get the tracks for
     *
     */
    public ONXGetUserTrackRequest(int userID) {
        super(userID);
        // Restricts the listing to track content, so the response only holds track user contents.
        this.addContentType(TSContentConstants.TSUserContentType.TSUserContentTrack);
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeGetUserTracks;
    }
}
