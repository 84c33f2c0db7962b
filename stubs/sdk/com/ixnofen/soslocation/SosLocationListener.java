// Stand-in for the maker's location library (com.ixnofen.soslocation): answer of one location
// request; the location is null when no fix came in time.
package com.ixnofen.soslocation;

import android.location.Location;

public interface SosLocationListener {
    void onLocationResult(Location location);
}
