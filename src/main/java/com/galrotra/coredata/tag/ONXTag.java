package com.galrotra.coredata.tag;

import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.objects.ONXAbstractDeltaObject;

/**
 * A tag from GetTags, stored in the Tags table. groupId is an ONXTagGroup id (1 activity, 2 data
 * type).
 */
public class ONXTag extends ONXAbstractDeltaObject {

    @SerializedName("TagID")
    private int id;

    @SerializedName("Name")
    private String name;

    @SerializedName("GroupID")
    private int groupId;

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

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
