/*
 * Holds one user's state for one tag: whether it is selected and whether it is a favorite. The two
 * setters change the field and, when save is true, write the whole object through ONXDBUserTag;
 * with save false only the in-memory value changes.
 */
package com.galrotra.coredata.tag;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUserTag;

public class ONXUserTag {

    private int userID;
    private int tagID;
    private boolean selected;
    private boolean favorite;

    /**
     * Leaves both IDs at 0 and both flags false.
     */
    public ONXUserTag() {

    }

    public ONXUserTag(int userID, int tagID, boolean favorite, boolean selected) {
        this.userID = userID;
        this.tagID = tagID;
        this.favorite = favorite;
        this.selected = selected;
    }

    /**
     * Takes the user ID from the stored UserIDKey setting rather than a parameter; like the two-ID
     * constructor, it starts the tag as both favorite and selected.
     */
    public ONXUserTag(int tagID) {
        this.userID = UserDefaults.getInstance(DatabaseHelper.getContext()).getInt("UserIDKey");
        this.tagID = tagID;
        this.favorite = true;
        this.selected = true;
    }

    public ONXUserTag(int userID, int tagID) {
        this.userID = userID;
        this.tagID = tagID;
        this.favorite = true;
        this.selected = true;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getTagID() {
        return tagID;
    }

    public void setTagID(int tagID) {
        this.tagID = tagID;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite, boolean save) {
        this.favorite = favorite;
        if(save){
            ONXDBUserTag.updateUserTag(this, ONXDBHelper.getInstance());
        }
    }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected, boolean save) {
        this.selected = selected;
        if(save){
            ONXDBUserTag.updateUserTag(this, ONXDBHelper.getInstance());
        }
    }

}
