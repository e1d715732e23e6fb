/*
 * Plain holder of two URLs; customParentId is -1 unless set.
 */
package com.briritia.neotreksgrid.tsdynamicmapservicelayer;

public class TSDynamicMapServiceValidationResult {
    public String originalServiceUrl;
    public String serviceUrl;
    public int customParentId = -1;
}
