/*
 * Runs runnables one at a time on a dedicated HandlerThread and blocks each caller until its
 * runnable calls notify on itself. Every runnable passed in must do so, as the DatabaseHelper ones
 * do, or the caller waits indefinitely.
 */
package com.briritia.utils.database;

import android.os.Handler;
import android.os.HandlerThread;

import com.briritia.utils.Log;

public class DatabaseLocker {

	private HandlerThread lockThread = new HandlerThread("DatabaseLockerHandlerThread");
	private Handler lockHandler;

	public DatabaseLocker() {
		lockThread.start();
		lockHandler = new Handler(lockThread.getLooper());
	}

	public void runInLockedThread(Runnable r) {
		executeSynchronously(r);
	}

	private void executeSynchronously(Runnable r) {
		synchronized (this) {
			boolean post;
			try {
				// callers are serialized; the runnable notifies r once it has run on lockThread
				synchronized (r) {
					post = post(r);
					if (post)
						r.wait(0);
					else
						Log.e("DatabaseLocker", "post failed");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
		}
	}

	private boolean post(Runnable r) {
		return lockHandler.post(r);
	}

}
