package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.tracks.ONXGetUserTrackRequest;
import com.galrotra.coredata.tracks.ONXSynchronizeUserTrackOperation;
import com.galrotra.coredata.tracks.ONXSynchronizeUserTrackOperationDelegate;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentProgressDelegate;
import com.galrotra.coredata.usercontent.ONXUserContentError;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.dialogs.EditableRetryDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import galrotra.xgps.R;

/**
 * Synchronizes User Track data
 */
public class TrackSynchronizer extends AbstractContentSynchronizer implements ONXSynchronizeUserTrackOperationDelegate {

    private static final String TAG = "TrackSynchronizer";
    private static final String CONFLICT_DIALOG_TAG = "SynchronizationConflictDialog";

    // The sync timer interval in milliseconds
    private static final long TRACKS_SYNCHRONIZATION_TIMER_INTERVAL = 15 * 60 * 1000;   // Schedule the timer every 15 minutes
    // Short initial delay of the timer in milliseconds
    private static final long TRACKS_SYNCHRONIZATION_TIMER_SMALL_DELAY = 10 * 1000; // 10 seconds

    // operations waiting to be executed
    private final List<ONXSynchronizeUserTrackOperation> scheduledSynchronizeOperations = Collections.synchronizedList(new ArrayList<ONXSynchronizeUserTrackOperation>());
    // request to load user tracks
    private ONXGetUserTrackRequest userTrackRequest;
    // synchronization conflict - we synchronize tracks one synchronization conflict at a time!
    private ONXSynchronizeUserTrackOperation synchronizationConflict;


    public TrackSynchronizer(MapFragment mapFragment) {
        super(mapFragment);
    }

    /**
     * Used by the timer task, so timer-driven runs report progress to no delegate.
     */
    private boolean synchronizeTrack() {
        return synchronizeTrack(null);
    }

    public ONXSynchronizeUserTrackOperation getSynchronizationConflict() {
        return synchronizationConflict;
    }

    //region Synchronization
    public boolean synchronizeTrack(ONXSynchronizeUserContentProgressDelegate progressDelegate) {
        // Each early return reports false; only the offline and no-account cases also tell the
        // delegate why.
        if (!CoreDataLoader.getInstance(getActivity()).isDeviceOnline()) {
            if (progressDelegate != null) {
                progressDelegate.couldNotStartContentSynchronization("No Connection");
            }
            return false;
        }
        // Returns false without notifying the delegate, so a caller waiting on progress gets no
        // callback in this case.
        if (getTSCacheGenerator() != null && getTSCacheGenerator().isInProgress()) {
            // Don't synchronize while the cache generator is in progress
            return false;
        }

        // A user id of -1 means no signed-in account; no request is sent without one.
        if (getUserId() == -1) {
            if (progressDelegate != null) {
                progressDelegate.couldNotStartContentSynchronization("No user account");
            }
            return false;
        }

        // Lock to the scheduledSynchronizeOperations list itself to avoid concurrency issues
        synchronized (scheduledSynchronizeOperations) {
            // Save the progress delegate that will get notification of markup sync progress. A
            // call without one (the timer) keeps the delegate of the sync already running.
            if (progressDelegate != null) {
                synchronizeUserContentProgressDelegate = progressDelegate;
            }

            // A new track request starts only when no request is outstanding, no operation is
            // queued and no conflict is unresolved. Otherwise this still returns true, and the
            // running work carries on. A stored conflict blocks all further requests until
            // clearSynchronizationConflict is called.
            if (userTrackRequest == null && scheduledSynchronizeOperations.isEmpty() && synchronizationConflict == null) {
                // Request the user tracks only when nothing else is pending
                synchronizeUserContentProgressDelegate = progressDelegate;
                userTrackRequest = new ONXGetUserTrackRequest(getUserId());
                userTrackRequest.send(ONXConnector.getInstance(), mapFragment, getActivity());
            }
        }

        return true;
    }

    /**
     * Use this variant when the operation should count toward the progress total; addAndExecute
     * leaves the total unchanged.
     */
    void addCountAndExecute(ONXSynchronizeUserTrackOperation synchronizeOperation) {
        scheduledSynchronizeOperations.add(synchronizeOperation);
        // Increment the operations count as we added the operation
        synchronizationOperationsCount.addAndGet(1);
        // Start the operation
        markupSynchronizationExecutor.execute(synchronizeOperation);
    }

    /**
     * Unlike addCountAndExecute, this does not raise synchronizationOperationsCount, so the
     * operation's finish can push progress past its share of the total.
     */
    void addAndExecute(ONXSynchronizeUserTrackOperation synchronizeOperation) {
        scheduledSynchronizeOperations.add(synchronizeOperation);
        // Start the operation
        markupSynchronizationExecutor.execute(synchronizeOperation);
    }

    /**
     * Returns the live synchronized list, not a copy; iterating it requires holding its lock.
     */
    public List<ONXSynchronizeUserTrackOperation> getScheduledOperations() {
        return scheduledSynchronizeOperations;
    }

