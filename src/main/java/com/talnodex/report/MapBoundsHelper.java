/*
 * Keeps a list of locations and, each time the list is set, decodes three pin bitmaps once and
 * finds the bounding box of the locations' coordinates. setLocations stores the list and calls
 * refreshMarkers, which calls onReset first. It then turns each "x,y" coordinate string into an
 * integer Point and tracks the smallest and largest x and y. When there are at least two
 * locations, those four extremes go to buildBounds.
 */
package com.talnodex.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

import com.talnodex.report.model.LocationInfo;
import com.talnodex.sales.R;

import java.util.ArrayList;

public class MapBoundsHelper {
    private ArrayList<LocationInfo> locations;
    private Context context;
    private Bitmap redPin;
    private Bitmap bluePin;
    private Bitmap greyPin;
    public MapBoundsHelper(Context context) {
        this.context = context;
    }

    public void onReset() {

    }

    public void setLocations(ArrayList<LocationInfo> locations) {
        this.locations = locations;
        refreshMarkers();
    }

    public void refreshMarkers() {
        onReset();
        // Each pin is decoded only while its field is null, so decoding happens once per helper;
        // all three load even for a null or empty list, because the early return comes after them.
        if (redPin == null) {
            redPin = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_red_pop);
        }
        if (bluePin == null) {
            bluePin = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_blue_pop);
        }
        if (greyPin == null) {
            greyPin = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_grey_pop);
        }
        if (locations == null || locations.size() == 0) {
            return;
        }
        int locationSize = 0;
        int bottom = Integer.MAX_VALUE;
        int top = Integer.MIN_VALUE;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        for (int i = 0; i < locations.size(); i++) {
            LocationInfo location = locations.get(i);
            String[] coordinate = location.getCoordinates().split(",");
            // The string must hold a comma and two parseable numbers, or split/parseDouble throws.
            // Scaling by 100000 before truncating to int keeps five decimal places:
            // "116.39741,39.90923" becomes Point(11639741, 3990923).
            Point point = new Point((int) (Double.parseDouble(coordinate[0]) * 100000d), (int) (Double.parseDouble(coordinate[1]) * 100000d));
            // Bottom and left start at Integer.MAX_VALUE and use min; top and right start at
            // Integer.MIN_VALUE and use max.
            bottom = Math.min(bottom, point.y);
            left = Math.min(left, point.x);
            top = Math.max(top, point.y);
            right = Math.max(right, point.x);
            locationSize++;
        }
        // A single location would give a zero-size box, so bounds are built only for two or more.
        if (locations.size() == 1) {
            return;
        }
        buildBounds(bottom, top, left, right, locationSize);
    }

    private void buildBounds(int bottom, int top, int left, int right, int locationSize) {
        if (locationSize == 0) {
            return;
        }
        // Top holds the largest y and bottom the smallest, so rc.top >= rc.bottom here, the
        // reverse of the usual screen Rect order.
        Rect rc = new Rect();
        rc.left = left;
        rc.right = right;
        rc.top = top;
        rc.bottom = bottom;
    }
}
