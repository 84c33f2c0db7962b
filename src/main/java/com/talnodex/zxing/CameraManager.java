package com.talnodex.zxing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Stand-in for the scanner's camera driver. The camera is a device: this one opens no camera and
 * gives the scanner the frame that was handed to it (setPreviewFrame) as the picture it sees.
 */
public final class CameraManager {

    /** Told when the camera cannot be used. */
    public interface OnCameraErrorListener {
        void onCameraError();
    }

    private static CameraManager instance;

    private final Context context;
    private Activity activity;
    private OnCameraErrorListener listener;
    private boolean previewing;
    private Bitmap frame;

    private CameraManager(Context context) {
        this.context = context;
    }

    /** Sets up the driver once for the application. */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new CameraManager(context.getApplicationContext());
        }
    }

    public static synchronized CameraManager get() {
        return instance;
    }

    /** The activity that shows the preview. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setOnCameraErrorListener(OnCameraErrorListener listener) {
        this.listener = listener;
    }

    /** Starts the preview on the surface. */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IOException("no surface");
        }
        previewing = true;
    }

    /** Stops the preview. */
    public void stopPreview() {
        previewing = false;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /** The picture the camera sees now (null when it sees none). */
    public synchronized Bitmap getPreviewFrame() {
        return previewing ? frame : null;
    }

    /** What the stand-in camera sees from now on. */
    public synchronized void setPreviewFrame(Bitmap frame) {
        this.frame = frame;
    }
}
