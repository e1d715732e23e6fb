/*
 * Mutable holder for one attribute's name and text value.
 */
package com.briritia.neotreksgrid.identify;

public class TSFeatureAttribute {
    public String name;
    public String value;
}
