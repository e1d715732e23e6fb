/*
 * Contract for publishing named notifications to observers registered per notification name.
 */
package com.briritia.neotreksgrid.observer;

public interface Observable {

    public abstract void notifyObservers(String what, Object arg);

    public abstract void register(String what, Observer obs);

    public abstract void remove(String what, Observer obs);

}
