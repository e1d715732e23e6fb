/*
 * Holds one track in memory (its points, owner, selection flag, map graphic and link to a
 * user-content record) and moves it between the track database, the user-content table and JSON.
 * An id of -1 marks a track not yet stored; save updates the linked user content only for stored
 * tracks with a non-negative contentId, then writes the whole track through ONXDBTrack. getAsJSON
 * wraps the track under a "track" key, while fromJSON expects the inner object and rebuilds a
 * styled graphic from its appearance. With store set, fromJSON also writes the track to the
 * database and registers it with ONXTrackHelper.
 */
package com.galrotra.coredata.tracks;

import android.content.Context;

import com.esri.core.map.Graphic;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;
import com.briritia.utils.Log;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBTrack;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ONXTrack {
    public static final String TAG = "ONXTrack";
    private Graphic trackGraphic;
    private int id;
    private String name;
    private boolean isSelected;
    private Date created;
    private List<ONXTrackPoint> trackPoints;
    private boolean isDeleted;
    private int userID;
    private double trackDistance;
    private double trackElevationChange;
    /**
     * -1 means no linked user-content record; save touches content only when this is 0 or more,
     * while delete removes the content row only when it is above 0.
     */
    private int contentId = -1;

    public ONXTrack(int id, String name, int userID, boolean isSelected, Date created, List<ONXTrackPoint> trackPoints) {
        this.id = id;
        this.name = name;
        this.userID = userID;
        this.created = created;
        this.isSelected = isSelected;
        this.trackPoints = trackPoints;
    }

    public ONXTrack(int id, String name, int userID, boolean isSelected, Date created, List<ONXTrackPoint> trackPoints, Graphic trackGraphic){
        this.id = id;
        this.name = name;
        this.userID = userID;
        this.created = created;
        this.isSelected = isSelected;
        this.trackPoints = trackPoints;
        this.trackGraphic = trackGraphic;
    }

    /**
     * A new, unstored track: id and user -1, selected, created now, with an empty mutable point
     * list.
     */
    public ONXTrack() {
        this(-1, null, -1, true, new Date(), new ArrayList<ONXTrackPoint>());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public List<ONXTrackPoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(List<ONXTrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    /**
     * Only exactly -1 counts as new; any other id, even negative, is treated as already stored.
     */
    public boolean isNew() {
        return this.id == -1;
    }

    public Graphic getTrackGraphic() {
        return trackGraphic;
    }

    public void setTrackGraphic(Graphic trackGraphic) {
        this.trackGraphic = trackGraphic;
    }

    public double getTrackDistance() {
        return trackDistance;
    }

    public void setTrackDistance(double trackDistance) {
        this.trackDistance = trackDistance;
    }

    public double getTrackElevationChange() {
        return trackElevationChange;
    }

    public void setTrackElevationChange(double trackElevationChange) {
        this.trackElevationChange = trackElevationChange;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    /**
     * The linked content record is renamed and its modified date set to now before the track row
     * is written; if that record cannot be found the problem is only logged and the track is still
     * saved.
     */
    public boolean save() {
        if (!isNew() && contentId >= 0) {
            TSUserContent content = TSUserContent.getContentFromDB(contentId, userID);
            if (content == null) {
                Log.e(TAG, "Cannot find user content for ID: %s", contentId);
            } else {
                content.setName(getName());
                content.setDateModified(new Date());
                content.save();
            }
        }

        // The result reflects only the track write, not the content update above.
        if(ONXDBTrack.updateTrack(this, ONXDBHelper.getInstance())){
            return true;
        } else{
            return false;
        }
    }

    /**
     * The context argument is not used; the selection flag is written through the shared
     * ONXDBHelper instance.
     */
    public boolean updateSelected(Context context) {
        return ONXDBTrack.updateSelected(this, ONXDBHelper.getInstance());
    }

    public void deleteAllTrackpoints(ONXTrackViewDelegate delegate){

    }

    /**
     * Produces {"track": {id, name, userId, appearance, trackPoints, updated}}; any exception
     * while building it is logged and null is returned, so callers must check for null.
     */
    public JsonObject getAsJSON()
    {
        JsonObject result = null;

        try {

            // Track detail
            JsonObject track = new JsonObject();
            track.addProperty("id", id);
            track.addProperty("name", name);
            track.addProperty("userId", userID);

            ONXTrackAppearance appearance;
            // Without a graphic the default appearance is written, so the JSON always has an
            // appearance object.
            if (trackGraphic == null) {
                appearance = new ONXTrackAppearance();
            } else {
                appearance = new ONXTrackAppearance(trackGraphic);
            }
            track.add("appearance", appearance.getAsJson());

            // Track points
            Long upatedTick = null;
            JsonArray trackPtArray = new JsonArray();
            if (trackPoints != null) {
                ONXTrackPoint lastTrackPoint = null;
                for (ONXTrackPoint trackPt : trackPoints) {
                    JsonObject trackPtJson = trackPt.getAsJSON();
                    trackPtArray.add(trackPtJson);
                    lastTrackPoint = trackPt;
                }
                // "updated" is the creation time of the last point in list order, not the latest
                // one: points created at ticks 100, 200, 150 give 150.
                if (lastTrackPoint != null) {
                    Date updatedDate = lastTrackPoint.getCreated();
                    upatedTick = updatedDate.getTime();
                }
            }
            track.add("trackPoints", trackPtArray);
            // A null or empty point list falls back to the current time.
            if (upatedTick == null) {
                upatedTick = new Date().getTime();
            }
            track.addProperty("updated", upatedTick);

            // Create final JSON
            result = new JsonObject();
            result.add("track", track);

        } catch (Exception ex){
            Log.e("ONXTrack", "Error creating JSON for track " + this.name);
        }

        return result;

    }


    /**
     * Reads the inner track object, not the wrapper from getAsJSON; a non-null customTrackId
     * replaces the JSON id for the track and for every point. Missing keys or a color array with
     * fewer than four entries throw here, since nothing is caught. The creation date is always now
     * and the track is always selected.
     */
    public static ONXTrack fromJSON(JsonObject json, boolean store, Integer customTrackId, Context context) {
        int trackID;
        if (customTrackId != null) {
            trackID = customTrackId.intValue();
        } else {
            trackID = json.get("id").getAsInt();
        }
        String name = json.get("name").getAsString();
        Integer userId = json.get("userId").getAsInt();
        Boolean isSelected = true;
        Date created = new Date();
        JsonObject appearance = json.getAsJsonObject("appearance");
        int[] appearanceColor;
        JsonArray jsonAppearanceColor = appearance.getAsJsonArray("color");
        // The four color values keep their JSON order (alpha, red, green, blue as
        // ONXTrackAppearance writes them) and go unchanged to getStyledGraphic.
        appearanceColor = new int[]{jsonAppearanceColor.get(0).getAsInt(),
                jsonAppearanceColor.get(1).getAsInt(),
                jsonAppearanceColor.get(2).getAsInt(),
                jsonAppearanceColor.get(3).getAsInt()};
        ONXTrackSketchStyle trackSketchStyle = ONXTrackSketchStyle.fromName(appearance.get("style").getAsString());
        ONXTrackSketchWidth trackStyle = ONXTrackSketchWidth.fromName(appearance.get("width").getAsString());

        JsonArray jsonTrackPoints = json.getAsJsonArray("trackPoints");
        List<ONXTrackPoint> trackPoints = new ArrayList<>();
        if (jsonTrackPoints != null) {
            for (int i = 0; i < jsonTrackPoints.size(); i++) {
                JsonObject jsonTrackPoint = jsonTrackPoints.get(i).getAsJsonObject();
                // The store flag is passed on, so each point is persisted or not along with the
                // track.
                trackPoints.add(ONXTrackPoint.fromJSON(trackID, jsonTrackPoint, store));
            }
        }

        ONXTrack newTrack = new ONXTrack(trackID, name, userId, isSelected, created, trackPoints);
        Graphic newGraphic = ONXTrackHelper.getStyledGraphic(trackPoints, appearanceColor, trackSketchStyle, trackStyle);
        newTrack.setTrackGraphic(newGraphic);

        // Only when store is true is the track written to the database and added to
        // ONXTrackHelper; otherwise the returned track exists only in memory.
        if (store) {
            ONXDBTrack.updateTrack(newTrack, ONXDBHelper.getInstance());
            ONXTrackHelper.getInstance().addTrack(newTrack);
        }

        return newTrack;
    }

    /**
     * Soft delete: sets the flag and saves, so the track row stays in the database.
     */
    public boolean markDeleted()
    {
        setDeleted(true);
        return save();
    }

    /**
     * Hard delete: drops the UserContent row for this contentId, if any, then the track itself;
     * the result comes only from the track deletion.
     */
    public boolean delete() {
        setDeleted(true);
        if (getContentId() > 0) {
            DatabaseHelper.getMainDatabaseHelper().delete("UserContent", "Id = ?", new String[] { Integer.toString(getContentId()) });
        }
        return ONXDBTrack.deleteTrack(this, ONXDBHelper.getInstance());
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.isDeleted = deleted;
    }

    /**
     * Sets the id in memory first, since updateContentID writes it from this object.
     */
    public void updateContentId(int contentID) {
        this.setContentId(contentID);
        ONXDBTrack.updateContentID(this, ONXDBHelper.getInstance());
    }

}
