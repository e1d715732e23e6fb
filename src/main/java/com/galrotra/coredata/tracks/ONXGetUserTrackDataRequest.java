package com.galrotra.coredata.tracks;

import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.usercontent.ONXGetUserContentDataRequest;
import com.galrotra.coredata.usercontent.ONXUserContent;

/**
 * Request that retrieves data for the selected user track.
 *
 */
public class ONXGetUserTrackDataRequest extends ONXGetUserContentDataRequest {

    /**
     * CTR
     *
     * @param userContent User content that serves as a key to get the data for
     *
     */
    public ONXGetUserTrackDataRequest(ONXUserContent userContent) {
        super(userContent);
    }

    /**
     * Use this method to create a synchronous request for a user content
     *
     * @param userContent User content that serves as a key to get the data for
     * @return Prepared request
     *
     */
    public static ONXGetUserTrackDataRequest synchronousRequestWithUserContent(ONXUserContent userContent) {
        // The request is marked synchronous before it is returned, so callers get a ready-to-send
        // request with no further setup.
        ONXGetUserTrackDataRequest req = new ONXGetUserTrackDataRequest(userContent);
        req.setSynchronous(true);
        return req;
    }

    @Override
    public ONXRequestType getRequestType() {
        // This type routes the response to the data branch of the synchronization operation's
        // coreDataRequestFinished.
        return ONXRequestType.ONXRequestTypeGetUserTracksData;
    }
}
