/*
 * Notification receiver base: subclasses implement update; cancel() sets a flag nothing here
 * clears.
 */
package com.briritia.neotreksgrid.observer;

public abstract class Observer {

    boolean canceled = false;

    public abstract void update(String what, Object arg);

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
