/*
 * Declares an empty public class with no fields or methods.
 */
package com.briritia.neotreksgrid.tslayers;

public class AGSLayerView {
}
