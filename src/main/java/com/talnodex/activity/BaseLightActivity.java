/*
 * Abstract base activity whose main thread Handler turns message code 1 into onHideRequested and
 * code 2 into onRefreshRequested. Subclasses override those two hooks. By default the hide hook
 * hides contentLayout and the refresh hook does nothing. A back key press is logged for tracking
 * before the usual key handling runs.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;

@SuppressLint("NewApi")
public abstract class BaseLightActivity extends Activity{
	/**
	 * Set by subclasses; while it is null, hideContent does nothing.
	 */
	protected LinearLayout contentLayout ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	public void hideContent(){
		if(contentLayout != null){
			contentLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * The hook for message 1; a subclass that overrides it without calling super no longer hides
	 * contentLayout.
	 */
	protected void onHideRequested(){
		hideContent();
	}
	
	/**
	 * The hook for message 2; empty unless a subclass overrides it.
	 */
	protected void onRefreshRequested(){
		
	}
	
	/**
	 * Created along with the activity, so it is bound to the creating thread's looper, normally
	 * the main thread. An exception thrown by either hook is caught and logged, so it does not
	 * reach the looper.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					onHideRequested();
					break;
				case 2:
					onRefreshRequested();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Logger.log("handleMessage", "handleMessage Exception");
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * The intent is built from activity but started through context, so the two arguments may be
	 * different objects.
	 */
	public static void forward(Context context , Activity activity,Class <? extends Activity> cls) {
		context.startActivity(new Intent(activity,cls));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only logs; it returns the default result, so back still closes the activity as usual.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			UserTrackLogger.recordTitleClick("fh");
		}
		return super.onKeyDown(keyCode, event);
	}
}
