package com.briritia.neotreksgrid.tsofflinelayer;

import com.esri.core.geometry.Envelope;

/**
 * Envelope for which cache should be generated
 */
public class TSCacheEnvelope {

    /**
     * Area to cache, paired with the resolution and scale to use for it.
     */
    public Envelope envelope;

    public double resolution;

    public double scale;
}
