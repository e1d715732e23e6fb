/*
 * Dispatches string-named notifications to observers, each registered for a set of names.
 * Registration and removal take the write lock; dispatch collects matching observers under the
 * read lock and calls them after releasing it. With processOnUIThread set, each notification is
 * posted to the main looper and delivered there; otherwise it is delivered synchronously on the
 * caller's thread. Observers that report themselves canceled are dropped at their next matching
 * notification instead of being called.
 */
package com.briritia.neotreksgrid.observer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.briritia.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NotificationManager implements Observable {

    // observers mapped to the notifications they are registered for
    private Map<Observer, HashSet<String>> observers = Collections.synchronizedMap(new WeakHashMap<Observer, HashSet<String>>());
    /**
     * The synchronized wrapper makes only single map calls atomic, so iteration and check-then-put
     * sequences are guarded by this lock instead.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock read = readWriteLock.readLock();
    private final Lock write = readWriteLock.writeLock();

    /**
     * Stays null unless UI-thread delivery was requested; notifyObservers branches on it.
     */
    private Handler handler;

    private static NotificationManager defaultNotificationManager = null;
    /**
     * Created on first call through the no-argument constructor, so the shared instance delivers
     * on whichever thread notifies.
     */
    public static NotificationManager getDefaultNotificationManager() {
        if (defaultNotificationManager == null)
            defaultNotificationManager = new NotificationManager();
        return defaultNotificationManager;
    }

    public NotificationManager() {
        this(false);
    }

    public NotificationManager(boolean processOnUIThread) {
        super();

        if (processOnUIThread) {
            // Notifications has to be send on UI Thread
            handler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message message) {
                    // Messages with any other code are ignored; the payload arrives in message.obj
                    // as a NotificationMessage.
                    if (message.what == observerNotificationMessage) {
                        NotificationMessage nMessage = (NotificationMessage) message.obj;
                        notifyObserversInternal(nMessage.what, nMessage.arg);
                    }
                }
            };
        }
    }

    private static int observerNotificationMessage = 1;

    @Override
    public void notifyObservers(String what, Object arg) {
        // Without a handler, observers run before this returns; with one, this only enqueues and
        // they run later on the main thread.
        if (handler == null) {
            notifyObserversInternal(what, arg);
        } else {
            Message notificationMessage = handler.obtainMessage(observerNotificationMessage, new NotificationMessage(what, arg));
            notificationMessage.sendToTarget();
        }
    }

    /**
     * Works in two phases: snapshot under the read lock, then call observers with no lock held. A
     * read lock cannot be upgraded to the write lock, so calling remove inside the first phase
     * would block forever; the lock-free phase also lets update register or remove observers.
     */
    protected void notifyObserversInternal(String what, Object arg) {
        List<Observer> obs;
        obs = new ArrayList<Observer>();
        this.read.lock();
        try {

            for (Map.Entry<Observer, HashSet<String>> entry : this.observers.entrySet()) {
                if (entry.getValue().contains(what)) {
                    obs.add(entry.getKey());
                }
            }

        } catch (Exception ex) {
            // If iteration fails midway, the error is logged and the observers collected so far
            // are still notified.
            Log.e("NotificationManager", "Failed to notify observers for " + what);
            Log.e("NotificationManager", ex.toString());
        } finally {
            this.read.unlock();
        }

        for (Observer ob : obs) {
            try {
                // A null name removes a canceled observer from every notification at once.
                if (ob.isCanceled()) {
                    remove(null, ob);
                } else {
                    ob.update(what, arg);
                }
            } catch (Exception ex) {
                // Failures are caught per observer, so one throwing update does not stop delivery
                // to the rest.
                Log.e("NotificationManager", "Failed to notify observers for " + what);
                Log.e("NotificationManager", ex.toString());
            }
        }
        obs.clear();
    }

    /**
     * Registering a name the observer already has changes nothing, since names are kept in a set.
     */
    @Override
    public void register(String what, Observer obs) {
        this.write.lock();
        try {

            if (observers.containsKey(obs)) {
                observers.get(obs).add(what);
            } else {
                HashSet<String> notifications = new HashSet<String>();
                notifications.add(what);
                observers.put(obs, notifications);
            }

        } catch (Exception ex) {
            Log.e("NotificationManager", "Failed to register observer for " + what);
            Log.e("NotificationManager", ex.toString());
        } finally {
            this.write.unlock();
        }
    }

    /**
     * A null name drops the observer entirely; otherwise one name goes and the observer is dropped
     * with its last name. Unknown observers are ignored, and exceptions are not caught here.
     */
    @Override
    public void remove(String what, Observer obs) {
        this.write.lock();
        try {
            if (observers.containsKey(obs)) {
                if (what == null) {
                    observers.remove(obs);
                } else {
                    HashSet<String> value = observers.get(obs);
                    value.remove(what);
                    if (value.size() == 0) {
                        observers.remove(obs);
                    }
                }
            }
        } finally {
            this.write.unlock();
        }
    }

    /**
     * Gives, for example, "#Observers: 3", or an empty string if reading the size fails.
     */
    @Override
    public String toString() {
        String retVal = "";

        this.read.lock();
        try {
            retVal = "#Observers: " + observers.entrySet().size();
        } catch (Exception ex) {
            Log.e("NotificationManager", ex.toString());
        } finally {
            this.read.unlock();
        }

        return retVal;
    }

    /**
     * Carries name and argument together in the single object slot of a handler Message.
     */
    private static class NotificationMessage {
        protected String what;
        protected Object arg;

        protected NotificationMessage(String what, Object arg) {
            this.what = what;
            this.arg = arg;
        }
    }
}
