package com.galrotra.coredata.objects;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Base of the objects that the service synchronises by delta requests. The update type (create,
 * update, delete, partial) comes from ONXObject; DateUpdated is the server's change date, stored
 * with the object in the DateUpdated column.
 */
public abstract class ONXAbstractDeltaObject extends ONXObject {

    @SerializedName("DateUpdated")
    private Date dateUpdated;

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }
}
