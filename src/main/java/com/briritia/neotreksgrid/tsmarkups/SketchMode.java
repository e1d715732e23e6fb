package com.briritia.neotreksgrid.tsmarkups;

/**
 * Determine which sketch mode state is active
 */
public enum SketchMode {
    /**
     * line sketching active
     */
    LINE,
    /**
     * drawing graphics active
     */
    DRAW
}
