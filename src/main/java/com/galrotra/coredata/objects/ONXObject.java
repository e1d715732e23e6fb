/*
 * Base for service objects that carry an UpdateType value, read from and written to JSON under the
 * UpdateType key.
 */
package com.galrotra.coredata.objects;

import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.ONXObjectUpdateType;

public abstract class ONXObject {

    @SerializedName("UpdateType")
    private ONXObjectUpdateType updateType;

    public ONXObjectUpdateType getUpdateType() {
        return updateType;
    }

    public void setUpdateType(ONXObjectUpdateType updateType) {
        this.updateType = updateType;
    }
}
