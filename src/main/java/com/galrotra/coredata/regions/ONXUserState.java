package com.galrotra.coredata.regions;

/**
 * A state (region UID) the user has chosen, a row of the UserStates table.
 */
public class ONXUserState {

    private int userID;
    private int stateID;

    public ONXUserState() {
    }

    public ONXUserState(int userID, int stateID) {
        this.userID = userID;
        this.stateID = stateID;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getStateID() {
        return stateID;
    }

    public void setStateID(int stateID) {
        this.stateID = stateID;
    }
}
