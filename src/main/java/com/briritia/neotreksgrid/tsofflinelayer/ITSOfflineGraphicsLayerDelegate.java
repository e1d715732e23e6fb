/*
 * Supplies the graphics layer with the current user id.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

public interface ITSOfflineGraphicsLayerDelegate {
    int getUserId();
}
