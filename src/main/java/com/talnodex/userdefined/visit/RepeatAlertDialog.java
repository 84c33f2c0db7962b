/*
 * Shows the location-failure prompt for a visit and reports the user's choice through
 * RepeatDialogCallback. records counts attempts from 1, and each retry click raises it. Until it
 * reaches repeatTimes, only a single retry button is offered. After that, the user may also
 * continue without a location.
 */
package com.talnodex.userdefined.visit;

import android.app.Activity;
import android.content.Context;

import com.talnodex.exreport.widget.AlertDialogWidget;

import java.util.List;
import java.util.Map;

public class RepeatAlertDialog {
	private Activity activity;
	private int repeatTimes = 3;
	/**
	 * Attempt counter; starts at 1 and is raised by every retry click.
	 */
	private int records = 1;
	private RepeatDialogCallback callback;
	private int dataPosition;
	private List<Map> maps;

	public RepeatAlertDialog(int repeatTimes, RepeatDialogCallback act, int dataPosition, Activity activity) {
		this.repeatTimes = repeatTimes;
		this.callback = act;
		this.dataPosition = dataPosition;
		this.activity = activity;
	}

	public RepeatAlertDialog(int repeatTimes, RepeatDialogCallback act, List<Map> maps, Activity activity) {
		this.repeatTimes = repeatTimes;
		this.callback = act;
		this.maps = maps;
		this.activity = activity;
	}

	public void setRepeatTimes(int repeatTimes) {
		this.repeatTimes = repeatTimes;
	}

	public void setRecords(int records) {
		this.records = records;
	}

	public void setMap(List<Map> maps) {
		this.maps = maps;
	}

	public void setDataPosition(int dataPosition) {
		this.dataPosition = dataPosition;
	}

	public void show() {
		// Climbs at most two levels of parent activities so the dialog uses the outermost host.
		if (activity.getParent() != null) {
			activity = activity.getParent();
		}
		if (activity.getParent() != null) {
			activity = activity.getParent();
		}
		// Same as records >= repeatTimes. With repeatTimes 3, earlier prompts offer only retry;
		// once two retries have raised records to 3, continue appears.
		if (records == repeatTimes || records > repeatTimes) {
			AlertDialogWidget.getInstance(activity).createAlertDialog("拜访提示", "未获取到位置，请点击“重试”或点击“继续”进行下一步操作", "重试",
					new AlertDialogWidget.PopupDialogClick() {

						@Override
						public void onDialogBottonButtonClick() {
							records++;
							callback.locationRepeat(dataPosition);
						}
					}, "继续", new AlertDialogWidget.PopupDialogClick() {
						@Override
						public void onDialogBottonButtonClick() {
							// Both overloads are called; whichever value the chosen constructor
							// skipped stays 0 or null unless a setter filled it.
							callback.LocContinue(dataPosition);
							callback.LocContinue(maps);
						}
					});
		} else {
			AlertDialogWidget.getInstance(activity).createAlertDialog("拜访提示",
					"当前位置手机信号差，未获取到位置信息，请移到手机信号强的地方再试", "确定", new AlertDialogWidget.PopupDialogClick() {
						@Override
						public void onDialogBottonButtonClick() {
							records++;
							callback.locationRepeat(dataPosition);
						}
					});
		}
	}

	public interface RepeatDialogCallback {
		void locationRepeat(int position);

		void LocContinue(int position);

		void LocContinue(List<Map> maps);
	}

	public static int px2sp(Context context, float pxValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// Divides by the font scaling density and adds 0.5 before truncating to round, e.g. 31 px
		// at 2.0 gives 16.
		return (int) (pxValue / fontScale + 0.5f);
	}
}
