package com.talnodex.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.talnodex.util.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the camera screen: the camera is a device, so this screen hands the caller a
 * picture file instead of a shot. The picture (a plain image stamped with the time) is written
 * to the path given as "imgfilepath", or to a new file under the app's files dir named as the app
 * names its pictures (userId_yyyyMMddHHmmssSSS.jpg, which upload paths are built from), and the path
 * comes back in the result extra "imgfilepath", with the place it was taken at in "poiInfo" (the
 * device's last fix as "longitude,latitude", "0,0" without one). Card scanning ("CARD_SCAN") needs the device and
 * answers cancelled.
 */
public class CameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (request.getBooleanExtra("CARD_SCAN", false)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String path = request.getStringExtra("imgfilepath");
        if (path == null || path.length() == 0) {
            path = new File(getFilesDir(), "camera/" + UserSession.getUserId(this) + "_"
                    + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date()) + ".jpg").getAbsolutePath();
        }
        try {
            writePicture(new File(path));
            Intent data = new Intent();
            data.putExtra("imgfilepath", path);
            data.putExtra("poiInfo", place());
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private String place() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null) {
                    return fix.getLongitude() + "," + fix.getLatitude();
                }
            } catch (SecurityException e) {
                // no location permission: no place
            }
        }
        return "0,0";
    }

    private void writePicture(File file) throws Exception {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0x5b, 0x8d, 0xb8));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(24);
        canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()), 20, 130, paint);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } finally {
            out.close();
        }
    }
}
