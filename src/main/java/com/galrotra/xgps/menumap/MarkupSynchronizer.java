/*
 * Keeps the map's user markup in step with the server. synchronizeMarkup checks in turn that the
 * device is online, no cache generation runs, a user is set, icons are not downloading and at
 * least one icon is ready, and only then sends one user-content request. Operations added through
 * addCountAndExecute or addAndExecute run on the inherited executor. Each one that finishes or
 * fails leaves the shared scheduled list and reports finished/counted progress on the UI thread,
 * and at exactly 1 the menu listener hears that sync is complete. A conflict parks its operation
 * and shows a dialog, and a Timer reruns synchronizeMarkup every 15 minutes while the map fragment
 * is resumed.
 */
package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.icontypes.ONXIcon;
import com.galrotra.coredata.usercontent.ONXGetUserContentRequest;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentOperation;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentOperationDelegate;
import com.galrotra.coredata.usercontent.ONXSynchronizeUserContentProgressDelegate;
import com.galrotra.coredata.usercontent.ONXUserContentError;
import com.galrotra.xgps.coredataloader.CoreDataLoader;
import com.galrotra.xgps.dialogs.EditableRetryDialog;
import com.galrotra.xgps.markupsshare.ONXMarkupManager;
import com.galrotra.xgps.markupsshare.SymbolLoadTask;
import com.galrotra.xgps.markupsshare.SymbolLoadTaskDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import galrotra.xgps.R;

public class MarkupSynchronizer extends AbstractContentSynchronizer implements ONXSynchronizeUserContentOperationDelegate<ONXSynchronizeUserContentOperation>, SymbolLoadTaskDelegate
{

    private final static String TAG = "MarkupSynchronizer";

    private static final String CONFLICT_DIALOG_TAG = "SynchronizationConflictDialog";

    /**
     * 1000 * 60 * 60 / 4 = 900000 ms, used both as the timer period and as the interval returned
     * to the base class.
     */
    private static final long MARKUP_SYNCHRONIZATION_TIMER_INTERVAL = 1000 * 60* 60/4; // 15 min

    private static final long MARKUP_SYNCHRONIZATION_TIMER_SMALL_DELAY = 1000 * 10; // 10 sec

    /**
     * The list is its own lock, so single adds and the
     * synchronized(scheduledSynchronizeOperations) blocks exclude each other; a non-empty list
     * means a sync is running and blocks a new one.
     */
    private final List<ONXSynchronizeUserContentOperation> scheduledSynchronizeOperations = Collections.synchronizedList(new ArrayList<ONXSynchronizeUserContentOperation>());

    /**
     * Set by resolveSynchronizationConflict and cleared only by clearSynchronizationConflict;
     * while it is non-null, synchronizeMarkup starts nothing and just returns true.
     */
    private ONXSynchronizeUserContentOperation synchronizationConflict;

    /**
     * Non-null from the moment a request is sent until resetLastRequest or
     * stopSynchronizationOperations clears it, and it blocks a second request meanwhile.
     */
    private ONXGetUserContentRequest userContentRequest;

    public MarkupSynchronizer(MapFragment mapFragment) {
        super(mapFragment);
    }

    @Override
    long getSynchronizationTimerInterval() {
        return MARKUP_SYNCHRONIZATION_TIMER_INTERVAL;
    }

    @Override
    long getSynchronizationTimerSmallDelay() {
        return MARKUP_SYNCHRONIZATION_TIMER_SMALL_DELAY;
    }

    /**
     * Synchronizes the application markup
     *
     * @return true if the synchronization is started or already pending.
     */
    private boolean synchronizeMarkup()
    {
        // The timer uses this form; if it starts a new sync, the delegate is set to null, so an
        // earlier caller's delegate gets no progress from it.
        return synchronizeMarkup(null);
    }

    /**
     * @return the markup synchronization conflict or null if there is no conflict.
     */
    public ONXSynchronizeUserContentOperation getSynchronizationConflict()
    {
        return  synchronizationConflict;
    }

