/*
 * Callback that receives the measurement text whenever that value changes.
 */
package com.briritia.neotreksgrid.tsmarkups;

public interface TSMeasurementDelegate {
    void measurementValueChanged(String text);
}
