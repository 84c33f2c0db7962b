/*
 * Drives a work-plan form built on the generic dynamic form. Module "8800" opens it either to
 * create a plan (type 1) or to record actual work against an existing plan (type 2). onPrepareData
 * reads the launch extras, loadControllers pre-fills the plan-time field, requestData gathers
 * extra submit values, and onSubmitResult stores the result through WorkPlanManager. A recording
 * also needs a location: the last known fix is used if there is one, otherwise a fresh request
 * runs, and each failure loops through resultHandler message 10001 into a retry dialog. Message
 * 10003 leads to the success dialog.
 */
package com.talnodex.convertible;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.application.SOSApplication;
import com.talnodex.convertible.extras.ExtraFunc;
import com.talnodex.convertible.extras.ExtraFuncFactory;
import com.talnodex.convertible.extras.ExtraFuncFactoryImpl;
import com.talnodex.convertible.extras.ExtraTextFunc;
import com.talnodex.customwidget.extras.ExpandCtrl;
import com.talnodex.customwidget.extras.InfoCtrl;
import com.talnodex.dao.WorkPlanDetail;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.WorkHistoryLoader;
import com.talnodex.handler.WorkPlanManager;
import com.talnodex.log.Logger;
import com.talnodex.statistics.StatisticsUploader;
import com.talnodex.util.DateUtil;
import com.talnodex.widget.GuideHelper;
import com.ixnofen.sosconfig.SosConfig;
import com.ixnofen.soslocation.LocationCallback;
import com.ixnofen.soslocation.LocationConfigLoader;
import com.ixnofen.soslocation.LocationResultListener;
import com.ixnofen.soslocation.LocationServiceFactory;
import com.ixnofen.soslocation.SosLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的工作计划界面
 *
 */
public class AahDynamicIncreasedActivity extends DynamicIncreasedActivity{

	/**
	 * Picks the whole flow: the extra submit values, how the result is stored and the result code
	 * handed back to the caller.
	 */
	private int planType=1;//type为1 计划， type为2，实际
	/**
	 * Epoch milliseconds as a string; loadControllers parses it with Long.parseLong, so it must be
	 * numeric whenever the form has a plan-time field.
	 */
	private String planDate = null;
	private String planCode = null;//工作计划的code
	private WorkPlanDetail workPlanDetail=null;
	private boolean planTemp=false;
	private WorkPlanManager workPlanSaver;
	private int signalThreshold = 3;//定位重试次数上限
	private int retryCount = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPrepareData(){
		Bundle data = getIntent().getExtras();
		if (null!=data) {
			if(modulesId.equals("8800")){
				planType = data.getInt("type");
				planDate = data.getString("planDate");

				if(planType==1){
					planTemp = data.getBoolean("planTemp");
				}else{
					workPlanDetail = data.getParcelable("workPlanDetail");
				}

				workPlanSaver = new WorkPlanManager(context);
			}
			String moduleid = data.getString("moduleid");
			// The guide is shown only when the launching module id equals the code
			// WorkHistoryLoader finds for the fixed lookup string; an empty moduleid skips it.
			String code = new WorkHistoryLoader(AahDynamicIncreasedActivity.this, null).findNewContent("参观交流");
			if (!TextUtils.isEmpty(moduleid)) {
				if (moduleid.equals(code)) {
					GuideHelper guideHelper = new GuideHelper();
					guideHelper.showGuide(AahDynamicIncreasedActivity.this, "guide31", 31, 0);
				}
			}

		}
	}

