/*
 * Runs a decode loop on the main looper. The constructor configures a ZXing MultiFormatReader and
 * posts the first attempt. Each attempt takes the current frame from CameraManager and either
 * hands a result to CaptureActivity or redraws the viewfinder and schedules another try.
 * quitSynchronously ends the loop.
 */
package com.talnodex.zxing;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Decodes what the camera sees with ZXing, again and again until a code is read or it is
 * stopped, and hands the result to the scanning screen.
 */
public final class CaptureActivityHandler extends Handler {

    private static final long RETRY_MS = 300;

    private final CaptureActivity activity;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running = true;

    private final Runnable decode = new Runnable() {
        @Override
        public void run() {
            decodeOnce();
        }
    };

    public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats,
                                  String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // With no formats given, no POSSIBLE_FORMATS hint is set, so the reader tries every format
        // it supports.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        post(decode);
    }

    private void decodeOnce() {
        // Checked first so that a run already queued does nothing once a success or
        // quitSynchronously has cleared the flag.
        if (!running) {
            return;
        }
        CameraManager camera = CameraManager.get();
        Bitmap frame = camera == null ? null : camera.getPreviewFrame();
        if (frame != null) {
            int w = frame.getWidth();
            int h = frame.getHeight();
            // ARGB pixels row by row: a 200x200 frame gives 40,000 ints for RGBLuminanceSource.
            int[] pixels = new int[w * h];
            frame.getPixels(pixels, 0, w, 0, 0, w, h);
            try {
                Result result = reader.decodeWithState(
                        new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
                // Cleared before handing over, so no further attempt is posted after a result.
                running = false;
                activity.handleDecode(result, frame);
                return;
            } catch (NotFoundException e) {
                // nothing readable in this frame
            } finally {
                // Runs after every attempt, found or not, before the reader is used again.
                reader.reset();
            }
        }
        activity.drawViewfinder();
        // A missing frame (no driver, or preview stopped) and a frame without a code both retry
        // after RETRY_MS.
        postDelayed(decode, RETRY_MS);
    }

    /** Stops decoding. */
    public void quitSynchronously() {
        running = false;
        removeCallbacks(decode);
    }
}
