package com.galrotra.coredata.tracks;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A device location saved by the track service in the LocationPoints table and broadcast to the
 * map as a Parcelable extra.
 */
public class ONXLocationPoint implements Parcelable {

    private int id;
    private double latitude;
    private double longitude;
    private double altitude;
    private Date created;

    /**
     * A new point has id -1 until the database assigns one, and is created now.
     */
    public ONXLocationPoint() {
        this.id = -1;
        this.created = new Date();
    }

    private ONXLocationPoint(Parcel in) {
        this.id = in.readInt();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.altitude = in.readDouble();
        this.created = new Date(in.readLong());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeLong(created.getTime());
    }

    public static final Parcelable.Creator<ONXLocationPoint> CREATOR = new Parcelable.Creator<ONXLocationPoint>() {
        @Override
        public ONXLocationPoint createFromParcel(Parcel in) {
            return new ONXLocationPoint(in);
        }

        @Override
        public ONXLocationPoint[] newArray(int size) {
            return new ONXLocationPoint[size];
        }
    };
}