	@Override
	public void requestData(CarameCallBack.LoadCallback loadCallback){
		setLoadCallback(loadCallback);
		ExtraFuncFactory extraFactory = new ExtraFuncFactoryImpl();
		ExtraFunc extraFunc = null;
		List<String> needValue = new ArrayList<String>();
		// A plan lets the factory build its extra values from two plan columns; a recording passes
		// the column, the parent plan code and the category column, in that order, to
		// ExtraTextFunc. Any other planType leaves extraFunc null and submits at once.
		if(planType==1)
		{
			needValue.add("v30_bd_work_plan.code");
			needValue.add("v30_bd_work_plan.category");
			extraFunc = extraFactory.createFunc(modulesId, moduleId, needValue, this);
		}
		else if(planType==2)
		{
			needValue.add("v30_bd_work_record.v30_bd_work_plan_code");
			needValue.add(workPlanDetail.getCode());
			needValue.add("v30_bd_work_record.category");
			extraFunc = new ExtraTextFunc(needValue,context,moduleId);
		}

		if (null != extraFunc) {
			extraFunc.addExtraElement(this);
		} else {// 没有额外数据时直接提交
			submitXmlDocument(null);
		}

	}

	/**
	 * 加载界面控件
	 *
	 */
	@Override
	public void loadControllers() {
		super.loadControllers();

		if (widgets != null) {
			//设置计划时间控件的值
			for(int i = 0; i < widgets.length; i++)
			{

				// InfoCtrl and ExpandCtrl hold nested controls, so they are searched inside; the
				// break there leaves only the inner loop, while a matching plain widget stops the
				// whole scan.
				if(widgets[i] instanceof InfoCtrl){
					for (int j = 0; j < ((InfoCtrl)widgets[i]).controls.length;j++){
						if(((InfoCtrl)widgets[i]).controls[j].metadataColumnCode.equals("v30_bd_work_plan.plan_time")){
							((InfoCtrl)widgets[i]).controls[j].setValue(DateUtil.format(Long.parseLong(planDate),"yyyy/MM/dd"));
							break;
						}
					}
				}
				else if(widgets[i] instanceof ExpandCtrl){
					for (int j = 0; j < ((ExpandCtrl)widgets[i]).controls.length;j++){
						if(((ExpandCtrl)widgets[i]).controls[j].metadataColumnCode.equals("v30_bd_work_plan.plan_time")){
							((ExpandCtrl)widgets[i]).controls[j].setValue(DateUtil.format(Long.parseLong(planDate),"yyyy/MM/dd"));
							break;
						}
					}
				}
				else{
					if(widgets[i].metadataColumnCode.equals("v30_bd_work_plan.plan_time")){
						widgets[i].setValue(DateUtil.format(Long.parseLong(planDate),"yyyy/MM/dd"));
						break;
					}
				}
			}
		}

	}

	@Override
	public void onSubmitResult(Message msg)
	{
		if("8800".equals(modulesId))
		{
			String isSuccess=null;
			if(planType==1)
			{
				//插入数据到本地
				isSuccess = "0";
				// Code and date are read back from the submitted XML, so a date the user edited
				// wins; it is turned into a millisecond string to match planDate's format.
				planCode = requestSender.getColumnValue(xmlData, "v30_bd_work_plan.code");
				String dateStr = requestSender.getColumnValue(xmlData, "v30_bd_work_plan.plan_time");
				String newPlanDate= ""+ DateUtil.parse(dateStr,"yyyy-MM-dd");
				if(newPlanDate.equals(planDate) )
				{
					workPlanSaver.saveWorkPlan(planDate, planTemp?"1":"0", moduleId, planCode, (String)msg.obj);
				}
				else
				{
					workPlanSaver.saveWorkPlan(newPlanDate, planTemp?"1":"0", moduleId, planCode, (String)msg.obj);
				}
				resultHandler.sendEmptyMessage(10003);
			}
			else
			{
				// Recordings are flagged "1" and plans "0" in the detail XML saved below, which
				// runs before any fresh location request has answered.
				isSuccess = "1";
				signalThreshold = SosConfig.locationRetryTimes;
				long startPoint = System.currentTimeMillis();
				//获取定位数据，进行保存
				SosLocation futureLoc = (SosLocation)SOSApplication.getInstance().getLocationService().getLastLocation();
				if(futureLoc != null){
					Logger.debug("CustomActivity","定位 location 成功");
					saveLocation(futureLoc);
				}else{
					submitData();
				}
				StatisticsUploader.reportLocation(futureLoc, AahDynamicIncreasedActivity.this, (int)(System.currentTimeMillis()-startPoint));
			}
			workPlanSaver.saveDetailXml(planCode, moduleId, isSuccess, xmlData);
		}
		else
		{
			resultHandler.sendEmptyMessage(10003);
		}
	}

