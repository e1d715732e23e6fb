/*
 * Lets the loader ask whether to start an update and who is signed in, and hands it each finished
 * batch.
 */
package com.galrotra.xgps.coredataloader;

import java.util.List;

public interface CoreDataLoaderDelegate {

    void onHeartBeatUpdateFinished(HeartBeat hb, List<RequestInfo> requestInfos);

    boolean shouldStartHeartbeat(HeartBeat hb);

    int getCurrentUserId();
}
