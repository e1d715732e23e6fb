/*
 * Base for content synchronizers, holding the state they share: a lazily created single-thread
 * executor, a timer, the last time the timer was scheduled, and two counters for started and
 * finished operations. Subclasses supply the timer delays, the interval and the scheduling itself.
 * getSynchronizationTimerInitialDelay combines these to space runs at least one interval apart.
 * Activity, resources, map view and user lookups are all forwarded to the owning MapFragment.
 */
package com.galrotra.xgps.menumap;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import com.briritia.neotreksgrid.TSMapView;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGenerator;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentProgressDelegate;

import java.util.Date;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is base class for content synchronizers
 *
 */
abstract class AbstractContentSynchronizer {

    protected ExecutorService markupSynchronizationExecutor;
    protected ONXSynchronizeUserContentProgressDelegate synchronizeUserContentProgressDelegate;
    protected Timer markupSynchronizationTimer;
    /**
     * Read here without locking, so it is volatile to make a write from another thread visible.
     */
    protected volatile Date synchronizationTimerLastSchedulingTime;
    /**
     * Reset to zero together with the finished counter by resetCounting.
     */
    AtomicInteger synchronizationOperationsCount = new AtomicInteger(0);
    AtomicInteger synchronizationOperationsFinishedCount = new AtomicInteger(0);

    protected MapFragment mapFragment;

    private final static String TAG = "AbstractContentSynchronizer";

    AbstractContentSynchronizer(final MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    abstract void startContentSynchronizationTimer(final boolean now);

    abstract long getSynchronizationTimerSmallDelay();

    abstract long getSynchronizationTimerInterval();

    abstract int getConflictDialogResponseTag();

    /**
     * Starts only when no timer exists, so repeated calls never schedule a second timer, and uses
     * the non-immediate start.
     */
    void startContentSynchronizationTimer() {
        if (markupSynchronizationTimer == null) {
            startContentSynchronizationTimer(false);
        }
    }

    void stopMarkupSynchronizationTimer() {

        if (markupSynchronizationTimer != null) {
            // A cancelled java.util.Timer cannot be scheduled again, so the field is nulled to let
            // the next start create a fresh one.
            markupSynchronizationTimer.cancel();
            markupSynchronizationTimer = null;
        }
    }

    /**
     * Returns synchronization timer initial delay.
     * <p/>
     * This value is calculated from time of last synchronization timer
     * schedule and synchronization timer interval.
     * <p/>
     * <p/>But it never returns a smaller value than the synchronization
     * timer small delay.
     *
     * @return Init interval to use for scheduling sync timer
     */
    protected long getSynchronizationTimerInitialDelay(final boolean showSyncDialog) {
        long initDelay = 0;

        // Showing the sync dialog always uses the small delay, as does a first run with no
        // recorded scheduling time.
        if(showSyncDialog) {
            initDelay = getSynchronizationTimerSmallDelay();
        }
        else if (synchronizationTimerLastSchedulingTime == null) {
            initDelay = getSynchronizationTimerSmallDelay();
        }
        else {
            Date nowTime = new Date();
            // With an interval of 60000 and a small delay of 5000: 50000 ms elapsed gives 10000;
            // 58000 gives 2000, raised to 5000; 70000 exceeds the interval and gives 5000. The
            // result is never below the small delay.
            long timeFromLastSchedule = nowTime.getTime() - synchronizationTimerLastSchedulingTime.getTime();

            if (timeFromLastSchedule > getSynchronizationTimerInterval()) {
                initDelay = getSynchronizationTimerSmallDelay();
            }
            else {
                initDelay = getSynchronizationTimerInterval() - timeFromLastSchedule;
                if (initDelay < getSynchronizationTimerSmallDelay()) {
                    initDelay = getSynchronizationTimerSmallDelay();
                }
            }
        }
        return initDelay;
    }

    void ensureExecutor() {
        if (markupSynchronizationExecutor == null) {
            // One worker thread, so submitted sync tasks run one at a time in order.
            markupSynchronizationExecutor = Executors.newSingleThreadExecutor();
        }
    }

    void notifyCouldNotStartSynchronization(final ONXResponse response) {

        if (synchronizeUserContentProgressDelegate != null) {
            // The response must be non-null whenever a delegate is set, since its error is read
            // unguarded.
            synchronizeUserContentProgressDelegate.couldNotStartContentSynchronization(response.getError());
        }
    }

    void resetCounting() {
        synchronizationOperationsCount.set(0);
        synchronizationOperationsFinishedCount.set(0);
    }

    boolean isMapFragmentResumed() {
        return mapFragment.isMapFragmentResumed();
    }

    protected FragmentActivity getActivity() {
        return mapFragment.getActivity();
    }

    protected Resources getResources() {
        return mapFragment.getResources();
    }

    protected ITSCacheGenerator getTSCacheGenerator() {
        return mapFragment.getTSCacheGenerator();
    }

    protected MapFragment.OnMapFragmentInteractionListener getMenuListener() {
        return mapFragment.getMenuListener();
    }

    public TSMapView getMapView() {
        return mapFragment.getMapView();
    }

    public int getUserId() {
        return mapFragment.getUserId();
    }
}
