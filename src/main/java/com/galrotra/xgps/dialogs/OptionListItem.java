/*
 * Keeps an ID and a display name, fixed after construction, and writes them to a Parcel as an int,
 * then a string. The Parcel constructor reads them in that order, and CREATOR lets Android rebuild
 * items and arrays of them.
 */
package com.galrotra.xgps.dialogs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of an option list: an ID for the caller and the name shown. Parcelable, so lists of
 * them travel in dialog arguments.
 */
public class OptionListItem implements Parcelable {

    private int itemID;
    private String itemName;

    public OptionListItem(int itemID, String itemName) {
        this.itemID = itemID;
        this.itemName = itemName;
    }

    public int getItemID() {
        return itemID;
    }

    public String getItemName() {
        return itemName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.itemID);
        dest.writeString(this.itemName);
    }

    /**
     * Reads in the order writeToParcel wrote, int first; changing one side alone breaks
     * unparcelling.
     */
    protected OptionListItem(Parcel in) {
        this.itemID = in.readInt();
        this.itemName = in.readString();
    }

    public static final Parcelable.Creator<OptionListItem> CREATOR = new Parcelable.Creator<OptionListItem>() {
        @Override
        public OptionListItem createFromParcel(Parcel source) {
            return new OptionListItem(source);
        }

        @Override
        public OptionListItem[] newArray(int size) {
            return new OptionListItem[size];
        }
    };
}
