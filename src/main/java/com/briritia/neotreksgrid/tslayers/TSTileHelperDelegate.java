/*
 * Declares an empty public interface with no methods.
 */
package com.briritia.neotreksgrid.tslayers;

public interface TSTileHelperDelegate {
}
