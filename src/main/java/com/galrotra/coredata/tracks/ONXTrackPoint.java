/*
 * Holds one recorded position of a track (latitude, longitude, altitude and creation time)
 * together with its database row id and the id of the track it belongs to. An id of -1 marks a
 * point that has not been stored yet. The no-argument constructor and fromJSON both start from
 * that value, and isNew tests for it. save and delete pass the point to ONXDBTrackPoint with the
 * shared ONXDBHelper instance. getAsJSON and fromJSON convert to and from a Gson JsonObject keyed
 * latitude, longitude, altitude and created.
 */
package com.galrotra.coredata.tracks;

import android.content.Context;

import com.google.gson.JsonObject;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBTrackPoint;

import java.util.Date;

/**
 * TrackPoint object
 */
public class ONXTrackPoint {

    /**
     * Row id in the point store; it is -1 until the point has been stored, and isNew relies on
     * that.
     */
    private int id;
    private int trackID;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Creation time; the no-argument constructor sets it to the moment the object is built.
     */
    private Date created;

    // region Public Methods

    /**
     * Constructor
     */
    public ONXTrackPoint() {
        // -1 is the unsaved marker that isNew checks; trackID and the coordinates stay 0 until
        // they are set.
        this.id = -1;
        this.created = new Date();
    }

    /**
     * Constructor
     * @param id
     * @param trackID
     * @param latitude
     * @param longitude
     * @param altitude
     * @param created
     */
    public ONXTrackPoint(int id, int trackID, double latitude, double longitude, double altitude, Date created) {
        this.id = id;
        this.trackID = trackID;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.created = created;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTrackID() {
        return trackID;
    }

    public void setTrackID(int trackID) {
        this.trackID = trackID;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public boolean isNew(){
        return this.id == -1;
    }

    /**
     * Returns the result of ONXDBTrackPoint.updateTrackPoint using the helper singleton, passing
     * the point's current fields including its id.
     */
    public boolean save() {
        return ONXDBTrackPoint.updateTrackPoint(this, ONXDBHelper.getInstance());
    }

    public boolean delete(Context context) {
        return ONXDBTrackPoint.deleteTrackPoint(this, ONXDBHelper.getInstance());
    }

    /**
     * Convert this object to JSON
     * @return JsonObject
     */
    public JsonObject getAsJSON() {

        JsonObject trackPointObject = new JsonObject();

        trackPointObject.addProperty("latitude", this.latitude);
        trackPointObject.addProperty("longitude", this.longitude);
        trackPointObject.addProperty("altitude", this.altitude);
        // created is written as a number of milliseconds from Date.getTime(), so this line throws
        // if created was set to null.
        trackPointObject.addProperty("created", this.created.getTime());

        return trackPointObject;
    }

    /**
     * Create new ONXTrackPoint from JSON
     * @param trackPointObject JSON object
     * @param save True to save TrackPoint to the database
     * @return new ONXTrackPoint object
     */
    public static ONXTrackPoint fromJSON(int trackID, JsonObject trackPointObject, boolean save) {
        // Every key must be present: JsonObject.get returns null for a missing key, and the
        // following getAs call then throws.
        double trackPointLatitude = trackPointObject.get("latitude").getAsDouble();
        double trackPointLongitude = trackPointObject.get("longitude").getAsDouble();
        double trackPointAltitude =  trackPointObject.get("altitude").getAsDouble();
        // created is read as a string and handed to TSFormatHelper.DateFormat.GetISO8601 for
        // parsing.
        Date trackPointCreated = TSFormatHelper.DateFormat.GetISO8601(trackPointObject.get("created").getAsString());

        // The id of -1 makes the new point report isNew until a stored id is assigned.
        ONXTrackPoint trackPoint = new ONXTrackPoint(-1, trackID, trackPointLatitude, trackPointLongitude, trackPointAltitude, trackPointCreated);

        // When save is true the database result is discarded; the caller receives the point either
        // way.
        if(save) {
            ONXDBTrackPoint.updateTrackPoint(trackPoint, ONXDBHelper.getInstance());
        }

        return trackPoint;
    }

    // endregion Public Methods

}
