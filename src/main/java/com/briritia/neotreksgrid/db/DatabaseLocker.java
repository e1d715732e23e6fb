/*
 * Serializes database work onto one background HandlerThread per locker. A caller posts a Runnable
 * and blocks until that Runnable notifies on its own monitor, so items run one at a time on the
 * same thread.
 */
package com.briritia.neotreksgrid.db;

import android.os.Handler;
import android.os.HandlerThread;

import com.briritia.utils.Log;

/*
 *
 * Class: Database Locker
 *
 */

public class DatabaseLocker {

    private HandlerThread lockThread;
    private Handler lockHandler;
    
    public DatabaseLocker() {
        lockThread = new HandlerThread("DatabaseLockerHandlerThread");
        lockThread.start();
        
        lockHandler = new Handler(lockThread.getLooper());
    }
    
    public void runInLockedThread(Runnable r) {
        executeSynchronously(r);
    }
    
    private void executeSynchronously(Runnable r) {
        // Holding r's monitor while posting means the runnable's closing notify cannot happen
        // until wait has released it, so the wakeup is not missed; the Runnable must notify on
        // itself when it finishes.
        synchronized(this) {
            try {
                synchronized(r) {
                    if (post(r) == true)
                        r.wait();
                    else
                        Log.e("DatabaseLocker", "post failed");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean post(Runnable r) {
        return lockHandler.post(r);
    }    
}
