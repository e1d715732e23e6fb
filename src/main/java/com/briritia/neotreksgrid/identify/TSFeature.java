/*
 * Mutable holder pairing a feature name with its attribute list.
 */
package com.briritia.neotreksgrid.identify;

import java.util.List;

public class TSFeature {
    public String name;
    public List<TSFeatureAttribute> attributes;
}
