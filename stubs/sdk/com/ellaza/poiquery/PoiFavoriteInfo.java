// Stand-in for the maker's POI library (com.ellaza.poiquery): one point found by PoiQuery, with
// its distance in metres from the point searched around.
package com.ellaza.poiquery;

import android.graphics.Point;

public class PoiFavoriteInfo {

    public String name;
    public String address;
    /** World point: x = longitude, y = latitude, GCJ-02 degrees x 100000. */
    public Point pos;
    public int distance;
}