    /**
     * Synchronizes the application markup
     *
     * @param progressDelegate Notifies about the synchronization progress and result
     * @return true if the synchronization is started or already pending.
     */
    public boolean synchronizeMarkup(ONXSynchronizeUserContentProgressDelegate progressDelegate) {

        // Stays true both when a request is sent and when one is already pending; each
        // precondition that fails sets it to false.
        boolean result = true;

        // Make sure there is a connection in the app
        if(!CoreDataLoader.getInstance(getActivity()).isDeviceOnline())
        {
            result = false;

            // Report the error back
            if(progressDelegate != null) {
                progressDelegate.couldNotStartContentSynchronization("No Connection");
            }

        // Don't allow sync while cache generation is in progress
        }else if(getTSCacheGenerator() != null && getTSCacheGenerator().isInProgress())
        {
            // Fails without telling the delegate, unlike the offline and no-user cases.
            result = false;
        }else if(getUserId() == -1){
            result = false;

            // Report the error back
            if(progressDelegate != null) {
                progressDelegate.couldNotStartContentSynchronization("No user account");
            }

        } else if (ONXMarkupManager.getInstance(getActivity().getApplicationContext()).isIconsDownloading()) {
            // Also fails silently, and a later call has to try again.
            result = false;
        } else {

            // LIMIT 1 makes the count either 0 or 1, which is enough to test for any Ready icon.
            final String sql = String.format("select * from Icons where IconState = %s limit 1",
                    Integer.valueOf(ONXIcon.ONXIconState.Ready.getId()));

            ONXDBHelper dbHelper = ONXDBHelper.getInstance();

            if (dbHelper.countRecords(sql) == 0) {
                // Returns false after starting the symbol load; iconTypeLoadComplete only logs, so
                // the sync starts only on a later call, for example the next timer tick.
                result = false;

                // Load icon types when no icon is ready yet
                Context appContext = getActivity().getApplicationContext();
                SymbolLoadTask task = new SymbolLoadTask(appContext, true, this);
                task.execute(new Context[0]);
            } else {

                // Create the synchronization progress callback
                synchronized (scheduledSynchronizeOperations){
                    // A caller that passes a delegate replaces the current one even when no new sync
                    // starts, so an earlier caller stops receiving progress from the sync already running.
                    if (progressDelegate != null) {
                        this.synchronizeUserContentProgressDelegate = progressDelegate;
                    }

                    // Any of these three busy states makes the call report the sync as pending
                    // (true) without sending anything.
                    if((userContentRequest != null) || // Cannot start another operation if request is in progress
                            !scheduledSynchronizeOperations.isEmpty() || // Don't start new synchronization if one is already in progress
                            (synchronizationConflict != null)) { // Cannot start new synchronization if there is an unsolved synchronization conflict

                        result = true;

                    } else {

                        // Assigned again even when null, so a timer-started sync clears any
                        // delegate left from before.
                        this.synchronizeUserContentProgressDelegate = progressDelegate;
                        userContentRequest = new ONXGetUserContentRequest(getUserId());
                        // The response is handled outside this class; only resetLastRequest lets a
                        // later call send again.
                        userContentRequest.send(ONXConnector.getInstance(), mapFragment, getActivity());

                    }

                }
            }
        }

        return result;
    }

    private void removeSynchronizeOperation(ONXSynchronizeUserContentOperation operation){
        synchronized (scheduledSynchronizeOperations) {
            scheduledSynchronizeOperations.remove(operation);
        }
    }

    private TSMarkup getMarkup()
    {
        return mapFragment.getMarkup();
    }

