/*
 * Holds a row's three values, fixed after construction, and flattens them into a Parcel so items
 * can be passed in Bundles. writeToParcel and the Parcel constructor must handle text, tag and
 * drawableID in the same order. CREATOR is how Android rebuilds single items and arrays of them.
 */
package com.galrotra.xgps.dialogs.BottomSheet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a BottomSheetFragment: its text, the tag the listener switches on, and a drawable
 * resource ID, -1 for none.
 */
public class BottomSheetItem implements Parcelable {

    private String text;
    private int tag;
    private int drawableID;

    public BottomSheetItem(String text, int tag, int drawableID) {
        this.text = text;
        this.tag = tag;
        this.drawableID = drawableID;
    }

    public String getText() {
        return text;
    }

    public int getTag() {
        return tag;
    }

    public int getDrawableID() {
        return drawableID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeInt(this.tag);
        dest.writeInt(this.drawableID);
    }

    /**
     * Reads back in write order. Since tag and drawableID are both ints, swapping them would not
     * fail; the two values would just be silently exchanged.
     */
    protected BottomSheetItem(Parcel in) {
        this.text = in.readString();
        this.tag = in.readInt();
        this.drawableID = in.readInt();
    }

    public static final Parcelable.Creator<BottomSheetItem> CREATOR = new Parcelable.Creator<BottomSheetItem>() {
        @Override
        public BottomSheetItem createFromParcel(Parcel source) {
            return new BottomSheetItem(source);
        }

        @Override
        public BottomSheetItem[] newArray(int size) {
            return new BottomSheetItem[size];
        }
    };
}