    /**
     * @param operation operation to be removed
     */
    private void removeSynchronizeOperation(ONXSynchronizeUserTrackOperation operation) {
        synchronized (scheduledSynchronizeOperations) {
            scheduledSynchronizeOperations.remove(operation);
        }
    }

    @Override
    int getConflictDialogResponseTag() {
        return mapFragment.getTrackConflictDialogResponseTag();
    }

    //region Synchronization progress

    @Override
    public void didFinishUserContentSynchronization(ONXSynchronizeUserTrackOperation operation) {
        Log.d(TAG, "didFinishUserContentSynchronization");

        // The operation leaves the queue before counting, so synchronizeTrack can start a new
        // request once the queue drains.
        removeSynchronizeOperation(operation);

        // Increment the finished operations count as we finished the operation
        synchronizationOperationsFinishedCount.addAndGet(1);

        // Finished over total, e.g. 3 finished of 4 counted gives 0.75. Only an exact match of the
        // two counts yields 1.0f.
        final float progress = synchronizationOperationsFinishedCount.get() / (1.0f * synchronizationOperationsCount.get());
        final float prog = progress;
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (synchronizeUserContentProgressDelegate != null) {
                        synchronizeUserContentProgressDelegate.synchronizationProgress(prog);
                    }

                    // The delegate is released on the UI thread only once progress reaches exactly
                    // 1.0f.
                    if ((prog == 1.0f)) {
                        synchronizeUserContentProgressDelegate = null;
                    }
                }
            });

            if (prog == 1.0f) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getMenuListener().onMarkupsSyncComplete();
                    }
                });
            }
        }

        // If the operations didn't get cancelled...
        if (!operation.isCanceled()) {

            // Read the synchronization start date and the last change date
            UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
            // Long.MIN_VALUE marks an unset date. With no saved start date, no change date can be
            // smaller, so nothing is reset.
            long synchronizationStart = userDefaults.getLong("ONXTracksSynchronizationStartDate", Long.MIN_VALUE);
            long lastChangeDate = userDefaults.getLong("ONXTracksUpdateDate", Long.MIN_VALUE);

            // If the last change happened before this synchronization started, reset the change date
            if (lastChangeDate != Long.MIN_VALUE && lastChangeDate < synchronizationStart) {
                userDefaults.setLong("ONXTracksUpdateDate", Long.MIN_VALUE);
            }
        }
    }

    @Override
    public void didFailUserContentSynchronization(ONXSynchronizeUserTrackOperation operation, ONXUserContentError error) {
        Log.d(TAG, "didFailExportUserContent");

        removeSynchronizeOperation(operation);

        // Increment the finished operations count as we failed to finish the operation
        synchronizationOperationsFinishedCount.addAndGet(1);
        // Failed operations count as finished, so progress still reaches 1.0f when some operations
        // fail.
        final float progress = synchronizationOperationsFinishedCount.get() / (1.0f * synchronizationOperationsCount.get());

        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (synchronizeUserContentProgressDelegate != null) {
                        synchronizeUserContentProgressDelegate.synchronizationProgress(progress);
                    }

                    if ((progress == 1.0f)) {
                        synchronizeUserContentProgressDelegate = null;
                    }
                }
            });

            // On this failure path, the menu listener is told the sync is complete once the last
            // counted operation ends.
            if (progress == 1.0f) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getMenuListener().onMarkupsSyncComplete();
                    }
                });
            }
        }
    }

    /**
     * Reports full progress and drops the delegate when the server returned nothing to sync.
     */
    public void nothingToSynchronize() {
        Log.d(TAG, "nothingToSynchronize");

        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (synchronizeUserContentProgressDelegate != null) {
                        synchronizeUserContentProgressDelegate.synchronizationProgress(1.0f);
                        synchronizeUserContentProgressDelegate = null;
                    }
                }
            });
        }
    }

    /**
     * Called when the synchronization operation has a conflict with the server
     *
     * @param operation Synchronization operation that has a conflict with server
     */
    @Override
    public void resolveSynchronizationConflict(ONXSynchronizeUserTrackOperation operation) {
        Log.d(TAG, "resolveSynchronizationConflict");
        // This operation is finished with a conflict
        removeSynchronizeOperation(operation);
        // Holding the conflict here stops synchronizeTrack from sending new requests until the
        // user picks a side and the conflict is cleared.
        synchronizationConflict = operation;

        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTrackSynchronizationConflictDialog();
                }
            });
        }
    }

    private void showTrackSynchronizationConflictDialog() {
        if (getActivity() == null) {
            return;
        }
        // Prevent double displaying the same dialog - e.g. if two tracks failed at the same time
        EditableRetryDialog conflictDialog = (EditableRetryDialog) getActivity().getSupportFragmentManager().findFragmentByTag(CONFLICT_DIALOG_TAG);
        if (conflictDialog != null) {
            Log.d(TAG, "Track synchronization conflict dialog already showing.");
            return;
        }

        String title = getResources().getString(R.string.conflict_title);
        String message = getResources().getString(R.string.content_conflict_text);
        String localChanges = getResources().getString(R.string.use_local_changes);
        String serverChanges = getResources().getString(R.string.use_server_changes);

        if (getActivity() != null && !getActivity().isDestroyed()) {
            conflictDialog = EditableRetryDialog.newInstance(title, message, localChanges, serverChanges,
                    getConflictDialogResponseTag());
            // Not cancelable, so the user must choose local or server changes. The choice is
            // routed back by getConflictDialogResponseTag.
            conflictDialog.setCancelable(false);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            conflictDialog.show(fragmentManager, CONFLICT_DIALOG_TAG);
        }
    }

    @Override
    public void didStartUserContentSynchronization(ONXSynchronizeUserTrackOperation operation) {
        Log.d(TAG, "didStartUserContentSynchronization");
        // The start date is recorded only for an operation that has a track and is not cancelled.
        // The finish callback compares it against the last change date.
        if (operation.getTrackToSynchronize() != null) {
            // If the operations didn't get cancelled...
            if (!operation.isCanceled()) {
                // Save the synchronization start date, it is compared with the last change date when the operation finishes
                UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
                java.util.Date date = new java.util.Date();
                long yourmilliseconds = date.getTime();
                userDefaults.setLong("ONXTracksSynchronizationStartDate", yourmilliseconds);
            }
        }
    }


    //endregion Synchronization progress

    //endregion Synchronization

    public static int getSynchronizationInterval() {
        // In seconds: 900000 / 1000 = 900.
        return (int) (TRACKS_SYNCHRONIZATION_TIMER_INTERVAL / 1000);
    }

    /**
     * Starts the user track synchronization timer. The timer schedules synchronization of the user tracks every 15 minutes.
     *
     * @param forceSmallDelay whether the short initial delay should be used for the first synchronization
     */
    @Override
    void startContentSynchronizationTimer(boolean forceSmallDelay) {
        // We need to stop the timer first, if it's running. We need to be sure that only one timer is running
        stopMarkupSynchronizationTimer();

        // With the fragment not resumed, the previous timer stays stopped and nothing is
        // scheduled.
        if (isMapFragmentResumed()) {
            // Create the timer
            markupSynchronizationTimer = new Timer();

            // Get the timer initial delay
            long delay = getSynchronizationTimerInitialDelay(forceSmallDelay);

            Log.d(TAG, "MTS Scheduling the track timer with intial delay: " + (delay / 1000));

            // Schedule the timer
            markupSynchronizationTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Execute the user track synchronization
                    synchronizeTrack();

                    // Recorded after each run, so it marks the time of the last completed
                    // scheduling.
                    synchronizationTimerLastSchedulingTime = new Date();
                }
            }, delay, TRACKS_SYNCHRONIZATION_TIMER_INTERVAL);

            // Set here only when no run has been recorded yet, so a restart keeps the earlier
            // time.
            if (synchronizationTimerLastSchedulingTime == null)
                synchronizationTimerLastSchedulingTime = new Date();
        }
    }

    /**
     * All the work is done under the list lock, so no callback can modify the queue midway. Queued
     * operations are cancelled, the delegate gets "Terminated", the track request is cancelled,
     * and the executor is shut down and nulled.
     */
    void stopSynchronizationOperations() {
        // Lock to the scheduledSynchronizeOperations list itself to avoid concurrency issues
        synchronized (scheduledSynchronizeOperations) {
            // Cancel the sync operations that do not get to run
            for (ONXSynchronizeUserTrackOperation operation : scheduledSynchronizeOperations) {
                operation.cancel();
            }
            scheduledSynchronizeOperations.clear();
            // Notify that synch was stopped
            if (synchronizeUserContentProgressDelegate != null) {
                synchronizeUserContentProgressDelegate.couldNotFinishContentSynchronization("Terminated");
                synchronizeUserContentProgressDelegate = null;
            }
            // Cancel the request to get the tracks to be synced
            if (userTrackRequest != null) {
                userTrackRequest.cancel();
                userTrackRequest = null;
            }

            // Stop the executor
            if (markupSynchronizationExecutor != null) {
                markupSynchronizationExecutor.shutdown();
                markupSynchronizationExecutor = null;
            }
        }
    }

    @Override
    long getSynchronizationTimerInterval() {
        return TRACKS_SYNCHRONIZATION_TIMER_INTERVAL;
    }

    @Override
    long getSynchronizationTimerSmallDelay() {
        return TRACKS_SYNCHRONIZATION_TIMER_SMALL_DELAY;
    }

    /**
     * Dropping the request reference lets the next synchronizeTrack call send a fresh request.
     */
    void resetLastRequest() {
        userTrackRequest = null;
    }

    /**
     * Lets synchronizeTrack send requests again once the user has answered the conflict dialog.
     */
    public void clearSynchronizationConflict() {
        synchronizationConflict = null;
    }
}
