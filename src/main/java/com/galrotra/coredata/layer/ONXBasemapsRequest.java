package com.galrotra.coredata.layer;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLayer;
import com.galrotra.coredata.objects.ONXAbstractDeltaRequest;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.user.ONXUserHelper;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request object for getting list of basemaps .
 */
public class ONXBasemapsRequest extends ONXAbstractDeltaRequest {

    /**
     * User to get basemaps for
     */
    @SerializedName("UserID")
    private int userID;

    /**
     * Default constructor.
     */
    public ONXBasemapsRequest() {
        // -1 stands for "no user given". It is still serialized as UserID, and the DB lookups
        // below query with it.
        super();
        this.userID = -1;
    }

    /**
     * Constructor for when you have user Id.
     *
     * @param userID User to fetch basemaps for.
     **/
    public ONXBasemapsRequest(int userID) {
        super();
        this.userID = userID;
    }

    @Override
    public String getApiMethodName() {
        return "GetBasemaps";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeGetBasemaps;
    }

    @Override
    protected String getRequestJson(Context context) {

        // Runs before serialization, so whatever it sets on this object is part of the JSON built
        // below.
        setupUpdateDate();

        // The body is wrapped under one key, giving {"BasemapsRequest": {...this object's
        // fields...}}.
        Map<String, ONXBasemapsRequest> requestObject = new HashMap<>();
        requestObject.put("BasemapsRequest", this);

        // The TypeToken keeps the generic value type, so Gson serializes the map value as
        // ONXBasemapsRequest.
        Type requestType = new TypeToken<Map<String, ONXBasemapsRequest>>(){}.getType();
        return ONXServiceJsonParser.Parse(requestObject, requestType);
    }

    /**
     * Passes the list of ONXLayer objects from the response to the delegate and sets "isBasemap" flag to true on all of them.
     *
     * @param context Android application context
     * @param resultData Raw result data of the request
     * @param lastResponseUpdateDate Last update date from the request
     * @param encryptionKey Encryption key for Layers that were passed in encrypted
     */
    @Override
    public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String encryptionKey, Context context) {

        // If "BasemapResponse" is absent this is null, Gson's fromJson then returns null, and the
        // parser-error branch reports it.
        JsonObject basemapResponse = resultData.getAsJsonObject("BasemapResponse");

        ONXBasemapsResponse response = ONXServiceJsonParser.getGson().fromJson(basemapResponse, ONXBasemapsResponse.class);

        if (response == null) {
            this.callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null,
                    "Error parsing BasemapsResponse.", lastResponseUpdateDate));
        } else {

            // Decryption and the basemap flag are applied before the DB write, so updateLayers
            // receives the final values.
            for (ONXLayer layer : response.basemaps) {
                layer.decryptValues(encryptionKey);
                layer.setBasemap(true);
            }

            ONXDBHelper dbHelper = ONXDBHelper.getInstance();

            boolean success = ONXDBLayer.updateLayers(response.basemaps, response.basemapIDs, true, dbHelper);
            if (!success) {
                // Report the DB update problem to the delegate.
                this.callDelegateCoreDataRequestFinished(this,
                        new ONXResponse(ONXResponseStatus.ONXResponseStatusInternalError, null, null, lastResponseUpdateDate));
                return;
            }

            List<ONXLayer> layersFromDb;
            // This checks for a recorded earlier response before the date is updated below. With
            // one, the list is reread from the DB so stored basemaps are included. On the first
            // fetch the response list is returned as is.
            if (dbHelper.getLastResponseDateForRequestType(getRequestType()) != null) {
                layersFromDb = ONXUserHelper.getInstance().getBasemaps(this.userID, ONXDBHelper.getInstance());
            } else {
                layersFromDb = response.basemaps;
            }
            // Must stay after the check above. Moving it earlier would send even the first fetch
            // through the DB read.
            dbHelper.updateResponseDateForRequestType(this.getRequestType(), lastResponseUpdateDate);
            this.callDelegateCoreDataRequestFinished(this,
                    new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, layersFromDb, null, lastResponseUpdateDate));

        }
    }

    /**
     * Uses this.userID, which is -1 when the default constructor was used.
     */
    public List<ONXLayer> getAllFromDB(Context context) {
        return ONXUserHelper.getInstance().getBasemaps(this.userID, ONXDBHelper.getInstance());
    }

    public ONXLayer getFromDB(int basemapId, Context context) {
        return ONXUserHelper.getInstance().getBasemapWithLayerID(basemapId, this.userID, ONXDBHelper.getInstance());
    }

    /**
     * ONX basemaps data model.
     */
    private static class ONXBasemapsResponse {

        /**
         * Basemaps.
         */
        @SerializedName("Basemaps")
        public List<ONXLayer> basemaps;

        /**
         * IDs of basemaps.
         */
        @SerializedName("BasemapIDs")
        public List<Integer> basemapIDs;
    }
}
