/*
 * Builds a heat-map overlay for a map view on a worker thread and hands the finished bitmap to a
 * handler. run reads the view's measured size and calls drawBackGround. drawBackGround stamps a
 * marker from readBitmap at each location's screen position on a transparent layer. It then
 * recolours each non-empty pixel by its accumulated alpha through hsb2rgb, and run sends the
 * result as a CLOUD_MSG message.
 */
package com.talnodex.customer.thread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;

import com.talnodex.customer.dao.LocationInfo;
import com.talnodex.customer.utils.Constants;
import com.talnodex.mapevent.MyMapView;
import com.talnodex.sales.R;
import com.ixnofen.soslocation.UtilConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CloudThread implements Runnable {

    private Handler handler;
    private Context context;
    private MyMapView mMapView;
    private ArrayList<LocationInfo> points;
    private int mapHeight;
    private int mapWidth;

    public CloudThread(Handler handler, Context context, MyMapView mapView,
                       ArrayList<LocationInfo> points) {
        super();
        this.handler = handler;
        this.context = context;
        this.mMapView = mapView;
        this.points = points;
    }

    @Override
    public void run() {

        // The size is read when run executes, so the view must already be measured by then,
        // because Bitmap.createBitmap rejects a zero width or height.
        mapHeight = mMapView.getMeasuredHeight();
        mapWidth = mMapView.getMeasuredWidth();


        Bitmap bmp = drawBackGround(context, mapWidth, mapHeight);

        Message msg = handler.obtainMessage();
        msg.what = Constants.CLOUD_MSG;
        msg.obj = bmp;
        // obj is null when drawBackGround stopped early because the map view had no renderer.
        handler.sendMessage(msg);
    }

    /**
     * Draws a heat map: stamps a translucent marker at each point, then maps
     * the accumulated alpha of every pixel to a hue.
     */
    private Bitmap drawBackGround(Context context, int w, int h) {
        Bitmap mBm = readBitmap(context, R.drawable.plot1);

        Bitmap mBmBackground = Bitmap.createBitmap(w,
                h, Bitmap.Config.ARGB_8888);
        int mWBackground = mBmBackground.getWidth();
        int mHBackground = mBmBackground.getHeight();
        int pixels[] = new int[mWBackground * mHBackground];
        Canvas mCanvasBackground = new Canvas(mBmBackground);

        Bitmap bm = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint mPaint = new Paint();

        Paint mPaintBackground = new Paint();
        // Each stamp is drawn at alpha 20, so alpha builds up where stamps overlap and a lone
        // stamp stays faint.
        mPaintBackground.setAlpha(20);

        for (LocationInfo info : points) {
            String geo = info.getCoordinate();
            // Locations with no coordinate, or with fewer than two comma-separated fields, are
            // skipped, and any fields after the second are ignored.
            if (geo == null) {
                continue;
            }
            String[] loc = geo.split(",");
            if (loc.length < 2) {
                continue;
            }
            // The second field is passed as the first argument and the first field as the second.
            // A non-numeric field makes Double.parseDouble throw NumberFormatException, which
            // nothing here catches.
            double[] xy = UtilConverter.wgs84ToGcj02(
                    Double.parseDouble(loc[1]),
                    Double.parseDouble(loc[0]));

            Point point = new Point();
            // The results are scaled by 100000 and truncated, with xy[1] giving x and xy[0] giving
            // y; for example, 116.5 becomes 11650000.
            point.x = (int) (xy[1] * 100000);
            point.y = (int) (xy[0] * 100000);
            PointF pointF;
            // Without a renderer no point can be placed, so the bitmaps created so far are
            // recycled and null is returned, even if earlier points were already stamped.
            if (mMapView != null && mMapView.getMapRenderer() != null) {
                pointF = mMapView.getMapRenderer().world2screen(point);
            } else {
                if (mBm != null) {
                    mBm.recycle();
                }
                mBmBackground.recycle();
                bm.recycle();
                return null;
            }
            // Subtracting half the marker's width and height centres the marker on the screen
            // point.
            mCanvasBackground.drawBitmap(mBm, pointF.x - mBm.getWidth() / 2,
                    pointF.y - mBm.getHeight() / 2, mPaintBackground);
        }

        mBmBackground.getPixels(pixels, 0, mWBackground, 0, 0, mWBackground,
                mHBackground);
        int len = pixels.length;
        float[] hsb = new float[3];
        hsb[0] = 0f;
        hsb[1] = 1f;
        hsb[2] = 1;
        for (int i = 0; i < len; i++) {
            // Pixels equal to 0 stay untouched. Every other pixel keeps its alpha and gets hue 255
            // minus alpha, so a pixel with alpha 255 turns red and faint pixels land near blue.
            if (pixels[i] != 0) {
                int alpha = ((pixels[i] >> 24) & (0xff));
                hsb[0] = (255 - alpha);
                int rgb[] = hsb2rgb(hsb);
                pixels[i] = (alpha << 24) | (rgb[0] << 16) | (rgb[1] << 8)
                        | rgb[2];
            }
        }
        canvas.drawBitmap(pixels, 0, mWBackground, 0, 0, mWBackground,
                mHBackground, true, mPaint);

        if (mBm != null) {
            mBm.recycle();
        }
        if (mBmBackground != null) {
            mBmBackground.recycle();
        }
        System.gc();
        return bm;
    }

    @SuppressLint("NewApi")
    private Bitmap readBitmap(Context context, int id) {
        Bitmap bm;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(id);
        try {
            bm = BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
        return bm;
    }

    /**
     * Each channel is at full strength within 60 degrees of its centre hue (red 0, green 120, blue
     * 240), fades linearly to 0 at 120 degrees away, and is 0 beyond that. For hue 235 this gives
     * red 0, green 21 (x is 115) and blue 255. A saturation and brightness of 1 leave the channels
     * unchanged.
     */
    private int[] hsb2rgb(float[] hsb) {
        int[] rgb = new int[3];

        int offset = 240;
        for (int i = 0; i < 3; i++) {
            float x = Math.abs(((hsb[0] + offset) % 360 - 240));
            if (x <= 60) {
                rgb[i] = 255;
            } else if (60 < x && x < 120) {
                rgb[i] = (int) (((1 - ((x - 60) / 60)) * 255));
            } else {
                rgb[i] = 0;
            }
            offset -= 120;
        }

        for (int i = 0; i < 3; i++) {
            rgb[i] = (int) (rgb[i] + ((255 - rgb[i]) * (1 - hsb[1])));
        }

        for (int i = 0; i < 3; i++) {
            rgb[i] = (int) (rgb[i] * hsb[2]);
        }

        return rgb;
    }
}
