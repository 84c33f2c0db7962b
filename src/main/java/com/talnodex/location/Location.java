/*
 * A plain data holder for one position, used for device fixes, reverse-geocode answers and nearby
 * points, and parcelable so it can pass between Android components. pointX and pointY hold integer
 * map coordinates, which the Baidu provider fills with longitude and latitude times 1e5. The
 * getMapLongitude, getMapLatitude and getLocationType pairs read and write the same three fields
 * as pointX, pointY and locType, so either name changes the same value.
 */
package com.talnodex.location;

import android.os.Parcel;
import android.os.Parcelable;

public class Location implements Parcelable {

    private double latitude;

    private double longitude;

    /**
     * Accuracy radius of a device fix; reverse-geocode results built by the Baidu provider leave
     * it at 0.
     */
    private float radius;

    /**
     * Source label of the fix; the Baidu provider writes "gps" or "network" here.
     */
    private String locType;

    private String address;

    private int pointX;

    private int pointY;

    private String poiName;

    /** Metres from the user's position, for a picked nearby point. */
    private float distance;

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

    /** pointX under the name the location screens use. */
    public int getMapLongitude() {
        return pointX;
    }

    public void setMapLongitude(int mapLongitude) {
        this.pointX = mapLongitude;
    }

    /** pointY under the name the location screens use. */
    public int getMapLatitude() {
        return pointY;
    }

    public void setMapLatitude(int mapLatitude) {
        this.pointY = mapLatitude;
    }

    /** locType under the name the location screens use. */
    public String getLocationType() {
        return locType;
    }

    public void setLocationType(String locationType) {
        this.locType = locationType;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * distance is left out of this text.
     */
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

    /**
     * Parcel values are read back by position, so this order must match the Parcel constructor
     * exactly; any new field must be added at the same place in both.
     */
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
        dest.writeFloat(distance);
    }

    public Location() {
    }

    protected Location(Parcel in) {
        this.locType = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.address = in.readString();
        this.radius = in.readFloat();
        this.poiName = in.readString();
        this.pointX = in.readInt();
        this.pointY = in.readInt();
        this.distance = in.readFloat();
    }

    /**
     * Required by Parcelable; it rebuilds each object through the protected Parcel constructor.
     */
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
