/*
 * Scans QR codes with the camera and returns the decoded text both as the activity result and as a
 * broadcast, using the action taken from the launching intent's "action" extra. onCreate checks
 * the camera permission, then sets up CameraManager, the inactivity timer and an endlessly
 * repeating scan-line animation. onResume opens the camera once the preview surface exists, either
 * directly or later through surfaceCreated. initCamera then builds the CaptureActivityHandler that
 * drives decoding. The hasSurface flag and the nullable handler are the state these callbacks
 * share: onPause quits the handler and stops the preview, so the next resume builds a new one. A
 * decode arrives in handleDecode, which may beep and vibrate and always finishes.
 */
package com.talnodex.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.PageTracker;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.zxing.CameraManager;
import com.talnodex.zxing.CaptureActivity;
import com.talnodex.zxing.CaptureActivityHandler;
import com.talnodex.zxing.InactivityTimer;
import com.talnodex.zxing.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

/**
 * 二维码扫描页面
 */
public class ScanQRCodeActivity extends CaptureActivity implements
		View.OnClickListener {
	/**
	 * Null while paused, or when opening the camera failed. getHandler then returns null.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Records whether the preview surface currently exists. onResume reads it to decide between
	 * opening the camera now or waiting for surfaceCreated.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private String action;
	private ImageView scanLine;
	private Thread animThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_qr_code);

		findViewById(R.id.top_left_text).setOnClickListener(this);

		// The early return skips all camera, timer and animation setup, so those fields stay null
		// for the rest of the lifecycle.
		if (!DensityUtil.hasPermission(ScanQRCodeActivity.this,
				Manifest.permission.CAMERA)) {
			VdsAgent.showToast(Toast.makeText(ScanQRCodeActivity.this, "抱歉，您未授权该应用程序使用相机功能！",
					Toast.LENGTH_SHORT));
			finish();
			return;
		}

		CameraManager.init(getApplicationContext());
		CameraManager.get().setActivity(this);
		action = getIntent().getStringExtra("action");
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setCallBack(new ViewfinderView.CallBack() {

			@Override
			public void onFrameDrawn(Rect rect, int cameraWidth) {
			}
		});
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		scanLine = (ImageView) findViewById(R.id.capture_scan_line);
		// The line slides from the top of its parent down to 0.999 of the parent's height over
		// 2500 ms. A repeat count of -1 with RESTART makes it jump back and loop until the view
		// goes away.
		animThread = new Thread(new Runnable() {
			@Override
			public void run() {
				TranslateAnimation mAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, 0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.999f);
				mAnimation.setDuration(2500);
				mAnimation.setRepeatCount(-1);
				mAnimation.setRepeatMode(Animation.RESTART);
				scanLine.startAnimation(mAnimation);
			}
		});
		animThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The surface still exists, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Reset on each resume. Both are passed as-is to the next CaptureActivityHandler that
		// initCamera creates.
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep is enabled only in normal ringer mode, so silent and vibrate modes stay quiet.
		// Vibration is enabled unconditionally below.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
		PageTracker.onPageResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// Stops decoding and waits for it. Clearing the field lets initCamera create a fresh
			// handler on the next resume.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().stopPreview();
		PageTracker.onPagePause(this);

	}

	@Override
	protected void onDestroy() {
		// Not created when the camera permission was missing
		if (inactivityTimer != null) {
			inactivityTimer.shutdown();
		}
		if (animThread != null) {
			animThread.interrupt();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode) {
		// Empty decoded text shows a toast and finishes without setResult, so the caller gets
		// RESULT_CANCELED. Otherwise the text is returned under "result" in an Intent built with
		// the "action" extra, and broadcast with it (a form field's scan button listens for it).
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String result = rawResult.getText();
		if (TextUtils.isEmpty(result)) {
			VdsAgent.showToast(Toast.makeText(ScanQRCodeActivity.this, "无法扫描出信息",
					Toast.LENGTH_SHORT));
		} else {
			Intent intent = new Intent(action);
			intent.putExtra("result", result);
			this.setResult(RESULT_OK, intent);
			sendBroadcast(intent);
		}
		ScanQRCodeActivity.this.finish();

	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// If the camera cannot be opened, the method returns before any handler exists, so no
			// decoding starts and the screen only shows its views.
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// The null check prevents a second handler when both onResume and surfaceCreated reach
		// this method in the same resumed session.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated surfaceCreated from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the next onResume register the surface callback again instead of
		// opening the camera on a destroyed surface.
		hasSurface = false;

	}

	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	private void initBeepSound() {
		// The player is created at most once and kept across resumes. Nothing is created when
		// playBeep is false.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor is closed once MediaPlayer has its data source. Volume is then
				// set to 10% on both channels.
				file.close();
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// A failed preparation leaves mediaPlayer null, so playBeepAndVibrate skips the
				// beep and only vibrates.
				mediaPlayer = null;
			}
		}

	}

	private static final long VIBRATE_DURATION = 200L;

	/**
	 * The beep needs both the ringer check and a prepared player. Vibration lasts
	 * VIBRATE_DURATION, which is 200 ms.
	 */
	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	@Override
	public void onCameraDenied() {
		VdsAgent.showToast(Toast.makeText(ScanQRCodeActivity.this, "拍照被禁止,请在授权管理软件中启用拍照权限！",
				Toast.LENGTH_SHORT));
		// Clears the camera error listener before finishing, so this callback is not delivered
		// again.
		CameraManager.get().setOnCameraErrorListener(null);
		finish();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Only the back text registered in onCreate is handled; any other view id is ignored.
		switch (v.getId()) {
		case R.id.top_left_text:
			finish();
			break;
		default:
			break;
		}
	}
}
