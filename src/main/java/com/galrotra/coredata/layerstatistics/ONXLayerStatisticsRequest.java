/*
 * Delta request that asks the service for layer statistics and stores the answer. The outgoing
 * JSON wraps this object under "LayerStatisticsRequest". The reply's "LayerStatisticsResponse"
 * section is parsed into three arrays and written through `ONXDBLayerStatistic`. The stored
 * response date is advanced only after that write succeeds, and the delegate is notified exactly
 * once on every path.
 */
package com.galrotra.coredata.layerstatistics;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLayerStatistic;
import com.galrotra.coredata.objects.ONXAbstractDeltaRequest;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.tag.ONXTagsRequest;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ONXLayerStatisticsRequest extends ONXAbstractDeltaRequest {

    //region Setup
    @Override
    public String getApiMethodName() {
        return "GetLayerStatistics";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeGetLayerStatistics;
    }
    //endregion

    //region JSON
    @Override
    protected String getRequestJson(final Context context) {

        // Runs before serialization so that whatever it sets on this object is part of the JSON.
        setupUpdateDate();

        Map<String, ONXLayerStatisticsRequest> container = new HashMap<>();
        container.put("LayerStatisticsRequest", this);
        // The anonymous `TypeToken` keeps the map's generic type, so Gson serializes the value as
        // `ONXLayerStatisticsRequest` instead of a raw Object.
        Type type = new TypeToken<Map<String, ONXLayerStatisticsRequest>>() {
        }.getType();

        return ONXServiceJsonParser.Parse(container, type);
    }

    @Override
    public void handleApiResult(final JsonObject result, final Date lastResponseUpdateDate, final String encryptionKey, final Context context) {

        // Returns null when the section is missing; Gson then yields null from `fromJson`, which
        // the null check below reports as a parser error.
        JsonObject jsonLayerStatisticsResponse = result.getAsJsonObject("LayerStatisticsResponse");
        ONXLayerStatisticsResponse layerStatisticsResponse = ONXServiceJsonParser.getGson().fromJson(jsonLayerStatisticsResponse, ONXLayerStatisticsResponse.class);

        if (layerStatisticsResponse == null) {
            callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing TagsResponse.", lastResponseUpdateDate));
        } else {

            ONXDBHelper coreDB = ONXDBHelper.getInstance();
            // The three arrays are handed over together. A false result reports an internal error
            // and returns early, so the stored response date is left unchanged.
            if (!ONXDBLayerStatistic.updateStatistics(layerStatisticsResponse.layerIDs, layerStatisticsResponse.downloadSizes, layerStatisticsResponse.responseTimes, coreDB)) {
                callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusInternalError, null, null, lastResponseUpdateDate));
                return;
            }

            // Placed after the successful database write, so a failed store never moves the delta
            // date forward.
            updateResponseDateForRequestType(coreDB, lastResponseUpdateDate);

            callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, null, null, lastResponseUpdateDate));
        }
    }

    private static class ONXLayerStatisticsResponse {

        @SerializedName("UpdateDate")
        public Date updateDate;

        @SerializedName("LayerIDs")
        public Integer[] layerIDs;

        @SerializedName("DownloadSize")
        public Double[] downloadSizes;

        @SerializedName("ResponseTime")
        public Double[] responseTimes;
    }
    //endregion
}
