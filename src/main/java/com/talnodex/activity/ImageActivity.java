/*
 * Shows one image full-screen with pinch zoom, horizontal drag, double-tap zoom and tap-to-close.
 * initView picks the source: a URL from the "img_url" extra is loaded through the global image
 * loader, with any disc-cached copy shown as soon as loading starts, and the "default_img"
 * resource is used when the URL is empty or loading fails. Each path that gets a bitmap ends in
 * the same setup: set the bitmap, read the screen metrics, fit the image and attach
 * ImageTouchListener. The listener edits the shared imageMatrix from a snapshot in savedMatrix,
 * and after each handled event clampScale and constrainTranslation keep the scale at or above
 * fitScale and the image centred or against the screen edges.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.application.SOSApplication;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.userdefined.BaseActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ImageActivity extends BaseActivity {
  //图片Url
  private String imageUrl;
  private ProgressBar progressBar;
  private ImageView imageView;
  private Bitmap bitmap;

  /**
   * imageMatrix is the live transform for imageView; savedMatrix is a snapshot taken at touch-down
   * or pinch start, and each move rebuilds imageMatrix from it so offsets do not pile up across
   * events.
   */
  Matrix imageMatrix = new Matrix();
  Matrix savedMatrix = new Matrix();
  /**
   * startPoint is where the one-finger drag began; midPoint is the pinch centre used as the scale
   * pivot.
   */
  PointF startPoint = new PointF();
  PointF midPoint = new PointF();
  /**
   * Finger spacing at pinch start; the pinch scale is the current spacing divided by this value.
   */
  float prevDistance = 1f;
  /**
   * Scale at which the whole bitmap fits on screen, set by fitImageToScreen and used by clampScale
   * as the lower bound for pinch zoom.
   */
  float fitScale;
  DisplayMetrics displayMetrics;

  float maxScale = 4f;
  // 触摸时的模式
  int touchMode = 0;

  @Override
  public int getLayout() {
    return R.layout.activity_image;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createIng();
  }

  @Override
  public void initView() {
    imageView = (ImageView) this.findViewById(R.id.large_image);
    progressBar = (ProgressBar) this.findViewById(R.id.loading);
    imageUrl = getIntent().getStringExtra("img_url");
    // Resource id of the fallback image, used when there is no URL or the download fails; 1 is
    // used if the extra is absent.
    final int defaultImage = getIntent().getIntExtra("default_img", 1);
    if (imageUrl != null && !imageUrl.isEmpty()) {
      final String cacheUrl = ImageUrlHelper.toFullImageUrl(imageUrl);
      SOSApplication.getGlobalImageLoader().displayImage(cacheUrl, imageView, new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
          // Looks up the disc-cache file for the full URL and decodes it, so an earlier download
          // appears before the network load finishes; if no cached file exists, decodeBitmapFile
          // returns null and nothing changes here.
          String fileUri = SOSApplication.getGlobalImageLoader().getDiscCache().get(cacheUrl).getPath();
          bitmap = decodeBitmapFile(new File(fileUri));
          if(bitmap!=null) {
            imageView.setImageBitmap(bitmap);
            initDisplayMetrics();
            imageView.setOnTouchListener(new ImageTouchListener());
          }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
          // The fallback resource is decoded; showBitmap closes the activity with a toast if this
          // also yields null.
          bitmap = BitmapFactory.decodeResource(context.getResources(), defaultImage);
          showBitmap();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          // The loaded bitmap replaces any cached copy shown in onLoadingStarted, and the fit and
          // touch listener are set up again for it.
          bitmap = loadedImage;
          showBitmap();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
      });

    } else {
      bitmap = BitmapFactory.decodeResource(context.getResources(), defaultImage);
      showBitmap();
    }
  }

  @Override
  public void initData() {
    System.out.println("ContactInfoActivity initData()");
  }


  /**
   * A null bitmap shows an error toast and finishes; otherwise the bitmap is displayed, fitted by
   * initDisplayMetrics and made touchable. The listener is attached after initDisplayMetrics
   * because its handlers read displayMetrics.
   */
  private void showBitmap() {
    if (bitmap == null) {
      VdsAgent.showToast(Toast.makeText(this, "图片出现问题～", Toast.LENGTH_SHORT));
      finish();
    } else {
      imageView.setImageBitmap(bitmap);
      initDisplayMetrics();
      imageView.setOnTouchListener(new ImageTouchListener());
    }
  }



  /**
   * Decodes a file into a bitmap, returning null instead of throwing when the file cannot be
   * opened or decoding runs out of memory. The stream is closed in finally and any exception from
   * close is swallowed.
   */
  public static Bitmap decodeBitmapFile(File file){
    FileInputStream fileInput = null;
    Bitmap bitmap = null;
    try {
      fileInput = new FileInputStream(file);
      bitmap = BitmapFactory.decodeStream(fileInput);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
    } finally {
      try {
        fileInput.close();
      } catch (Exception e) {
      }
    }

    return bitmap;
  }


  /**
   * Turns touch events into edits of imageMatrix. touchMode selects the gesture: 0 idle, 1
   * one-finger drag, 2 pinch. A short tap posts a delayed finish, and a quick second tap cancels
   * it and toggles between the fitted view and a zoom to screen height at the touch point.
   */
  class ImageTouchListener implements View.OnTouchListener {
    /**
     * Set once a double tap is handled, so neither the pending close nor the next release's close
     * runs; cleared on each new touch-down.
     */
    private boolean moved = false;
    /**
     * True while in the touch-point zoom, so the next double tap returns to the fitted view.
     */
    private boolean zoomedToFit = false;
    /**
     * Touch-down position, compared on release to decide whether the gesture was a tap (within 20
     * px on each axis).
     */
    private int downX = -1;
    private int downY = -1;
    private final int maxTapDuration = 200;
    /**
     * lastEvent copies the latest touch-down and previousTapEvent the latest release; copies are
     * kept with MotionEvent.obtain because the framework reuses event objects, and both go to
     * isDoubleTap with the next touch-down.
     */
    private MotionEvent lastEvent;
    private MotionEvent previousTapEvent;
    /**
     * Holds the delayed close posted by a single tap; its queue is cleared when a double tap is
     * detected.
     */
    private final Handler closeHandler = new Handler();

    @Override
    public boolean onTouch(View v, MotionEvent event) {

      switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
          // Snapshot of the current transform, so a following drag is computed relative to it.
          savedMatrix.set(imageMatrix);
          startPoint.set(event.getX(), event.getY());
          downX = (int) event.getX();
          downY = (int) event.getY();
          touchMode = 1;
          moved = false;

          // Check for double tap to fit/zoom
          if (previousTapEvent != null && lastEvent != null &&
              isDoubleTap(lastEvent, previousTapEvent, event)) {
            // Removing pending callbacks cancels the close posted by the first tap's ACTION_UP, and
            // setting moved keeps the second tap's release from posting one, so a double tap
            // zooms instead of closing.
            closeHandler.removeCallbacksAndMessages(null);
            moved = true;
            if (zoomedToFit) {
              fitImageToScreen();
              zoomedToFit = false;
            } else {
              fitImageAtTouch(event);
              zoomedToFit = true;
            }
            lastEvent = MotionEvent.obtain(event);
            // savedMatrix is refreshed from the newly fitted matrix so a drag continuing from this
            // touch starts from it.
            savedMatrix.set(imageMatrix);
            return true;
          }
          lastEvent = MotionEvent.obtain(event);
          
          break;

        case MotionEvent.ACTION_POINTER_DOWN:
          // A second finger starts a pinch only if the fingers are more than 10 px apart, which
          // also keeps the later division by prevDistance away from tiny values.
          prevDistance = getFingerSpacing(event);
          if (prevDistance > 10f) {
            savedMatrix.set(imageMatrix);
            computeMidPoint(midPoint, event);
            touchMode = 2;
          }
          break;
        case MotionEvent.ACTION_MOVE:
          float[] imageSize = getImageSize();
          // Drag moves the image horizontally only; the vertical offset stays as in savedMatrix,
          // and clampScale then constrains both axes.
          if (touchMode == 1) { //滑动
            imageMatrix.set(savedMatrix);
            imageMatrix.postTranslate(event.getX() - startPoint.x, 0);
          } else if (touchMode == 2) { //多点触摸
            float distance = getFingerSpacing(event);
            if (distance > 10f) {
              // Scale is relative to the pinch start, e.g. fingers 200 px apart at start and 300
              // px now give 1.5, applied to savedMatrix around midPoint.
              float scale = distance / prevDistance;
              // Enlarging is refused once the scaled height (imageSize[0]) reaches the screen
              // height, while shrinking is still allowed; returning here skips setImageMatrix and
              // clampScale for this event.
              if (imageSize[0] >= displayMetrics.heightPixels && scale > 1) {
                return true;
              }
              imageMatrix.set(savedMatrix);
              imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
            }
          }
          break;
        case MotionEvent.ACTION_UP:
          int upX = (int) event.getX();
          int upY = (int) event.getY();
          // Kept as the first tap's up event for the next double-tap check.
          previousTapEvent = MotionEvent.obtain(event);
          // A release within 20 px of the touch-down on both axes, without a handled double tap,
          // counts as a tap and schedules finish after 400 ms; a second touch-down within 200 ms
          // that isDoubleTap accepts removes it first.
          if (!moved && Math.abs(downX - upX) <= 20 && Math.abs(downY - upY) <= 20){
            closeHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                synchronized (ImageTouchListener.this) {
                  if (!moved)
                    finish();
                }
              }
            }, 400);
          }
          // falls through to reset the touch mode
        case MotionEvent.ACTION_POINTER_UP:
          // Lifting any finger ends drag or pinch; the remaining finger does not drag again until
          // a new touch-down.
          touchMode = 0;
          break;
      }
      imageView.setImageMatrix(imageMatrix);//图片适应屏幕
      clampScale();
      return true;
    }
  }

  /**
   * Check if the 2nd tap represents a double tap
   *
   * @param downEvent  down event of the 1st tap
   * @param upEvent    up event of the 1st tap
   * @param downEvent2 down event of the 2nd tap
   * @return Whether the taps represent a double tap
   */
  private boolean isDoubleTap(MotionEvent downEvent,
                              MotionEvent upEvent, MotionEvent downEvent2) {
    // The gap from the first release to the second press must be at most 200 ms and their distance
    // under 100 px, compared squared to avoid a square root; e.g. offsets 60 and 80 give exactly
    // 100 and are rejected.
    final int maxDuration = 200;
    long duration = downEvent2.getEventTime() - upEvent.getEventTime();
    if (duration > maxDuration) {
      return false;
    }

    int deltaX = (int) upEvent.getX() - (int) downEvent2.getX();
    int deltaY = (int) upEvent.getY() - (int) downEvent2.getY();
    return (deltaX * deltaX + deltaY * deltaY < 100 * 100);
  }


  /**
   * Reads the full display size in pixels into displayMetrics, which the fit, constraint and
   * pinch-limit calculations use, then fits the image.
   */
  private void initDisplayMetrics() {
    displayMetrics = new DisplayMetrics();
    this.getWindowManager()
        .getDefaultDisplay()
        .getMetrics(displayMetrics);
    fitImageToScreen();
  }

  /**
   * Replaces imageMatrix with a uniform scale fitting the whole bitmap and centres it, also ending
   * any gesture. E.g. a 2160x1080 bitmap on a 1080x1920 screen gives widthScale 0.5 and
   * heightScale about 1.78, so fitScale is 0.5, the image becomes 1080x540 and centerImage shifts
   * it down by (1920 - 540) / 2 = 690.
   */
  private void fitImageToScreen() {
    touchMode = 0;
    imageMatrix = new Matrix();
    float widthScale = displayMetrics.widthPixels / (float) bitmap.getWidth();
    float heightScale = displayMetrics.heightPixels / (float) bitmap.getHeight();
    fitScale = Math.min(widthScale, heightScale); // Image will fit to screen
    imageMatrix.postScale(fitScale, fitScale);
    float[] matrixValues = new float[9];
    imageMatrix.getValues(matrixValues);

    centerImage();
    imageView.setImageMatrix(imageMatrix);
  }

  /**
   * Scales the bitmap to the screen height, shifts it left by the touch x, then centerImage pulls
   * edges back inside. E.g. a 1000x500 bitmap on a 1080x1920 screen scales by 3.84 to 3840x1920; a
   * touch at x 540 puts the left edge at -540, which needs no correction.
   */
  private void fitImageAtTouch(MotionEvent event) {
    touchMode = 0;
    imageMatrix = new Matrix();
    float scale = displayMetrics.heightPixels /
        (float) bitmap.getHeight();
    imageMatrix.postScale(scale, scale);
    float scaledWidth = displayMetrics.widthPixels - event.getX();
    imageMatrix.postTranslate(-event.getX(), 0);
    float[] matrixValues = new float[9];
    imageMatrix.getValues(matrixValues);

    centerImage();
    imageView.setImageMatrix(imageMatrix);
  }

  /**
   * Make sure that the image is not going to be scaled too small
   */
  private void clampScale() {
    // matrixValues[0] is the x-scale term. During a pinch, a scale below fitScale is replaced by
    // fitScale alone, dropping any translation, and recentred; in other modes only the translation
    // is constrained.
    float[] matrixValues = new float[9];
    imageMatrix.getValues(matrixValues);
    // Pinch zoom: never shrink below the fitted scale
    if (touchMode == 2) {
      if (matrixValues[0] < fitScale) {
        imageMatrix.setScale(fitScale, fitScale);
        centerImage();
      }
    } else {
      centerImage();
    }

  }

  /**
   * Get the scaled size of the image in the ImageView.
   *
   * @return The scaled height and width of the image.
   */
  private float[] getImageSize() {
    // Maps the bitmap bounds through a copy of imageMatrix to get its on-screen size, returned
    // height first, then width.
    Matrix matrix = new Matrix();
    matrix.set(imageMatrix);
    RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    matrix.mapRect(rect);
    return new float[]{rect.height(), rect.width()};
  }

  /**
   * Center the image in the view.
   */
  private void centerImage() {
    constrainTranslation(true, true);
  }

  /**
   * Constrains the translation of the image so that it doesn't
   * stray outside the screen.
   */
  protected void constrainTranslation(boolean horizontal, boolean vertical) {

    // Measures the bitmap's on-screen rectangle and computes one correction per axis: a dimension
    // smaller than the screen is centred, a larger one is moved so no gap shows at an edge. E.g. a
    // 540 px tall image with top at 100 on a 1920 px screen gets dy = (1920 - 540) / 2 - 100 =
    // 590.
    float dx = 0;
    float dy = 0;
    Matrix matrix = new Matrix();
    matrix.set(imageMatrix);

    RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    matrix.mapRect(rect);
    float height = rect.height();
    float width = rect.width();
    if (vertical) {
      if (height < displayMetrics.heightPixels) {
        // Centers image vertically
        dy = (displayMetrics.heightPixels - height) / 2 -
            rect.top;
      } else if (rect.top > 0) {
        // Against the top
        dy = -rect.top;
      } else if (rect.bottom < displayMetrics.heightPixels) {
        // Against the bottom
        dy = imageView.getHeight() - rect.bottom;
      }
    }

    if (horizontal) {
      // Center horizontally when narrower than the screen, else keep edges inside
      if (width < displayMetrics.widthPixels) {
        dx = (displayMetrics.widthPixels - width) / 2 - rect.left;
      } else if (rect.left > 0) {
        dx = -rect.left;
      } else if (rect.right < displayMetrics.widthPixels) {
        dx = displayMetrics.widthPixels - rect.right;
      }
    }
    imageMatrix.postTranslate(dx, dy);
  }

  /**
   * Determine the space between the first two fingers
   */
  @SuppressLint("NewApi")
  private float getFingerSpacing(MotionEvent event) {
    // Distance between pointers 0 and 1; it is only called on events that carry at least two
    // pointers, since touchMode 2 is entered on a second finger and left when one lifts.
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(x * x + y * y);
  }


  /**
   * Calculate the mid point of the first two fingers
   */
  @SuppressLint("NewApi")
  private void computeMidPoint(PointF point, MotionEvent event) {
    // Averages the two pointer positions and writes the result into the passed point, so midPoint
    // is reused rather than reallocated.
    float x = event.getX(0) + event.getX(1);
    float y = event.getY(0) + event.getY(1);
    point.set(x / 2, y / 2);
  }
}
