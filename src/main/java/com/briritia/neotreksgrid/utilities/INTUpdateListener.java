package com.briritia.neotreksgrid.utilities;

import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.db.DatabaseHelper;

/**
 * Interface which should be implemented by class that want to listen for NTUpdate events
 */
public interface INTUpdateListener {

    DatabaseHelper getCoreDB();

    String getMainMarkupName();

    boolean updateRequiresAccessForUser(int userKey);

    boolean updateRequiresUser(int userKey);

    boolean updateRequiresICD();

    /**
     * Outcome callbacks of an application update: failure passes a message, success passes
     * nothing.
     */
    void didFailApplicationUpdate(String message);

    void didFinishApplicationUpdate();

    /**
     * Receives the checkpoint involved, the same type passed to updateCheckpointReached.
     */
    void updateFailedTooManyTimes(NTUpdate.NTHUNTUpdateCheckpoint checkpoint);

    /**
     * Called with each NTUpdate checkpoint as it is reached.
     */
    public void updateCheckpointReached(NTUpdate.NTHUNTUpdateCheckpoint checkpoint);

    /**
     * Sets initial default envelope fit the map into
     * @param defaultEnvelope Envelope
     */
    public void setDefaultEnvelope(Envelope defaultEnvelope);

    /**
     * Set ups default map basemap
     * @param vectorBasemapUID default vector basemap UID
     * @param rasterBasemapUID default raster (hybrid) basemap UID
     */
    public void setDefaultBasemap(int vectorBasemapUID, int rasterBasemapUID);

    /**
     * Sets the Default Region UID
     * @param uid Region UID
     */
    void setDefaultRegionUID(Integer uid);
}
