package com.talnodex.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.Result;

/**
 * The scanning screen's base: the decoder (CaptureActivityHandler) hands it what it read. Used
 * alone, it sends the text read as a broadcast named by the "action" extra, under "result".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    /** A code was read from the picture. */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        String action = getIntent().getStringExtra("action");
        if (action != null && rawResult != null) {
            Intent intent = new Intent(action);
            intent.putExtra("result", rawResult.getText());
            sendBroadcast(intent);
        }
        finish();
    }

    /** The frame drawn over the preview. */
    public ViewfinderView getViewfinderView() {
        return null;
    }

    /** The decoder's handler. */
    public Handler getHandler() {
        return null;
    }

    /** Redraws the frame over the preview. */
    public void drawViewfinder() {
        ViewfinderView view = getViewfinderView();
        if (view != null) {
            view.drawViewfinder();
        }
    }

    /** The camera may not be used. */
    public void onCameraDenied() {
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
