/*
 * Bundles the inputs for querying one map service layer in a landowner search: the search text,
 * the columns to match, the service URL, optional sublayer ids, an offset and the layer's
 * credentials.
 */
package com.galrotra.xgps.search;

import com.esri.core.io.UserCredentials;

public class TSSearchTaskLayersParam {

    private String searchString;
    private int[] layerIds;
    private String[] columns;
    private String url;
    /**
     * Taken as an int in the constructor and widened to double.
     */
    private double offset;

    private UserCredentials credentials;

    public TSSearchTaskLayersParam(String searchString, String[] columns, String url, int[] layerIds, int offset, UserCredentials credentials){
        this.searchString = searchString;
        // May be null; the fragment passes null for layers that are not dynamic map service
        // layers.
        this.layerIds = layerIds;
        this.columns = columns;
        this.offset = offset;
        this.url = url;
        this.credentials = credentials;
    }

    public String getUrl() {
        return url;
    }

    public UserCredentials getCredentials() {
        return credentials;
    }

    public String getSearchString() {
        return searchString;
    }

    public int[] getLayerIds() {
        return layerIds;
    }

    public String[] getColumns() {
        return columns;
    }

    public double getOffset() {
        return offset;
    }
}
