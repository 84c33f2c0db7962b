// Stand-in for the maker's location library (com.ixnofen.soslocation): a fix handed out by
// LocationService, with its address when android.location.Geocoder gave one.
package com.ixnofen.soslocation;

import android.location.Location;

public class SosLocation extends Location {

    private final String address;

    SosLocation(Location l, String address) {
        super(l);
        this.address = address;
    }

    /** Null when no address is known for the fix. */
    public String getAddress() {
        return address;
    }
}
