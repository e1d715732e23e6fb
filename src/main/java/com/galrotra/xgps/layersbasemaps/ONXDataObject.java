package com.galrotra.xgps.layersbasemaps;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrotra.coredata.ONXConstants;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.xgps.ONXAppConstants;

/**
 * One entry of the layer lists: a layer, or one of a layer's tags. It is a snapshot of the layer
 * info taken when built; for a tag entry the caller replaces the data ID (then a tag ID), the name
 * and the flags. It travels in fragment arguments, so it is Parcelable.
 */
public class ONXDataObject implements Parcelable {

    /**
     * A layer ID, or a tag ID when tagsEnabled is true.
     */
    private int dataID;
    private int userID;
    private String name;
    private String description;
    private String thumbnailLink;
    private boolean selected;
    private boolean favorite;
    private boolean owned;
    private boolean tagsEnabled;

    /**
     * The user comes from the layer info's user layer, or is the anonymous user when it has none.
     * Owned means complimentary, free, or purchased and not expired.
     */
    public ONXDataObject(ONXLayerInfo layerInfo) {
        ONXLayer layer = layerInfo.getLayer();
        this.dataID = layer.getLayerID();
        this.userID = layerInfo.getUserLayer() != null ? layerInfo.getUserLayer().getUserID() : ONXConstants.kONXAnonymousUserID;
        this.name = layer.getServiceName();
        this.description = layer.getDesc();
        this.thumbnailLink = layer.getThumbnailLink();
        this.selected = layerInfo.isSelected();
        this.favorite = layerInfo.isFavorite();
        this.owned = ONXAppConstants.COMPLIMENTARY_LAYER.equalsIgnoreCase(layer.getHeader()) || layerInfo.isFree()
                || (layerInfo.isPurchased() && !layerInfo.isExpired());
        this.tagsEnabled = layerInfo.isTagsEnabled();
    }

    public int getDataID() {
        return dataID;
    }

    public void setDataID(int dataID) {
        this.dataID = dataID;
    }

    public int getUserID() {
        return userID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isOwned() {
        return owned;
    }

    public boolean isTagsEnabled() {
        return tagsEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeInt(this.dataID);
        dest.writeInt(this.userID);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.thumbnailLink);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.favorite ? (byte) 1 : (byte) 0);
        dest.writeByte(this.owned ? (byte) 1 : (byte) 0);
        dest.writeByte(this.tagsEnabled ? (byte) 1 : (byte) 0);
    }

    protected ONXDataObject(Parcel in) {
        this.dataID = in.readInt();
        this.userID = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.thumbnailLink = in.readString();
        this.selected = in.readByte() != 0;
        this.favorite = in.readByte() != 0;
        this.owned = in.readByte() != 0;
        this.tagsEnabled = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ONXDataObject> CREATOR = new Parcelable.Creator<ONXDataObject>() {
        @Override
        public ONXDataObject createFromParcel(Parcel source) {
            return new ONXDataObject(source);
        }

        @Override
        public ONXDataObject[] newArray(int size) {
            return new ONXDataObject[size];
        }
    };
}
