package com.talnodex.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable location value. BaiduLocationProvider fills pointX and pointY with longitude and
 * latitude scaled by 1e5 and truncated.
 */
public class Location implements Parcelable {

    private double latitude;

    private double longitude;

    private float radius;

    private String locType;

    private String address;

    private int pointX;

    private int pointY;

    private String poiName;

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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public String getLocType() {
        return locType;
    }

    public void setLocType(String locType) {
        this.locType = locType;
    }

    public int getPointX() {
        return pointX;
    }

    public void setPointX(int pointX) {
        this.pointX = pointX;
    }

    public int getPointY() {
        return pointY;
    }

    public void setPointY(int pointY) {
        this.pointY = pointY;
    }

    public String getPoiName() {
        return poiName;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("locType=").append(locType).append(" longitude=").append(longitude).append(" latitude=")
                .append(latitude).append(" address=").append(address);
        sb.append(" poiName = ").append(poiName);
        sb.append(" radius=").append(radius).append(" pointX=").append(pointX).append(" pointY=").append(pointY);
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(locType);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(address);
        dest.writeFloat(radius);
        dest.writeString(poiName);
        dest.writeInt(pointX);
        dest.writeInt(pointY);
    }

    public Location() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected Location(Parcel in) {
        this.locType = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.address = in.readString();
        this.radius = in.readFloat();
        this.poiName = in.readString();
        this.pointX = in.readInt();
        this.pointY = in.readInt();
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
