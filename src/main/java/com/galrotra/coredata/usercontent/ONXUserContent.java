/*
 * Extends the TSUserContent record with task fields that Gson maps from the JSON keys named in the
 * SerializedName annotations: a deleted flag, a task status, a task update date, an application
 * name and an update type. Besides plain accessors, it offers a static lookup. That lookup reads
 * the current user's content IDs from the Tracks table and hands them to
 * TSUserContent.getContentsFromDB, which loads the matching content.
 */
package com.galrotra.coredata.usercontent;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;
import com.galrotra.coredata.ONXObjectUpdateType;
import com.galrotra.coredata.ONXUserContentStatus;
import com.galrotra.coredata.db.ONXDBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ONXUserContent extends TSUserContent {

    @SerializedName("Deleted")
    private boolean mDeleted;

    @SerializedName("TaskStatus")
    private ONXUserContentStatus mTaskStatus;

    @SerializedName("TaskDateUpdated")
    private Date mTaskDateUpdated;

    @SerializedName("ApplicationName")
    private String mApplicationName;

    @SerializedName("UpdateType")
    private ONXObjectUpdateType mUpdateType;

    public ONXUserContent(int userID) {
        super(userID);
    }

    /**
     * Custom Constructor to enforce GUID when creating new user content.
     *
     * @param userID current user
     * @param guid   guid of the content that is being created.
     */
    public ONXUserContent(int userID, String guid) {
        super(userID);
        // The GUID is set right after the superclass constructor, so new content carries it from
        // creation.
        this.setGuid(guid);
    }

    /**
     * Passes no user ID to the superclass; the fields can be filled later through the setters.
     */
    public ONXUserContent() {
    }

    /**
     * Collects every UserContentID in Tracks whose UserID equals currentUserId, binding the ID as
     * a string parameter, then loads those contents through the superclass. No matching rows give
     * an empty ID list, which is passed on unchanged.
     */
    public static List<TSUserContent> getTrackContentsFromDB(int currentUserId) {
        String sqlQuery = "select UserContentID from Tracks where UserID = ?";
        List<Integer> ids = ONXDBHelper.getInstance().getCursor(sqlQuery, new String[]{Integer.toString(currentUserId)}, new DatabaseHelper.CursorFill<List<Integer>>() {
            @Override
            public List<Integer> FillByCursor(Cursor cur) {
                List<Integer> retVal = new ArrayList<Integer>();
                // moveToFirst returns false on an empty result, so the do-while never reads a
                // missing row; otherwise each row's first column is added in cursor order.
                if (cur.moveToFirst()) {
                    do {
                        retVal.add(cur.getInt(0));
                    } while (cur.moveToNext());
                }
                return retVal;
            }
        });

        List<TSUserContent> contents = TSUserContent.getContentsFromDB(currentUserId, ids);
        return contents;
    }

    public ONXObjectUpdateType getUpdateType() {
        return mUpdateType;
    }

    public void setUpdateType(ONXObjectUpdateType updateType) {
        mUpdateType = updateType;
    }

    public ONXUserContentStatus getTaskStatus() {
        return mTaskStatus;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) { this.mDeleted = deleted; }

    public Date getTaskDateUpdated() {
        return mTaskDateUpdated;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    public void setApplicationName(String applicationName) {
        mApplicationName = applicationName;
    }


    public void setTaskStatus(ONXUserContentStatus taskStatus) {
        this.mTaskStatus = taskStatus;
    }

    public void setTaskDateUpdated(Date taskDateUpdated) {
        this.mTaskDateUpdated = taskDateUpdated;
    }

}
