/*
 * Turns a trajectory's coordinate string into integer points. It picks a line color from the
 * status, converts each valid point with CoordinateConverter and scales it to integers while
 * tracking the smallest and largest x and y. The four marker bitmaps are decoded once in the
 * constructor. drawTrajectory calls reset first and hands the extremes to buildBounds, which
 * places them in a Rect.
 */
package com.talnodex.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import com.talnodex.report.model.TrajectoryInfo;
import com.talnodex.sales.R;
import com.ixnofen.soslocation.CoordinateConverter;

import java.util.ArrayList;

public class TrajectoryRenderer {
    private Context context;
    private TrajectoryInfo info;
    private Bitmap startBitmap;
    private Bitmap endBitmap;
    private Bitmap directionBitmap;
    private Bitmap trackBitmap;
    private int lineColor = 0;

    public TrajectoryRenderer(Context context) {
        this.context = context;
        startBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bubble_start);
        endBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bubble_end);
        directionBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.direction_point);
        trackBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.trajectory_track);
    }

    public TrajectoryInfo getInfo() {
        return this.info;
    }

    public void reset() {

    }

    public void drawTrajectory(TrajectoryInfo info) {
        reset();
        String coordinates = info.getCoordinates();
        // Points are separated by '-' and each point holds two comma-separated numbers; the
        // converter receives them in reverse order, second value first.
        String[] coords = coordinates.split("-");
        Point[] pos = null;
        int bottom = 0;
        int top = 0;
        int left = 0;
        int right = 0;
        ArrayList<Point> array = new ArrayList<Point>();

        String trajectoryStatus = info.getStatus();

        // Status "0", status "1" and any other value each get their own opaque line color.
        if (trajectoryStatus.equals("0")) {
            lineColor = 0xffff0000;
        } else if (trajectoryStatus.equals("1")) {
            lineColor = 0xff333333;
        } else {
            lineColor = 0xff898989;
        }

        Matrix matrix = new Matrix();
        int len = coords.length;

        for (int i = 0; i < len; i++) {
            Point point = new Point();
            String[] postions = coords[i].split(",");
            // Entries with fewer than two parts or an empty part are skipped, as are points whose
            // first value is below 73 or second below 4. Non-numeric text throws
            // NumberFormatException and ends the whole parse.
            if (postions.length < 2 || postions[0].equals("") || postions[1].equals("") ||
                    Double.parseDouble(postions[0]) < 73 || Double.parseDouble(postions[1]) < 4) {
                continue;
            }
            // 坐标转换
            double[] corr = CoordinateConverter.convert(
                    Double.parseDouble(postions[1]), Double.parseDouble(postions[0]));
            // Scaling by 100000 keeps five decimal places in an int, e.g. 31.2304567 becomes
            // 3123045 after truncation; x takes the converter's second result and y its first.
            point.x = (int) (corr[1] * 100000);
            point.y = (int) (corr[0] * 100000);
            array.add(point);

            // Zero means not yet set for bottom and left, so the first kept point seeds them; top
            // and right start at 0 and grow through Math.max.
            if (bottom == 0)
                bottom = point.y;
            else bottom = Math.min(bottom, point.y);

            if (left == 0)
                left = point.x;
            else left = Math.min(left, point.x);

            top = Math.max(top, point.y);
            right = Math.max(right, point.x);

        }
        pos = new Point[array.size()];
        pos = array.toArray(pos);

        // len is the number of raw entries, including skipped ones, not the number of kept points.
        buildBounds(bottom, top, left, right, len);
    }

    /**
     * Returns early only when len is 0; top receives the largest y and bottom the smallest.
     */
    private void buildBounds(int bottom, int top, int left, int right, int len) {
        if (len == 0) {
            return;
        }

        Rect bounds = new Rect();
        bounds.left = left;
        bounds.right = right;
        bounds.top = top;
        bounds.bottom = bottom;
    }

}
