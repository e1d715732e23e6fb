/*
 * Receives each timer tick of a HeartBeat and returns whether a batch was started.
 */
package com.galrotra.xgps.coredataloader;

public interface HeartBeatDelegate {
    boolean heartbeatAction(HeartBeat hb);
}
