package com.galrotra.coredata.user;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * The user as the service returns it in UserResponse and as ONXDBUser stores it in the Users
 * table. User ID -1 is the anonymous user, which is never stored.
 */
public class ONXUser {

    private static final int ANONYMOUS_USER_ID = -1;

    @SerializedName("UserID")
    private int userID;

    @SerializedName("DisplayName")
    private String displayName;

    @SerializedName("Email")
    private String email;

    @SerializedName("LoginName")
    private String loginName;

    @SerializedName("Trial")
    private boolean trial;

    /**
     * UUIDs of the devices the user is logged in on.
     */
    @SerializedName("LoggedDevices")
    private List<String> loggedDevices;

    @SerializedName("UpdatedDate")
    private Date updatedDate;

    /**
     * Returns a new user with ID -1 and no other data.
     */
    public static ONXUser getAnonymous() {
        ONXUser user = new ONXUser();
        user.setUserID(ANONYMOUS_USER_ID);
        return user;
    }

    public boolean isAnonymous() {
        return userID == ANONYMOUS_USER_ID;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public List<String> getLoggedDevices() {
        return loggedDevices;
    }

    public void setLoggedDevices(List<String> loggedDevices) {
        this.loggedDevices = loggedDevices;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }
}
