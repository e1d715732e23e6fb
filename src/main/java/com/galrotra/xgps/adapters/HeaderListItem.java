/*
 * Holds the data for one HeaderListAdapter row: a primary text, an optional secondary text and a
 * flag marking the row as a section header, made parcelable so items can travel through a Parcel.
 */
package com.galrotra.xgps.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public class HeaderListItem implements Parcelable {

    private String primaryText;
    private String secondaryText;
    private boolean header;

    public HeaderListItem(String primaryText, boolean header) {
        // secondaryText is left null here.
        this(primaryText, null, header);
    }

    public HeaderListItem(String primaryText, String secondaryText, boolean header) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.header = header;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public boolean isHeader() {
        return header;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in this order and the Parcel constructor reads them back in the same
        // order; the boolean travels as one byte, 1 for true and 0 for false.
        dest.writeString(this.primaryText);
        dest.writeString(this.secondaryText);
        dest.writeByte(this.header ? (byte) 1 : (byte) 0);
    }

    protected HeaderListItem(Parcel in) {
        this.primaryText = in.readString();
        this.secondaryText = in.readString();
        this.header = in.readByte() != 0;
    }

    public static final Parcelable.Creator<HeaderListItem> CREATOR = new Parcelable.Creator<HeaderListItem>() {
        @Override
        public HeaderListItem createFromParcel(Parcel source) {
            return new HeaderListItem(source);
        }

        @Override
        public HeaderListItem[] newArray(int size) {
            return new HeaderListItem[size];
        }
    };
}