    @Override
    public void didFinishUserContentSynchronization(ONXSynchronizeUserContentOperation sender) {
        Log.d(TAG, "didFinishUserContentSynchronization");

        // Removed before counting so that, by the time progress reaches 1, the scheduled list no
        // longer holds this operation.
        removeSynchronizeOperation(sender);
        synchronizationOperationsFinishedCount.addAndGet(1);
        // Finished count over counted total, for example 3 of 4 gives 0.75 and the fourth
        // completion gives 1.0; only addCountAndExecute raises the total.
        final float prog = (synchronizationOperationsFinishedCount.get() / (synchronizationOperationsCount.get() * 1.0f));

        final Activity activity = getActivity();
        // With no activity, nothing below runs: no progress, no update-date tracking and no
        // completion notice.
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(synchronizeUserContentProgressDelegate != null)
                {
                    synchronizeUserContentProgressDelegate.synchronizationProgress(prog);
                }

                // Exact float equality holds only when finished equals counted, so the delegate is
                // dropped after the last operation.
                if (prog == 1.0f)
                    synchronizeUserContentProgressDelegate = null;
            }
        });

        // Track successful markup synchronization
        TSMarkup markup = getMarkup();
        // Tracks only a non-canceled operation for the markup currently shown, matched by database
        // id.
        if ((markup != null) &&
                (sender.getMarkupToSynchronize() != null) &&
                (sender.getMarkupToSynchronize().getDbID() == markup.getDbID()) &&
                !sender.isCanceled()) {

            UserDefaults userDefaults = UserDefaults.getInstance(activity);
            long synchronizationStart = userDefaults.getLong("ONXMarkupSynchronizationStartDate", Long.MIN_VALUE);
            long lastChangeDate = userDefaults.getLong("ONXMarkupUpdateDate", Long.MIN_VALUE);

            // A change made before the sync started counts as uploaded, so the update date is
            // reset to the MIN_VALUE "no change" marker; for example a start of 1000 with a change
            // at 900 resets it, while a change at 1100 made during the sync is kept.
            if (lastChangeDate != Long.MIN_VALUE
                    && lastChangeDate < synchronizationStart) {
                userDefaults.setLong("ONXMarkupUpdateDate", Long.MIN_VALUE);
            }
        }

        // Posted as its own UI task after the tracking above, so the menu listener runs after the
        // progress update.
        if (prog == 1.0f)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getMenuListener().onMarkupsSyncComplete();
                }
            });
        }
    }

    @Override
    void  startContentSynchronizationTimer(boolean zoomedSignificantly) {
        // Any earlier timer is stopped first so only one schedule runs at a time.
        stopMarkupSynchronizationTimer();
        if (isMapFragmentResumed()) {
            markupSynchronizationTimer = new Timer();
            //need to calculate the initial delay based on the last time synchronization was called.
            // this is to prevent the markup synchronization from running too frequently
            long initialSynchronizationTimerDelay =  getSynchronizationTimerInitialDelay(zoomedSignificantly);
            Log.d(TAG, "MTS Scheduling the markup timer with intial delay: "+(initialSynchronizationTimerDelay/1000));
            markupSynchronizationTimer.scheduleAtFixedRate(new TimerTask() {
                                                               @Override
                                                               public void run() {
                                                                   synchronizeMarkup();
                                                                   // Records each tick's time, which the base class's
                                                                   // initial-delay calculation can use on the next
                                                                   // reschedule.
                                                                   synchronizationTimerLastSchedulingTime = new Date();
                                                               }
                                                           },
                    initialSynchronizationTimerDelay,
                    MARKUP_SYNCHRONIZATION_TIMER_INTERVAL);

            // Set only when no tick has been recorded yet, which gives the delay calculation a
            // starting point.
            if(synchronizationTimerLastSchedulingTime == null)
            {
                synchronizationTimerLastSchedulingTime = new Date();
            }
        }
    }

    @Override
    public void didFailUserContentSynchronization(ONXSynchronizeUserContentOperation sender, ONXUserContentError error) {
        Log.d(TAG, "didFailExportUserContent");
        // Same bookkeeping as a finish, but without update-date tracking, so a failed sync leaves
        // the pending change date as it is.
        removeSynchronizeOperation(sender);
        synchronizationOperationsFinishedCount.addAndGet(1);
        final float prog = (synchronizationOperationsFinishedCount.get() / (synchronizationOperationsCount.get() * 1.0f));

        Activity activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(synchronizeUserContentProgressDelegate != null)
                {
                    synchronizeUserContentProgressDelegate.synchronizationProgress(prog);
                }

                if (prog == 1.0f)
                    synchronizeUserContentProgressDelegate = null;
            }
        });

        if (prog == 1.0f)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getMenuListener().onMarkupsSyncComplete();
                }
            });
        }
    }

    @Override
    public void resolveSynchronizationConflict(ONXSynchronizeUserContentOperation sender){
        Log.d(TAG, "resolveSynchronizationConflict");
        // Leaving the list may empty it, but the conflict field set next still blocks new syncs.
        removeSynchronizeOperation(sender);

        synchronizationConflict = sender;

        Activity activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown on the UI thread because it uses the activity's FragmentManager.
                showMarkupSynchronizationConflictDialog();
            }
        });
    }

    //
    // Private Helper Functions

    private void showMarkupSynchronizationConflictDialog(){

        // Guards against a missing or destroyed activity; it is checked again after the strings
        // are loaded, just before showing.
        if (getActivity() == null || getActivity().isDestroyed())
            return;

        // Found by tag, so a second conflict does not stack another dialog.
        EditableRetryDialog conflictDialog = (EditableRetryDialog)getActivity().getSupportFragmentManager().findFragmentByTag(CONFLICT_DIALOG_TAG);
        if(conflictDialog != null){
            Log.d(TAG, "Markup synchronization conflict dialog already showing.");
            return;
        }

        String conflictTitle = getResources().getString(R.string.conflict_title);
        String conflictMessageText = getResources().getString(R.string.content_conflict_text);
        String buttonLocalText = getResources().getString(R.string.use_local_changes);
        String buttonRemoteText = getResources().getString(R.string.use_server_changes);

        if (getActivity() == null || getActivity().isDestroyed())
            return;

        conflictDialog = EditableRetryDialog.newInstance(conflictTitle, conflictMessageText, buttonLocalText, buttonRemoteText, getConflictDialogResponseTag());
        // Not cancelable, so the user has to choose local or server changes, and the choice is
        // routed by the response tag.
        conflictDialog.setCancelable(false);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        conflictDialog.show(fm, CONFLICT_DIALOG_TAG);
    }

    @Override
    int getConflictDialogResponseTag() {
        return mapFragment.getMarkupConflictDialogResponseTag();
    }

    @Override
    public void didStartUserContentSynchronization(ONXSynchronizeUserContentOperation sender) {
        Log.d(TAG, "didStartUserContentSynchronization");
        TSMarkup markup = getMarkup();
        if ((markup != null) &&
                (sender.getMarkupToSynchronize() != null) &&
                (sender.getMarkupToSynchronize().getDbID() == markup.getDbID()) &&
                !sender.isCanceled()) {

            // Remember the time when the markup synchronization starts. It will be used to determine
            //   if there were any event that has changed markup during the synchronization
            UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
            // Stored in epoch milliseconds and compared with "ONXMarkupUpdateDate" when the same
            // markup finishes syncing.
            userDefaults.setLong("ONXMarkupSynchronizationStartDate", new Date().getTime());

        }

    }

    /**
     * Cancels all scheduled synchronization operations and the pending request
     */
    void stopSynchronizationOperations(){
        // Everything runs under the list lock so no operation is added while the list is cancelled
        // and cleared.
        synchronized (scheduledSynchronizeOperations) {
            for (ONXSynchronizeUserContentOperation op : scheduledSynchronizeOperations) {
                op.cancel();
            }

            scheduledSynchronizeOperations.clear();

            if(synchronizeUserContentProgressDelegate != null){
                // The delegate hears "Terminated" once and is then dropped, so later callbacks do
                // not reach it.
                synchronizeUserContentProgressDelegate.couldNotFinishContentSynchronization("Terminated");
                synchronizeUserContentProgressDelegate = null;
            }

            if(userContentRequest != null){
                userContentRequest.cancel();
                userContentRequest = null;
            }

            if(markupSynchronizationExecutor != null){
                markupSynchronizationExecutor.shutdown();
                // The executor is null afterwards, so it must be recreated before
                // addCountAndExecute or addAndExecute can run an operation.
                markupSynchronizationExecutor = null;
            }
        }
    }

    void addCountAndExecute(ONXSynchronizeUserContentOperation synchronizeOperation) {
        scheduledSynchronizeOperations.add(synchronizeOperation);

        // Raises the denominator of the progress ratio computed in the finish and fail callbacks.
        synchronizationOperationsCount.addAndGet(1);
        markupSynchronizationExecutor.execute(synchronizeOperation);
    }

    void addAndExecute(ONXSynchronizeUserContentOperation synchronizeOperation) {
        // Not counted in the total, unlike addCountAndExecute.
        scheduledSynchronizeOperations.add(synchronizeOperation);
        markupSynchronizationExecutor.execute(synchronizeOperation);
    }

    void resetLastRequest() {
        // Clears the in-flight marker so the next synchronizeMarkup can send a new request.
        userContentRequest = null;
    }


    public List<ONXSynchronizeUserContentOperation> getScheduledOperations() {
        // Returns the live synchronized list; callers iterating it must hold its lock.
        return scheduledSynchronizeOperations;
    }

    public void clearSynchronizationConflict(){
        // Once cleared, and with no request or scheduled operations left, synchronizeMarkup can
        // start a new sync.
        synchronizationConflict = null;
    }

    @Override
    public void iconTypeLoadComplete() {

        // Only logs; no synchronization is started from here.
        Log.i(TAG, "Icons downloading has finished.");

    }
}
