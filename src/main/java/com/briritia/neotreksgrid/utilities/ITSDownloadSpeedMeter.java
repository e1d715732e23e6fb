/*
 * Declares a download speed meter that is set up through initOnBackground.
 */
package com.briritia.neotreksgrid.utilities;

public interface ITSDownloadSpeedMeter {
    void initOnBackground();

    /**
     * returns download speed
     */
    double getDownloadSpeed();
}
