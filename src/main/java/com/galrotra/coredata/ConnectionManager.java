/*
 * Runs queued threads with at most three alive at once, through a lazily created singleton. Push
 * queues a thread and tries to start it; a shared Timer, every 1000 ms after a first 1000 ms
 * delay, drops finished threads from the running list and starts one more queued thread if there
 * is room. onComplete lets a thread free its slot before the next sweep.
 */
package com.galrotra.coredata;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionManager {

    private static ConnectionManager manager;

    private static final int MAX_CONNECTIONS = 3;
    private static final int REFRESH_INTERVAL = 1000;

    private List<Thread> connectionsList = Collections.synchronizedList(new ArrayList<>());
    private List<Thread> queueList = Collections.synchronizedList(new ArrayList<>());

    private static Timer clearTimer = new Timer();

    public synchronized static ConnectionManager getInstance(){

        if(manager == null){
            manager = new ConnectionManager();
        }

        return manager;
    }

    private ConnectionManager(){
        clearTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                clearDeadConnections();
                if(queueList.size() > 0){
                    processQueue();
                }
            }
        }, REFRESH_INTERVAL, REFRESH_INTERVAL);
    }

    public void Push(Runnable run){
        Push(new Thread(run));
    }

    public void Push(Thread t){
        queueList.add(t);
        processQueue();
    }

    private void processQueue(){
        synchronized (queueList){
            // Starts at most one thread per call, so a backlog drains one thread per Push or timer
            // tick.
            if(connectionsList.size() < MAX_CONNECTIONS && queueList.size() > 0){
                Thread t = queueList.get(0);
                if(t != null){
                    queueList.remove(0);
                    connectionsList.add(t);
                    t.start();
                } else {
                    Log.e("ConnectionManager", "thread is null");
                }
            }
        }
    }

    private void clearDeadConnections(){
        // Iterating a synchronized list needs the list's own lock held, and removing through the
        // iterator avoids ConcurrentModificationException.
        synchronized (connectionsList){
            for (Iterator<Thread> ti = connectionsList.listIterator(); ti.hasNext();){
                Thread t = ti.next();
                if(!t.isAlive()){
                    ti.remove();
                }
            }
        }
    }

    public void onComplete(Thread thread) {
        // Does not start a queued thread itself; the next Push or timer tick does.
        connectionsList.remove(thread);
    }

}
