/*
 * Lets a layer report whether it has an EIMD5 value and compare one.
 */
package com.briritia.neotreksgrid.tstiledmapservicelayer;

public interface IEIMD5Layer {
    public boolean isEqualEIMD5(String EIMD5);

    public boolean haveEIMD5();
}
