/*
 * Holds one periodic refresh: a java.util.Timer calls the delegate's heartbeatAction every
 * interval seconds on the timer's own background thread. The loader uses the executing flag and
 * the request list to track the batch started by a tick. Changing the interval restarts the timer,
 * so the next tick comes a full interval later.
 */
package com.galrotra.xgps.coredataloader;

import com.galrotra.coredata.objects.ONXRequest;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HeartBeat {
	
    private int interval;
    private HeartBeatDelegate delegate;
    private Timer timer;
    private CoreDataUpdateType updateType;
    private boolean executing;
    private List<ONXRequest> requests;
    /**
     * Stored and read through its accessors; nothing in this class acts on it.
     */
    private boolean isRetry = false;

    /**
     * Stops ticks entirely until resumeHeartBeat starts a new timer.
     */
    public void pauseHearBeat() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Cancels any existing timer first so that two timers never tick the same heartbeat. The first
     * delay and the period both equal the interval, so 300 seconds gives ticks at 300000 ms,
     * 600000 ms and so on.
     */
    public void resumeHeartBeat() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();
        long intervalInSeconds = this.getIntervalInMilliseconds();
        this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                HeartBeat.this.heartBeat();
            }
        }, intervalInSeconds, intervalInSeconds);

    }

    /**
     * The result of heartbeatAction is not used here.
     */
    private void heartBeat() {
        if (this.delegate != null) {
            this.delegate.heartbeatAction(this);
        }
    }

    private long getIntervalInMilliseconds() {
        return this.interval * 1000;
    }

    public HeartBeatDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(HeartBeatDelegate delegate) {
        this.delegate = delegate;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
        this.resumeHeartBeat();
    }

    public CoreDataUpdateType getUpdateType() {
        return updateType;
    }

    public void setUpdateType(CoreDataUpdateType updateType) {
        this.updateType = updateType;
    }

    public boolean isExecuting() {
        return executing;
    }

    public void setExecuting(boolean executing) {
        this.executing = executing;
    }

    /**
     * @return the isRetry
     */
    public boolean isRetry() {
        return isRetry;
    }

    /**
     * @param isRetry the isRetry to set
     */
    public void setIsRetry(boolean isRetry) {
        this.isRetry = isRetry;
    }
	
	public List<ONXRequest> getRequests() {
		return this.requests;
	}

	public void setRequests(List<ONXRequest> requests) {
    	this.requests = requests;
    }
}
