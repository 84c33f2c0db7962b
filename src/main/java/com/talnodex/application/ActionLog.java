/*
 * Sends analytics calls to StatService behind one process-wide on/off switch. init sets the
 * reporting strategy once. Each event, page and pause/resume forwarder reads isEnabled at call
 * time and drops the call when it is false, so disable() silences reporting without changing any
 * caller. init itself does not check the switch.
 */
package com.talnodex.application;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

public class ActionLog {
	
	/**
	 * The flag is static, so every caller in the process shares it. It starts true, so reporting
	 * is on until disable() is called.
	 */
	private static boolean isEnabled = true;
	
	public static void enable(){
		isEnabled = true;
	}
	
	public static void disable(){
		isEnabled = false;
	}
	
	public static boolean isEnabled(){
		return isEnabled;
	}
	
	/**
	 * These are the codes accepted as sendType by init. Each one maps to a SendStrategyEnum value
	 * in the switch below.
	 */
	public static final int SEND_APP_START = 0;
	public static final int SEND_ONCE_A_DAY = 1;
	public static final int SEND_WITH_TIME_INTERVAL = 2;
	
	
	/**
	 * delay goes to setLogSenderDelayed, timesSpanToSend and needWifiOnly go to
	 * setSendLogStrategy, and sessionOutTime goes to setSessionTimeOut. The debug flag is applied
	 * before any of them.
	 */
	public static void init(Context context,int sendType,int delay,int timesSpanToSend,boolean needWifiOnly,
			int sessionOutTime ,boolean exceptionMonitor,boolean isDebugOn){
		//百度移动统计
		StatService.setDebugOn(isDebugOn);
		SendStrategyEnum sendStategy;
		switch (sendType) {
		case SEND_APP_START:
			sendStategy = SendStrategyEnum.APP_START;
			break;
		case SEND_ONCE_A_DAY:
			sendStategy = SendStrategyEnum.ONCE_A_DAY;
			break;
		case SEND_WITH_TIME_INTERVAL:
			sendStategy = SendStrategyEnum.SET_TIME_INTERVAL;
			break;
		// Any other sendType, for example 7, falls back to APP_START rather than failing.
		default:
			sendStategy = SendStrategyEnum.APP_START;
			break;
		}
		StatService.setSendLogStrategy(context, sendStategy, timesSpanToSend, needWifiOnly);
		StatService.setSessionTimeOut(sessionOutTime);
		StatService.setLogSenderDelayed(delay);
		// This branch only turns exception collection on. Passing false makes no call at all, so
		// it does not turn collection off.
		if(exceptionMonitor)
		{
			// 开启异常日志收集
			StatService.setOn(context, 1);
		}
	}
	
	public static void onEvent(Context context, String event_id, String label)
	{
		if(isEnabled)
			StatService.onEvent(context, event_id, label);
	}
	public static void onEvent(Context context, String event_id, String label, int acc)
	{
		if(isEnabled)
			StatService.onEvent(context, event_id, label, acc);
	}
	public static void onEventDuration(Context context, String event_id, String label, long milliseconds)
	{
		if(isEnabled)
			StatService.onEventDuration(context, event_id, label, milliseconds);
	}
	public static void onEventStart(Context context, String event_id,String label)
	{
		if(isEnabled)
			StatService.onEventStart(context, event_id, label);
	}
	public static void onEventEnd(Context context, String event_id,String label)
	{
		if(isEnabled)
			StatService.onEventEnd(context, event_id, label);
	}
	public static void onPageEnd(Context context,String pageName)
	{
		if(isEnabled)
			StatService.onPageEnd(context, pageName);
	}
	public static void onPageStart(Context context,String pageName)
	{
		if(isEnabled)
			StatService.onPageStart(context, pageName);
	}
	public static void onPause(Context context)
	{
		if(isEnabled)
			StatService.onPause(context);
	}
	public static void onResume(Context context)
	{
		if(isEnabled)
			StatService.onResume(context);
	}
	/**
	 * Java picks the overload by static type, so a Fragment held in an Object variable goes to the
	 * Object overload, not this one.
	 */
	public static void onPause(Fragment f)
	{
		if(isEnabled)
			StatService.onPause(f);
	}
	public static void onResume(Fragment f)
	{
		if(isEnabled)
			StatService.onResume(f);
	}
	public static void onPause(Object obj)
	{
		if(isEnabled)
			StatService.onPause(obj);
	}
	public static void onResume(Object obj)
	{
		if(isEnabled)
			StatService.onResume(obj);
	}

}
