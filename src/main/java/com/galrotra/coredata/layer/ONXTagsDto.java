package com.galrotra.coredata.layer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of a layer's Tags: the tag names of one ONXTagGroup, and the tag IDs once they are
 * known. The layer keeps these in its Tags column as JSON (ONXDBLayerUtil).
 */
public class ONXTagsDto {

    /**
     * ONXTagGroup id.
     */
    @SerializedName("GroupID")
    private int groupId;

    @SerializedName("Names")
    private List<String> names;

    /**
     * Null until the IDs are resolved from the names.
     */
    @SerializedName("TagIDs")
    private List<Integer> tagIDs;

    public int getGroupId() {
        return groupId;
    }

    public List<String> getNames() {
        return names;
    }

    public List<Integer> getTagIDs() {
        return tagIDs;
    }

    public void setTagIDs(List<Integer> tagIDs) {
        this.tagIDs = tagIDs;
    }
}
