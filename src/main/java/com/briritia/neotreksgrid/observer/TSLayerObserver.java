/*
 * Observer subclass that adds no members and only narrows the type.
 */
package com.briritia.neotreksgrid.observer;

public abstract class TSLayerObserver extends Observer {

}
