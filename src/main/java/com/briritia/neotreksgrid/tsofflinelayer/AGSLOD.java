/*
 * Holds one level of detail: its level number, resolution, scale, and the start and end tile rows
 * and columns.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

public class AGSLOD {
    public int level;
    public double resolution;
    public double scale;
    public int startTileRow;
    public int endTileRow;
    public int startTileColumn;
    public int endTileColumn;
}
