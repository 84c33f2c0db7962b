// Stand-in for the Easemob chat SDK (com.easemob.chat.LocationMessageBody): a shared location.
package com.easemob.chat;

public class LocationMessageBody extends MessageBody {
    private final String address;
    private final double latitude;
    private final double longitude;

    public LocationMessageBody(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
