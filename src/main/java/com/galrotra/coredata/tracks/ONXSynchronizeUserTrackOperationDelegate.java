package com.galrotra.coredata.tracks;

import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentOperationDelegate;

/**
 * Interface for callbacks for synchronize user content object.
 * Defines callbacks that notify about synchronization result.
 *
 */
public interface ONXSynchronizeUserTrackOperationDelegate extends ONXSynchronizeUserContentOperationDelegate<ONXSynchronizeUserTrackOperation> {

}