	/**
	 * Gets null when the user chooses to continue without a location. Saves the work record, sets
	 * the plan status to "10", uploads the record at its new position with the module name as
	 * text, then triggers the success dialog.
	 */
	private void saveLocation(Location loc) {
		//保存定位数据
		long position = workPlanSaver.saveWorkRecord(workPlanDetail, loc ,false);
		workPlanSaver.updateWorkStatus(workPlanDetail, "10");
		String extraContent =  com.talnodex.config.ModuleUtils.getModuleName(getApplicationContext(),moduleId) + "-完成工作定位数据";

		workPlanSaver.uploadWorkRecords(position, extraContent);

		resultHandler.sendEmptyMessage(10003);
	}

	@Override
	public void onMessageHandled(Message msg)
	{
		switch(msg.what)
		{
			case 10001:
				createItemLayout();
				break;
			case 10003:
			    showSuccessDialog();
			    break;
		}
	}

	/**
	 * A null result goes to resultHandler as 10001, so createItemLayout shows the retry dialog
	 * through onMessageHandled.
	 */
	private void submitData() {
		LocationCallback callback= (LocationCallback) LocationConfigLoader.load(this, 2);
		LocationServiceFactory.create(this,callback).requestLocation(new LocationResultListener() {
			@Override
			public void onLocationChanged(Location location) {
				VdsAgent.onLocationChanged(this,location);

				if (null != location) {
					Logger.debug("CustomActivity","定位 location 成功");
					saveLocation(location);
				}else{
					Logger.debug("CustomActivity","定位 location 失败");
					Message msg = new Message();
					msg.what=10001;
					resultHandler.sendMessage(msg);
				}
			}
		});

	}

	private void createItemLayout(){

		// retryCount starts at 1 and every button press raises it. With a threshold of 3, the
		// first two failures offer only "retry"; the third and later ones also offer "continue",
		// which saves the record without a location.
		if (retryCount == signalThreshold || retryCount > signalThreshold) {
			DialogHelper.getInstance(this)
					.showDialog("拜访提示",
							"未获取到位置，请点击“重试”或点击“继续”进行下一步操作",
							"重试", new DialogHelper.DialogButtonListener() {
								@Override
								public void onDialogBottonButtonClick() {
									retryCount++;
									submitData();
								}
							}, "继续", new DialogHelper.DialogButtonListener() {
								@Override
								public void onDialogBottonButtonClick() {
									retryCount++;
									saveLocation(null);
								}
							});
		} else {
			DialogHelper.getInstance(this)
					.showDialog("拜访提示","当前位置手机信号差，未获取到位置信息，请移到手机信号强的地方再试", "重试", new DialogHelper.DialogButtonListener() {
						@Override
						public void onDialogBottonButtonClick() {
							retryCount++;
							submitData();
						}
					});
		}
	}



	/**
	 * 设置返回值
	 */
	@Override
	public void setResultData(){
		// A plan answers 20002 and a recording 20001, both with the refresh flag; any other
		// planType sets no result.
		Intent data = new Intent();
		if(planType==1)
		{
			data.putExtra("reflash", true);
			this.setResult(20002,data);
		}
		else if(planType==2)
		{
			data.putExtra("reflash", true);
			this.setResult(20001,data);
		}
	}

	/**
	 * 结束
	 */
	public void finishWithResultIfRecord(){
		Intent data = new Intent();
		data.putExtra("reflash", true);

		// Only a recording sets the 20001 result here; a plan leaves any earlier result as it was.
		if(planType != 1)
		{
			setResult(20001,data); // 通知列表刷新
		}

	}

}
